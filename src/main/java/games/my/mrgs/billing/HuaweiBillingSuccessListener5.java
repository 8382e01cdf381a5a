package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Captures only the billing instance, with no product attached.
 */
public final class HuaweiBillingSuccessListener5 implements OnSuccessListener {
    public final HuaweiBilling billing;

    public HuaweiBillingSuccessListener5(@NonNull HuaweiBilling billing) {
        this.billing = billing;
    }
}
