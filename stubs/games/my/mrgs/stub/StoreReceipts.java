/*
 * Stand-in helper shared by the billing stand-ins (stores) and the server stand-in: how a store
 * signs what it sells and how the server checks that signature (the real stores sign with their
 * own keys, which the maker's server knows).
 */
package games.my.mrgs.stub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StoreReceipts {
    private StoreReceipts() {
    }

    /** The signature of data by the store named (as the SDK names its billing: "google", "huawei", ...). */
    public static String sign(String store, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(("stand-in-key-" + store).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String store, String data, String signature) {
        return data != null && sign(store, data).equals(signature);
    }
}
