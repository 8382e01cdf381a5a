/*
 * Holds a campaign's four strings for storage; RollerAdsEntity fills it from stored JSON, using
 * empty strings for missing values, and Campaign converts it in both directions.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;

/**
 * A campaign as the showcase stores it between starts.
 */
public class CampaignEntity {
    @NonNull public final String id;
    @NonNull public final String link;
    @NonNull public final String bannerUrl;
    @NonNull public final String bannerHash;

    public CampaignEntity(@NonNull String id, @NonNull String link, @NonNull String bannerUrl, @NonNull String bannerHash) {
        this.id = id;
        this.link = link;
        this.bannerUrl = bannerUrl;
        this.bannerHash = bannerHash;
    }
}
