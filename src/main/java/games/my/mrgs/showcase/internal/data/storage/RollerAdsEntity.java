/*
 * Converts the published banner list to and from the JSON string kept in shared preferences.
 * toJson writes each campaign through Campaign.toMRGSMap, and fromJson reads the same keys back,
 * so the two round-trip.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded banner list as the showcase stores it between starts, as JSON.
 */
public class RollerAdsEntity {
    private final String id;
    private final List<CampaignEntity> campaigns;

    public RollerAdsEntity(@NonNull String id, @NonNull List<CampaignEntity> campaigns) {
        this.id = id;
        this.campaigns = campaigns;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public List<CampaignEntity> getCampaigns() {
        return campaigns;
    }

    @NonNull
    public String toJson() {
        // Each entity becomes a Campaign only so that its map format can be reused.
        MRGSList list = new MRGSList(campaigns.size());
        for (CampaignEntity c : campaigns) {
            list.add(Campaign.fromCampaignEntity(c).toMRGSMap());
        }
        return new MRGSMap("id", id).addObject("campaigns", list).asJsonString();
    }

    /**
     * Null when json is not a stored list.
     */
    @Nullable
    public static RollerAdsEntity fromJson(@Nullable String json) {
        MRGSMap map = MRGSJson.mapWithString(json);
        // Text that does not parse, or a map without a campaigns list, gives null, so the caller
        // starts with nothing loaded.
        if (map == null || !(map.get("campaigns") instanceof MRGSList)) {
            return null;
        }
        List<CampaignEntity> campaigns = new ArrayList<>();
        for (Object item : (MRGSList) map.get("campaigns")) {
            MRGSMap c = (MRGSMap) item;
            // Missing fields become empty strings; for example, an item holding only id "7" gets
            // an empty link, banner and hash.
            campaigns.add(new CampaignEntity(c.get("id", ""), c.get("link", ""), c.get("banner", ""), c.get("hash", "")));
        }
        return new RollerAdsEntity(map.get("id", ""), campaigns);
    }
}
