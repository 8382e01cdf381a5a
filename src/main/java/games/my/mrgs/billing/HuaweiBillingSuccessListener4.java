package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Holds only an Activity and no billing reference. The Activity stays reachable while this
 * listener is.
 */
public final class HuaweiBillingSuccessListener4 implements OnSuccessListener {
    public final Activity activity;

    public HuaweiBillingSuccessListener4(@NonNull Activity activity) {
        this.activity = activity;
    }
}
