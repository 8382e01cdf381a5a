/*
 * Holds the Samsung billing operation mode as immutable module params. Instances come from init,
 * which requires a non-null mode, or from copy. The enum's modeName strings are the values a
 * config "mode" must match.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Параметры для SamsungBilling
 */
public final class MRGSSamsungBillingParams implements MRGSModuleParams {

    /**
     * Доступные режимы для Samsung биллинга
     */
    public enum OperationMode {
        /** Режим тестирования отрицательного результата проведения платежа */
        TEST_FAILURE("testFailure"),

        /** Режим для проведения платежа в основной контур. */
        PRODUCTION("production"),

        /** Режим для проведения тестовой оплаты */
        TEST("test");

        /**
         * Each constant's modeName is its config spelling, compared with exact string equality.
         */
        OperationMode(String mode) {
            modeName = mode;
        }

        public final String modeName;
    }

    @NonNull
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode) {
        // A null mode fails here instead of producing params with no mode.
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @NonNull
    public OperationMode getOperationMode() {
        return operationMode;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{" +
                "operationMode=" + operationMode +
                '}';
    }

    @NonNull
    @Override
    public MRGSSamsungBillingParams copy() {
        // The only field is a final enum reference, so the copy carries the same mode as the
        // original.
        return new MRGSSamsungBillingParams(this);
    }

    //region internal

    @NonNull
    private final OperationMode operationMode;

    MRGSSamsungBillingParams(@NonNull OperationMode mode) {
        operationMode = mode;
    }

    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams src) {
        operationMode = src.operationMode;
    }
    //endregion
}
