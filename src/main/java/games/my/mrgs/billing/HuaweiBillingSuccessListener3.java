package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnSuccessListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

/**
 * Keeps the billing instance and one HuaweiProduct. Both are final and set once.
 */
public final class HuaweiBillingSuccessListener3 implements OnSuccessListener {
    public final HuaweiBilling billing;
    public final HuaweiProduct product;

    public HuaweiBillingSuccessListener3(@NonNull HuaweiBilling billing, @NonNull HuaweiProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
