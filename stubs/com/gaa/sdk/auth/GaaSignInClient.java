/* Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gaa.sdk.iap.OneStore;

/** Signs the player in to the stand-in store app; the player signs in at once. */
public final class GaaSignInClient {
    private GaaSignInClient() {
    }

    public static GaaSignInClient getSignedInClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        OneStore.signIn();
        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(new SignInResult(0)));
    }
}
