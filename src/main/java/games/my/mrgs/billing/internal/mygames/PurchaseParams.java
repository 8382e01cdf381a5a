/*
 * Holds an immutable request code and payload for a purchase, built through a fluent builder. The
 * private constructor forces callers through newBuilder(). build() copies the builder's current
 * values, so later builder changes do not affect an instance already built.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class PurchaseParams {
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public final int getRequestCode() {
        return requestCode;
    }

    @NonNull
    public final String getPayload() {
        return payload;
    }

    private final int requestCode;
    private final String payload;

    private PurchaseParams(@NonNull Builder builder) {
        requestCode = builder.requestCode;
        payload = builder.payload;
    }

    public static final class Builder {
        private int requestCode;
        /**
         * The payload defaults to an empty string, so getPayload returns non-null unless
         * setPayload was given null; the request code defaults to 0.
         */
        private String payload = "";

        private Builder() {}

        @NonNull
        public final Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        @NonNull
        public final Builder setPayload(@NonNull String payload) {
            this.payload = payload;
            return this;
        }

        @NonNull
        public final PurchaseParams build() {
            return new PurchaseParams(this);
        }
    }
}
