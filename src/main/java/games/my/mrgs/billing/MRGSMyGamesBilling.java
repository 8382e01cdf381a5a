package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * Базовый класс для клиентского биллинга.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {

    /**
     * Наименование платежной системы для подстановки биллинга
     */
    public static final String BILLING_MY_GAMES = "my-games";

    /**
     * Служебный метод для получения singleton
     */
    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // This is double-checked locking. The volatile field makes sure other threads see a fully
        // built instance, and the local copy avoids a second volatile read.
        MRGSMyGamesBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DelegatingBilling();
                }
            }
        }

        return localInstance;
    }

    /**
     * Singleton.
     */
    private static volatile MRGSMyGamesBilling instance;
}
