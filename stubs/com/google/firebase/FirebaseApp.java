// Stand-in for Firebase's FirebaseApp (firebase-common): initializeApp keeps the app context for FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    @Nullable
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        // Never gives null here; the library's initializeApp returns null when the app's resources
        // hold no Firebase options.
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    @NonNull
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    @NonNull
    public Context getApplicationContext() {
        return context;
    }
}
