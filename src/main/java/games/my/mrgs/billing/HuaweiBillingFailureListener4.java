package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

/**
 * Holds no state, so one shared INSTANCE serves every caller.
 */
public final class HuaweiBillingFailureListener4 implements OnFailureListener {
    public static final HuaweiBillingFailureListener4 INSTANCE = new HuaweiBillingFailureListener4();

    /**
     * Private so INSTANCE stays the only object of this class.
     */
    private HuaweiBillingFailureListener4() {
    }
}
