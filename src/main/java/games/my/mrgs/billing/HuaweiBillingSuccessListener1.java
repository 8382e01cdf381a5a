package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnSuccessListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

/**
 * Also keeps the Activity passed in, so that Activity stays reachable for as long as this listener
 * is.
 */
public final class HuaweiBillingSuccessListener1 implements OnSuccessListener {
    public final HuaweiBilling billing;
    public final HuaweiProduct product;
    public final Activity activity;

    public HuaweiBillingSuccessListener1(@NonNull HuaweiBilling billing, @NonNull HuaweiProduct product, @NonNull Activity activity) {
        this.billing = billing;
        this.product = product;
        this.activity = activity;
    }
}
