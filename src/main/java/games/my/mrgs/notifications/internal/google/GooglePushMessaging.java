/*
 * Supplies push tokens from Firebase Cloud Messaging. initialize starts the default FirebaseApp
 * from the given context, and getToken asks FirebaseMessaging for the registration token
 * asynchronously, passing the result to the callback from the task's completion listener.
 * initialize must run first, because FirebaseMessaging.getInstance relies on the default app
 * already being set up.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = GooglePushMessaging.class.getSimpleName();

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();
        FirebaseApp.initializeApp(context);
    }

    @Override
    public void getToken(@NonNull final Consumer<String> callback) {
        MRGSLog.function();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            final String token = task.getResult();
                            MRGSLog.vp(TAG + " getToken(), " + token);
                            callback.accept(token);
                        } else {
                            final Exception exception = task.getException();
                            MRGSLog.d(TAG + " getToken() failed, cause: " + exception);
                            // A failed task is only logged, and the callback gets null instead of
                            // the exception, so consumers must treat null as meaning no token.
                            callback.accept(null);
                        }
                    }
                });
    }
}
