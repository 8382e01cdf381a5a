/*
 * Supplies push tokens from Huawei Mobile Services. initialize stores the context and turns on HMS
 * auto-init. getToken then reads the token on the calling thread and hands it straight to the
 * consumer, with no listener involved.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = HuaweiPushMessaging.class.getSimpleName();
    @NonNull
    private Context context;

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();
        this.context = context;
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    @Override
    public void getToken(@NonNull Consumer<String> consumer) {
        MRGSLog.function();
        // Uses the context saved by initialize, so calling getToken before initialize leaves this
        // context null.
        final String token = HmsInstanceId.getInstance(context).getToken();
        MRGSLog.vp(TAG + " getToken(), " + token);
        consumer.accept(token);
    }
}
