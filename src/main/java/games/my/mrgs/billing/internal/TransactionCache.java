/*
 * Stores validated transactions as a JSON array of TransactionRecord objects under one preferences
 * key, reading the whole set back on every query and rewriting it on every save. The order of
 * first save is kept through a LinkedHashSet, and a record equal to one already stored is not
 * added again.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONArray;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The per-user record of validated non-consumable transactions, which need no second server
 * check. It is kept in preferences, so it outlives the app run.
 */
public class TransactionCache {
    private static final String PREFS = "mrgs_billing_transactions";
    private static final String KEY = "records";

    public boolean hasValidTransaction(String transactionId, String userId) {
        // The probe record carries 0 as its third value; whether it matches a saved record is
        // decided by TransactionRecord's own equals and hashCode.
        return load().contains(new TransactionRecord(transactionId, userId, 0));
    }

    public void saveTransactions(TransactionRecord record) {
        // The class-wide lock makes load, add and write one step, so two saves cannot each read
        // the old set and overwrite the other's record.
        synchronized (TransactionCache.class) {
            final Set<TransactionRecord> records = load();
            records.add(record);
            final JSONArray array = new JSONArray();
            try {
                for (TransactionRecord r : records) {
                    array.put(r.toJson());
                }
            } catch (Exception ignored) {
            }
            MRGSSharedPreferences.newInstance(PREFS).edit().putString(KEY, array.toString()).apply();
        }
    }

    private static Set<TransactionRecord> load() {
        final Set<TransactionRecord> records = new LinkedHashSet<>();
        try {
            // Reading stops at the first entry that fails to parse, keeping those before it;
            // wholly unreadable data gives an empty set.
            final JSONArray array = new JSONArray(MRGSSharedPreferences.newInstance(PREFS).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                records.add(new TransactionRecord(array.getJSONObject(i)));
            }
        } catch (Exception ignored) {
        }
        return records;
    }
}
