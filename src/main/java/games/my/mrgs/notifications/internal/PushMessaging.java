/*
 * Hides the push provider behind two calls, which the notifications module runs on a background
 * thread, keeping whatever token the consumer receives.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push token provider (Firebase or Huawei). initialize must run before getToken; the token may be null on failure.
 */
public interface PushMessaging {

    void initialize(@NonNull Context context);

    void getToken(@NonNull Consumer<String> consumer);
}
