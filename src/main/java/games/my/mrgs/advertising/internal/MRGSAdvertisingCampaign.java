/*
 * Wraps a campaign map from the server. fromMRGSMap accepts it only with an id and a known type.
 * The getters read the kept map on every call and give null, 0 or an empty list for fields that
 * are missing, so a partial campaign never throws. Tracking links come from the nested "tracking"
 * map, grouped by kind.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One cross-promo campaign as the server sends it in the check answer. The map it was read from
 * is kept as is, so toMRGSMap() gives back exactly what fromMRGSMap() read.
 */
public class MRGSAdvertisingCampaign {
    public enum ContentType { STATIC, PLAYABLE, VIDEO }

    /** One size of the campaign's banner. */
    public static final class Image {
        public final String url;
        public final int width;
        public final int height;

        Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The map is the same reference that was passed in, so later changes to it show up in the
     * getters.
     */
    private final MRGSMap source;
    private final String id;
    private final ContentType type;

    private MRGSAdvertisingCampaign(MRGSMap source, String id, ContentType type) {
        this.source = source;
        this.id = id;
        this.type = type;
    }

    /** Null when the map is empty, has no id or names an unknown type. */
    @Nullable
    public static MRGSAdvertisingCampaign fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        final Object id = map.get("id");
        final Object type = map.get("type");
        // The id is taken as text, so a numeric 42 becomes "42". An empty id or a missing type
        // rejects the campaign.
        if (id == null || id.toString().isEmpty() || type == null) {
            return null;
        }
        try {
            // The type is upper-cased first, so "video" or "Video" gives VIDEO. An unknown name
            // makes valueOf throw IllegalArgumentException, which is caught and gives null.
            return new MRGSAdvertisingCampaign(map, id.toString(), ContentType.valueOf(type.toString().toUpperCase()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        return source;
    }

    public String getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getSubId() {
        return string("sub_id");
    }

    public String getLink() {
        return string("link");
    }

    public int getClickInSeconds() {
        // Truncated to whole seconds: 4.9 gives 4, and a missing or unreadable value gives 0.
        return (int) number("click_in_seconds", 0);
    }

    public int getSkipSeconds() {
        return (int) number("skip_seconds", 0);
    }

    /** Part (0..1) of the skip time after which the show is reported. */
    public double getSendTime() {
        return number("send_time", 0);
    }

    public String getPrice() {
        return string("price");
    }

    public String getServerPayload() {
        return string("server_payload");
    }

    @Nullable
    public String getErrorLink() {
        return string("error_link");
    }

    /** Url of the file the type needs: the html page of a playable, the clip of a video. */
    public String getContentUrl() {
        return string("content");
    }

    /** Url of the image shown behind a playable while it loads. */
    public String getBackgroundUrl() {
        return string("background");
    }

    @NonNull
    public List<Image> getImages() {
        // A fresh list is built on every call, so callers may change it.
        final List<Image> images = new ArrayList<>();
        final Object list = source.get("images");
        // A missing or non-list "images" gives an empty list, and items that are not MRGSMap are
        // skipped.
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                if (item instanceof MRGSMap) {
                    final MRGSMap map = (MRGSMap) item;
                    // A missing url becomes the text "null", and missing sizes become 0.
                    images.add(new Image(String.valueOf(map.get("url")),
                            (int) number(map, "width", 0), (int) number(map, "height", 0)));
                }
            }
        }
        return images;
    }

    public List<String> getImpressionLinks() {
        return links("impression");
    }

    public List<String> getStartTrackingLinks() {
        return links("start");
    }

    public List<String> getFirstQuartileTrackingLinks() {
        return links("first_quartile");
    }

    public List<String> getMidpointTrackingLinks() {
        return links("midpoint");
    }

    public List<String> getThirdQuartileTrackingLinks() {
        return links("third_quartile");
    }

    public List<String> getCompleteTrackingLinks() {
        return links("complete");
    }

    public List<String> getClickTrackingLinks() {
        return links("click");
    }

    public List<String> getCompanionClickTrackingLinks() {
        return links("companion_click");
    }

    public List<String> getMuteTrackingLinks() {
        return links("mute");
    }

    private String string(String key) {
        final Object value = source.get(key);
        // A missing key stays null instead of becoming the text "null".
        return value != null ? value.toString() : null;
    }

    private double number(String key, double def) {
        return number(source, key, def);
    }

    private static double number(MRGSMap map, String key, double def) {
        final Object value = map.get(key);
        // Numbers are used as they are. Text is parsed, so "15" gives 15.0, while "abc" falls back
        // to def.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value != null ? Double.parseDouble(value.toString()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The campaign's third-party links of one kind, from its "tracking" map. */
    private List<String> links(String kind) {
        final Object tracking = source.get("tracking");
        // Only an MRGSMap is read as the tracking map; a value of any other type gives no links.
        final Object list = tracking instanceof MRGSMap ? ((MRGSMap) tracking).get(kind) : null;
        if (!(list instanceof List)) {
            // The shared empty list cannot be changed, unlike the fresh list returned when links
            // exist.
            return Collections.emptyList();
        }
        final List<String> links = new ArrayList<>();
        for (Object link : (List<?>) list) {
            // Each entry is turned into text, so a null entry becomes "null".
            links.add(String.valueOf(link));
        }
        return links;
    }
}
