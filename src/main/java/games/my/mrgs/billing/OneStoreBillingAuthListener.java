/*
 * Forwards the One Store sign-in result to OneStoreBilling.onSignInResponse; the listener holds no
 * state beyond the billing reference.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.auth.SignInResult;

public final class OneStoreBillingAuthListener implements OnAuthListener {
    public final OneStoreBilling billing;

    public OneStoreBillingAuthListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onResponse(SignInResult signInResult) {
        billing.onSignInResponse(signInResult);
    }
}
