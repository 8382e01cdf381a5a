package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

/**
 * Captures billing and a HuaweiProduct like HuaweiBillingFailureListener1, but is a separate type.
 */
public final class HuaweiBillingFailureListener2 implements OnFailureListener {
    public final HuaweiBilling billing;
    public final HuaweiProduct product;

    public HuaweiBillingFailureListener2(@NonNull HuaweiBilling billing, @NonNull HuaweiProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
