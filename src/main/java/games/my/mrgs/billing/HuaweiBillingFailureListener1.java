package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

/**
 * Keeps the billing instance and the HuaweiProduct it concerns. Both fields are final and set
 * once.
 */
public final class HuaweiBillingFailureListener1 implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiProduct product;

    public HuaweiBillingFailureListener1(@NonNull HuaweiBilling billing, @NonNull HuaweiProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
