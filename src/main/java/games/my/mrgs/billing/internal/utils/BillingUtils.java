/*
 * Converts billing data between server responses, loaded products and JSON. createError turns an
 * HTTP response into a validation error. loadProducts serializes each loaded product into a JSON
 * string. requestProductsInfoUnity parses a JSON product list through toProductsRequest and passes
 * the result to the billing object's requestProductsInfo. Parsing and serialization skip and log
 * bad entries one at a time rather than failing the whole batch.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingUtils {

    /**
     * These keys are shared by the loadProducts output and the toProductsRequest input, though
     * only sku and type are read back.
     */
    private static final String J_SKU = "sku", J_TYPE = "type";
    private static final String J_PRICE = "price", J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_TITLE = "title", J_DESCRIPTION = "description";
    private static final String J_CURRENCY = "currency", J_PRICE_MICROS = "priceMicros", J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    @NonNull
    public static MRGSError createError(@NonNull HttpResponse response) {
        String errorMessage = null;
        // A body that is not a JSON object is caught and leaves errorMessage null; optString
        // returns an empty string when the error key is absent, so the empty checks below cover
        // both cases.
        try {
            errorMessage = new JSONObject(response.body()).optString("error");
        } catch (Exception ignored) {}

        // The fallback order is the JSON error field, then the HTTP status message, then a fixed
        // text; for example body {"error":"bad receipt"} with code 400 gives "Server response with
        // code: 400 with message: bad receipt".
        if (MRGSStringUtils.isEmpty(errorMessage)) {
            errorMessage = response.message();
        }

        if (MRGSStringUtils.isEmpty(errorMessage)) {
            errorMessage = "Unknown error";
        }

        int code = response.code();
        final String message = "Server response with code: " + code + " with message: " + errorMessage;
        return MRGSBillingError.validationProblem(message);
    }

    /**
     * Each product yields one JSON object string with the thirteen fields below; a product whose
     * put throws JSONException is logged and left out, so the result can be shorter than the
     * loaded product list.
     */
    static List<String> loadProducts(@NonNull MRGSBilling billing) {
        final List<MRGSBillingProduct> products = billing.getLoadedProducts();
        final List<String> result = new ArrayList<>();
        for (MRGSBillingProduct product : products) {
            try {
                final JSONObject json = new JSONObject();

                json.put(J_SKU, product.getSku());
                json.put(J_TYPE, product.getType());
                json.put(J_PRICE, product.getPrice());
                json.put(J_ORIGINAL_PRICE, product.getOriginalPrice());
                json.put(J_TITLE, product.getTitle());
                json.put(J_DESCRIPTION, product.getDescription());
                json.put(J_CURRENCY, product.getCurrency());
                json.put(J_PRICE_MICROS, product.getPriceMicros());
                json.put(J_ORIGINAL_PRICE_MICROS, product.getOriginalPriceMicros());
                json.put(J_INTRODUCTORY_PRICE, product.getIntroductoryPrice());
                json.put(J_INTRODUCTORY_PRICE_MICROS, product.getIntroductoryPriceMicros());
                json.put(J_INTRODUCTORY_PERIOD, product.getIntroductoryPeriod());
                json.put(J_INTRODUCTORY_PRICE_CYCLES, product.getIntroductoryPriceCycles());
                result.add(json.toString());
            } catch (JSONException e) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + e);
            }
        }
        return result;
    }

    static void requestProductsInfoUnity(@NonNull MRGSBilling billing,  String productsJson) {
        final MRGSBillingEntities.MRGSBankProductsRequest request = toProductsRequest(productsJson);
        billing.requestProductsInfo(request);
    }

    @NonNull
    static  MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest( String productsJson) {
        final MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(productsJson)) {
            return request;
        }

        final MRGSList list = MRGSJson.listWithString(productsJson);
        if (list == null) return request;

        // Any failure on one element, such as a non-map entry or a missing or non-string field, is
        // caught and logged, and the loop moves on; for example
        // [{"sku":"a","type":"x"},{"sku":""}] adds only sku a.
        for (int i = 0; i < list.size(); i++) {
            try {
                final MRGSMap map = (MRGSMap) list.get(i);

                final String sku = (String) map.get(J_SKU);
                if (MRGSStringUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("sku cannot be null or empty");
                }

                final String type = (String) map.get(J_TYPE);
                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalArgumentException("type cannot be null or empty");
                }

                request.add(sku, type);
            } catch (Throwable e) {
                MRGSLog.vp("Could not add product, cause: " + e);
            }
        }

        return request;
    }

}
