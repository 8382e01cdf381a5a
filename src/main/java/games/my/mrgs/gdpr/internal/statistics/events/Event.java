/*
 * Holds one GDPR statistics request as three maps: query params, body params and headers. Events
 * made through the protected constructor put "action" in the query params. Builder writes fields
 * into these maps. toJson nests them under "get_params", "post_params" and "header_params", and
 * fromJson rebuilds a plain Event from that form. EventSender reads the same three maps to build
 * the HTTP request.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

public class Event {

    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Used only by fromJson, so a parsed event has an action only when its JSON holds one.
     */
    private Event() {
    }

    protected Event(@NonNull String action) {
        getParams.addObject("action", action);
    }

    @NonNull
    public static Event fromJson(@NonNull String json) {
        Event event = new Event();
        MRGSMap map = MRGSJson.mapWithString(json);
        // Unparsable JSON gives an empty event, whose getAction returns "".
        if (map == null) {
            return event;
        }
        if (map.containsKey("get_params")) {
            // A missing section is skipped; a present one is merged into the empty map.
            event.getParams.putAll((Map) map.get("get_params", new MRGSMap()));
        }
        if (map.containsKey("post_params")) {
            event.postParams.putAll((Map) map.get("post_params", new MRGSMap()));
        }
        if (map.containsKey("header_params")) {
            event.headerParams.putAll((Map) map.get("header_params", new MRGSMap()));
        }
        return event;
    }

    @NonNull
    public String getAction() {
        // Returns "" when no action is set; EventStorage compares these values to keep one event
        // per action.
        return (String) getParams.get("action", "");
    }

    public @NonNull MRGSMap getGetParams() {
        // Returns the live map, not a copy; AcceptedAgreementEvent's copy constructor writes into
        // these maps directly.
        return getParams;
    }

    public @NonNull MRGSMap getPostParams() {
        return postParams;
    }

    public @NonNull MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public String toJson() {
        MRGSMap map = new MRGSMap();
        // Each section is stored whole under its own key, the same three keys that fromJson reads
        // back.
        map.addObject("get_params", getParams);
        map.addObject("post_params", postParams);
        map.addObject("header_params", headerParams);
        return map.asJsonString();
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Fills an event made by a subclass factory. Each with-method adds one key and returns the
     * builder for chaining. build returns the same instance, not a copy, so builder calls made
     * afterwards still change that event.
     */
    public static final class Builder {

        private @NonNull final Event event;

        Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject("appId", appId);
            return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject("appName", appName);
            return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            event.getParams.addObject("appVersion", appVersion);
            return this;
        }

        @NonNull
        public Builder withAgreementVersion(int version) {
            // agreementVersion, dialog, sendEmail and time are stored as int values rather than
            // strings.
            event.getParams.addObject("agreementVersion", version);
            return this;
        }

        @NonNull
        public Builder withCountry(@NonNull String country) {
            event.getParams.addObject("country", country);
            return this;
        }

        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject("dialog", dialog);
            return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject("hash", hash);
            return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject("language", language);
            return this;
        }

        @NonNull
        public Builder withSendEmail(int sendEmail) {
            event.getParams.addObject("sendEmail", sendEmail);
            return this;
        }

        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject("time", time);
            return this;
        }

        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            // idfa and openUDID go into the POST body, not the query string.
            event.postParams.addObject("idfa", idfa);
            return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String openUdid) {
            event.postParams.addObject("openUDID", openUdid);
            return this;
        }

        @NonNull
        public Builder withUserAgent(@NonNull String userAgent) {
            // The only header any builder method sets.
            event.headerParams.addObject("User-Agent", userAgent);
            return this;
        }

        @NonNull
        public Event build() {
            return event;
        }
    }
}
