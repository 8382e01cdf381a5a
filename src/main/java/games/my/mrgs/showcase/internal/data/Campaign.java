/*
 * Immutable campaign, built from the server's map or from a stored CampaignEntity and convertible
 * back to either. fromMRGSMap and toMRGSMap use the same keys (id, link, banner, hash), so a list
 * stored and read back through RollerAdsEntity rebuilds the same campaigns.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * One banner of the showcase: the banner file (link and MD5) and the link a click opens.
 */
public class Campaign {
    private final String id;
    private final String link;
    private final String bannerUrl;
    private final String bannerHash;

    private Campaign(String id, String link, String bannerUrl, String bannerHash) {
        this.id = id;
        this.link = link;
        this.bannerUrl = bannerUrl;
        this.bannerHash = bannerHash;
    }

    /**
     * Null when the map has no id or no banner.
     */
    @Nullable
    public static Campaign fromMRGSMap(MRGSMap data) {
        // A null map takes the empty-id path and returns null without calling string.
        String id = data != null ? string(data, "id") : "";
        String banner = data != null ? string(data, "banner") : "";
        if (MRGSStringUtils.isEmpty(id) || MRGSStringUtils.isEmpty(banner)) {
            return null;
        }
        // A missing link or hash becomes an empty string, not null, so the non-null getters hold.
        return new Campaign(id, string(data, "link"), banner, string(data, "hash"));
    }

    @NonNull
    public static Campaign fromCampaignEntity(@NonNull CampaignEntity entity) {
        return new Campaign(entity.id, entity.link, entity.bannerUrl, entity.bannerHash);
    }

    @NonNull
    public CampaignEntity toCampaignEntity() {
        return new CampaignEntity(id, link, bannerUrl, bannerHash);
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getLink() {
        return link;
    }

    @NonNull
    public String getBannerUrl() {
        return bannerUrl;
    }

    @NonNull
    public String getBannerHash() {
        return bannerHash;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        // The keys mirror fromMRGSMap, with bannerUrl written under banner.
        return new MRGSMap("id", id).addObject("link", link).addObject("banner", bannerUrl).addObject("hash", bannerHash);
    }

    private static String string(MRGSMap data, String key) {
        Object value = data.get(key);
        // Any value type is accepted through toString; for example, a numeric id 42 becomes "42".
        return value != null ? value.toString() : "";
    }
}
