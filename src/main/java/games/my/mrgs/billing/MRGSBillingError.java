package games.my.mrgs.billing;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Класс ошибок для MRGSBilling
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class MRGSBillingError extends MRGSError {
    /** Неизвестная ошибка **/
    public static final int UnknownError = 0;

    /** Purchases are unavailable for a user */
    public static final int PurchasesAreUnavailableForUser = 2;
    // The numeric value identifies each code, not the order of declaration. A new code needs an
    // unused number and an entry in ErrorCode below.
    public static final int InnerError = 1;

    /** Ошибка механизма получения информации о покупке */
    public static final int InvalidProductIdentifier = 3;

    /** Request for a discount signature to the server failed */
    public static final int DiscountSignatureRequestFailed = 4;

    /** An error which is received if validation of the purchase description failed */
    public static final int ValidationFailed_PurchaseIsInvalid = 5;

    /** An error which is received if Bank server is temporarily unavailable. */
    public static final int ValidationIsPending_ServerUnreachable = 6;

    // These strings set the error domain, which tells callers whose code numbering applies. Store
    // factories pass the store's own response code through unchanged, so it need not be an
    // ErrorCode.
    public static final String GOOGLE_DOMAIN = "com.google";
    public static final String AMAZON_DOMAIN = "com.amazon";
    public static final String MY_GAMES_DOMAIN = "my.games";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String HUAWEI_DOMAIN = "com.huawei";
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
    public static final String ONE_STORE_DOMAIN = "com.gaa";

    // With SOURCE retention this is only a lint check on callers and is never enforced at run
    // time. A code left out here is still accepted, but lint flags it.
    @IntDef({
            UnknownError,
            PurchasesAreUnavailableForUser,
            InvalidProductIdentifier,
            InnerError,
            DiscountSignatureRequestFailed,
            ValidationFailed_PurchaseIsInvalid,
            ValidationIsPending_ServerUnreachable
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}

    // Instances are created only through the static factories. The argument order differs from the
    // superclass: message comes before code here, but code comes before message there.
    private MRGSBillingError(String domain, String message, @ErrorCode int code) {
        super(domain, code, message);
    }

    /**
     * Ошибка с биллингом гугла
     * @param billingResponseCode Код ошибки
     * @param errorMsg сообщение с описанием ошибки
     * @deprecated
     * @see #google(int, String)
     */
    @Deprecated
    public static MRGSError GoogleBillingError(int billingResponseCode, @Nullable String errorMsg) {
        // The deprecated aliases only forward to the lower-case helpers, so both names always
        // build identical errors.
        return google(billingResponseCode, errorMsg);
    }

    /**
     * Ошибка с биллингом Huawei
     *
     * @param returnCode Код ошибки
     * @param errMsg     сообщение с описанием ошибки
     * @deprecated
     */
    @Deprecated
    public static MRGSError HuaweiError(int returnCode, @Nullable String errMsg) {
        return huawei(returnCode, errMsg);
    }

    /** Ошибка MRGSBilling */
   public static MRGSError MRGSBillingError(@ErrorCode int code, String message) {
        // This is the only factory whose code is typed as ErrorCode; it uses the MRGS_DOMAIN
        // inherited from MRGSError.
        return new MRGSBillingError(MRGS_DOMAIN, message, code);
    }

    /**
     * Ошибка клиентского биллинга.
     *
     * @param code код ошибки.
     * @param message описание ошибки
     */
    public static MRGSError MyGamesBillingError(int code, String message) {
        // The code is stored as given and is not checked against ErrorCode.
        return new MRGSBillingError(MY_GAMES_DOMAIN, message, code);
    }

    /**
     * Ошибка OneStore.
     *
     * @param code код ошибки.
     * @param message описание ошибки
     */
    public static MRGSError OneStoreError(int code, String message) {
        return new MRGSBillingError(ONE_STORE_DOMAIN, message, code);
    }

    /**
     * Ошибка с биллингом Samsung
     * @param returnCode Код ошибки
     * @param errMsg   сообщение с описанием ошибки
     * @deprecated
     * @see #samsung(int, String)
     */
    @Deprecated
    public static MRGSError SamsungError(int returnCode, @Nullable String errMsg) {
        return samsung(returnCode, errMsg);
    }

    //region helpers

    /**
     * Ошибка с биллингом гугла
     * @param code Код ошибки
     * @param message сообщение с описанием ошибки
     * @see ErrorCode
     */
    @NonNull
    public static MRGSError google(int code, @Nullable String message) {
        // The raw store code is kept so callers can match it together with GOOGLE_DOMAIN.
        return new MRGSBillingError(GOOGLE_DOMAIN, message, code);
    }

    /**
     * Ошибка с биллингом Huawei
     *
     * @param code Код ошибки
     * @param message    сообщение с описанием ошибки
     */
    @NonNull
    public static MRGSError huawei(int code, @Nullable String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, message, code);
    }

    /**
     * Ошибка с биллингом Samsung
     * @param code Код ошибки
     * @param message сообщение с описанием ошибки
     * @see ErrorCode
     */
    @NonNull
    public static MRGSError samsung(int code, @Nullable String message) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, message, code);
    }

    /**
     * Ошибка с облачным биллингом Facebook
     * @param code Код ошибки
     * @param message сообщение с описанием ошибки
     * @see ErrorCode
     */
    @NonNull
    public static MRGSError facebook(int code, @Nullable String message) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, message, code);
    }

    /**
     * Ошибка с облачным биллингом Facebook
     * @param code Код ошибки
     * @param message сообщение с описанием ошибки
     * @see ErrorCode
     */
    @Deprecated
    public static MRGSError facebookError(int code, @Nullable String message) {
        return facebook(code, message);
    }

    /**
     * Ошибка с биллингом Amazon
     * @param code Код ошибки
     * @param message сообщение с описанием ошибки
     * @see ErrorCode
     */
    @NonNull
    public static MRGSError amazon(int code, @Nullable String message) {
        return new MRGSBillingError(AMAZON_DOMAIN, message, code);
    }

    /**
     * Ошибка: продукт не найден
     *
     * @param sku артикул продукта, который не найден в кэше
     */
    @NonNull
    public static MRGSError unknownProduct(@NonNull String sku) {
        // For sku "coins_100" the message reads "Couldn't find product ('coins_100') in cache...".
        // The error code is InvalidProductIdentifier (3).
        return MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                "Couldn't find product ('" + sku
                        + "') in cache. Did you forget to request this product before to interact with it?"
        );
    }

    /**
     * Ошибка: личность пользователя не определена
     */
    @NonNull
    public static MRGSError unknownUser() {
        // This reports code 2, PurchasesAreUnavailableForUser, under MRGS_DOMAIN.
        return MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser,
                "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user");
    }

    @NonNull
    public static MRGSError validationProblem(@NonNull String message) {
        // The message is used unchanged, with code 5 (ValidationFailed_PurchaseIsInvalid).
        return MRGSBillingError(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, message);
    }

    //endregion

}
