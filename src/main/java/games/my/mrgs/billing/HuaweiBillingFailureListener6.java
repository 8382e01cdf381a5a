package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

/**
 * Keeps the billing instance and one HuaweiProduct. Both are final and fixed at construction.
 */
public final class HuaweiBillingFailureListener6 implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiProduct product;

    public HuaweiBillingFailureListener6(@NonNull HuaweiBilling billing, @NonNull HuaweiProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
