package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.huawei.hmf.tasks.OnFailureListener;

/**
 * Captures only the billing instance, with no product attached.
 */
public final class HuaweiBillingFailureListener3 implements OnFailureListener {
    public final HuaweiBilling billing;

    public HuaweiBillingFailureListener3(@NonNull HuaweiBilling billing) {
        this.billing = billing;
    }
}
