/*
 * Keeps one shared instance that stores the show history as a single JSON object string under
 * "history". getShowedAdverts parses it into a new map on every call, and saveCampaign reads,
 * updates and writes it back. Both methods are synchronized, so two saves cannot interleave and
 * lose an entry.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Campaigns shown on this device (id -> unix time of the last show), kept in preferences. */
public final class AdvertHistoryManager {
    private static final AdvertHistoryManager instance = new AdvertHistoryManager();

    private AdvertHistoryManager() {
    }

    public static AdvertHistoryManager getInstance() {
        return instance;
    }

    @NonNull
    public synchronized Map<String, Integer> getShowedAdverts() {
        final Map<String, Integer> adverts = new HashMap<>();
        try {
            // "{}" is the default before anything has been saved.
            final JSONObject json = new JSONObject(prefs().getString("history", "{}"));
            for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                final String id = ids.next();
                // If a value is not an int, getInt throws, and the ids read before it stay in the
                // returned map.
                adverts.put(id, json.getInt(id));
            }
        } catch (JSONException ignored) {
            // a broken history is dropped
        }
        return adverts;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        final Map<String, Integer> adverts = getShowedAdverts();
        // An id that is already there is overwritten, so each campaign keeps only its latest time.
        // apply() writes in the background.
        adverts.put(campaign.getId(), MRGS.timeUnix());
        prefs().edit().putString("history", new JSONObject(adverts).toString()).apply();
    }

    private SharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), "MRGSAdvertisingHistory");
    }
}
