// Stand-in for Firebase Cloud Messaging (firebase-messaging): getToken gives a token made once per app install
// and kept in the app's preferences, as the real one stays until the app is reinstalled.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * A new object on each call, unlike the library's single instance; the token lives in
     * preferences, so every instance gives the same one.
     */
    @NonNull
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    @NonNull
    public Task<String> getToken() {
        final SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "fcm:" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
