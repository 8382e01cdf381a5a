/*
 * Holds the result of one product load: either the loaded products plus the ids the store did not
 * recognise, or an error with two empty lists. The two newInstance factories choose the case, so
 * the private constructor never gets both products and an error, and callers read the result back
 * through the MRGSBankProductsResponse getters.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The products of one load, or its error.
 */
public class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    /**
     * In the success case this is a copy made at build time, so later changes to the caller's list
     * do not show here.
     */
    private final List<MRGSBillingProduct> products;
    private final List<String> invalidProductIdentifiers;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> products, List<String> invalid, MRGSError error) {
        this.products = products;
        this.invalidProductIdentifiers = invalid;
        this.error = error;
    }

    @NonNull
    public static BankProductsResponse newInstance(MRGSError error) {
        // Collections.emptyList is immutable, so the lists of an error response refuse changes.
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }

    /**
     * invalidIds is untyped so Kotlin callers may pass any list; each entry is kept as its string.
     */
    @NonNull
    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, List<?> invalidIds) {
        List<String> invalid = new ArrayList<>();
        for (Object id : invalidIds) {
            // String.valueOf turns each entry into text, so ["a", 5, null] becomes ["a", "5",
            // "null"].
            invalid.add(String.valueOf(id));
        }
        return new BankProductsResponse(new ArrayList<>(products), invalid, null);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getProducts() {
        // Returns the stored list itself, not a copy.
        return products;
    }

    @NonNull
    @Override
    public List<String> getInvalidProductIdentifiers() {
        return invalidProductIdentifiers;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the product count rather than the products themselves.
        return "BankProductsResponse{products=" + products.size() + ", invalid=" + invalidProductIdentifiers + ", error=" + error + "}";
    }
}
