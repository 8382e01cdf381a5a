package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.QueryPurchasesListener;

import games.my.mrgs.utils.optional.Optional;

/**
 * Pairs the billing instance with an Optional that may be null.
 */
public final class OneStoreBillingQueryPurchasesListener3 implements QueryPurchasesListener {
    public final OneStoreBilling billing;
    public final Optional optional;

    public OneStoreBillingQueryPurchasesListener3(@NonNull OneStoreBilling billing, @Nullable Optional optional) {
        this.billing = billing;
        this.optional = optional;
    }
}
