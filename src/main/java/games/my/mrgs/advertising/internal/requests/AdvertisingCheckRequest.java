/*
 * Builds the map the transfer manager sends. The Builder setters fill the POST fields, and build()
 * wraps them with GET {"action": ACTION} and SENDING_PARAMS. MRGSAdvertisingModule reads the ad id
 * back from the answer's context to find the ad.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;

import java.util.Map;

/**
 * Asks the server for a campaign. The answer goes to the transfer delegate named {@link #DELEGATE},
 * with the asking ad's id under SENDING_PARAMS/{@link #ADVERT_ID}.
 */
public final class AdvertisingCheckRequest {
    public static final String ACTION = "advertisingCheck";
    public static final String DELEGATE = "MRGSAdvertising";
    public static final String ADVERT_ID = "ADVERT_ID";

    private AdvertisingCheckRequest() {
    }

    public static class Builder {
        private final MRGSMap post = new MRGSMap();
        /**
         * Kept apart from post because build() also copies it into SENDING_PARAMS. It is 0 if
         * addAdvertisingId is never called.
         */
        private int advertId;

        public Builder addAdvertisingId(int id) {
            advertId = id;
            post.put("advertId", id);
            return this;
        }

        public Builder enablePlayableAds(boolean enabled) {
            post.put("playable", enabled);
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            post.put("userAgent", userAgent);
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            post.put("onlyVideo", onlyVideo);
            return this;
        }

        public Builder setWatchHistory(WatchHistory history) {
            post.put("watchHistory", history.toList());
            return this;
        }

        public Builder setPortraitOrientation(boolean portrait) {
            post.put("portrait", portrait);
            return this;
        }

        /**
         * A null map leaves adsSettings out of the request. Otherwise its entries are copied into
         * a new MRGSMap.
         */
        public Builder setAdsSettings(@Nullable Map<String, Object> settings) {
            if (settings != null) {
                final MRGSMap map = new MRGSMap();
                map.putAll(settings);
                post.put("adsSettings", map);
            }
            return this;
        }

        /**
         * Every map that build() returns holds this builder's same post map, so a setter called
         * after build() also changes requests built earlier.
         */
        public MRGSMap build() {
            final MRGSMap sendingParams = new MRGSMap("DELEGATE", DELEGATE);
            sendingParams.put(ADVERT_ID, advertId);
            final MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
            request.put("POST", post);
            request.put("SENDING_PARAMS", sendingParams);
            return request;
        }
    }
}
