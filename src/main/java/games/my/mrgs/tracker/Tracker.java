/*
 * Buffers analytics events per endpoint and sends them in batches. Public track methods check
 * input on the caller's thread, then build a JSON body on a background thread, usually pass it
 * through EventEnrichment, and hand the result to recordEvent. recordEvent drops oversized events,
 * appends to the list for the normalized endpoint, and lets flushIfNeed decide whether to send:
 * twenty events in one list, or sixty seconds since the last flush. flush sends every non-empty
 * list in byte-limited chunks and clears it. The events map guards all buffers, and the instance
 * lock is only taken while that map's lock is already held.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    /**
     * Volatile, so the unsynchronized first read in getInstance sees a fully constructed Tracker.
     */
    private static volatile Tracker instance;

    /**
     * Sixty seconds since the last flush, after which the next recorded event forces a send.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);
    /**
     * Upper bound in UTF-8 bytes for a single event, and also the chunk budget that sendSafety
     * passes to separateEventsByBytes.
     */
    private static final int MAX_EVENT_SIZE = 131070;
    /**
     * Number of buffered events in one endpoint's list that triggers a flush of every list.
     */
    private static final int MAX_EVENTS_COUNT = 20;

    @NonNull
    public static Tracker getInstance() {
        // Double-checked locking: the re-check inside the lock stops two threads that both passed
        // the first null test from creating two instances.
        Tracker i = instance;
        if (i == null) {
            synchronized (Tracker.class) {
                i = instance;
                if (i == null) {
                    instance = i = new Tracker();
                }
            }
        }
        return i;
    }

    /**
     * Keyed by the endpoint after TrackerUtils.fixEndpoint; lists are cleared on flush but their
     * keys stay. The map also serves as the lock for all buffer access.
     */
    private final Map<String /*endpoint*/, List<JSONObject>> events;
    /**
     * Filled once in the constructor: event names that route to a dedicated endpoint instead of
     * the default custom one, with several names sharing event/stat/.
     */
    private final Map<String /*key*/, String /*endpoint*/> endpointsMap;
    /**
     * Defaults merged into every named event in trackEvent(String, Map), guarded by their own
     * monitor.
     */
    private final Map<String /*key*/, Object /*param*/> extraParams;
    /**
     * MRGS.timeUnix() value at the last flush that found the service initialized; starting at 0
     * means the time check passes as soon as that clock reads 60 or more.
     */
    private long lastSentTime;

    Tracker() {
        this.events = new HashMap<>();
        this.endpointsMap = new HashMap<>();
        this.extraParams = new HashMap<>();
        this.lastSentTime = 0;

        endpointsMap.put("mrgs_chat_message", "event/chat/add/");
        endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpointsMap.put("mrgs_recsys_event", "event/recsys/ingame/");
        endpointsMap.put("mrgs_ad_revenue_event", "event/adRevenue/");
        endpointsMap.put("mrgs_ad_loaded_revenue_event", "event/loadedAdRevenue/");
        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpointsMap.put("af_dma_start", "event/stat/");
    }

    public void setDefaultEventParameters(@NonNull final Map<String, Object> parameters) {
        MRGSLog.function();
        MRGSLog.d("Setup default event parameters: " + parameters);
        // Replaces the previous defaults rather than merging with them, under the map's lock so
        // that events being built in the background see either the old or the new defaults.
        synchronized (extraParams) {
            extraParams.clear();
            extraParams.putAll(parameters);
        }
    }

    public void trackEvent(@NonNull final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);
        // Reached only when a caller ignores the @NonNull contract; the event is logged and
        // dropped.
        if (event == null) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }
        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // Serialization and enrichment run off the caller's thread; a JSONException from toJson
        // drops only this event.
        MRGSThreadUtil.invokeInBackground(() -> {
            final JSONObject json;
            try {
                final String endpoint = event.endpoint;
                json = event.toJson();
                // recordEvent runs from the enrichment callback, whenever that callback fires.
                EventEnrichment.enrich(json, new EventEnrichment.EnrichedEventCallback() {
                    @Override
                    public void onEnrichedEvent(@NonNull JSONObject json) {
                        recordEvent(endpoint, json);
                    }
                });
            } catch (final JSONException e) {
                MRGSLog.error("MRGSTracker trackEvent(MRGSTrackerEvent) failed, cause: " + e);
                return;
            }
        });
    }

    public void trackEvent(@NonNull final String eventName, final Map<String, Object> parameters) {
        MRGSLog.d("MRGSTracker trackEvent: " + eventName);
        // An empty result means a mrgs_custom_endpoint event whose mrgs_endpoint parameter is
        // missing, empty or not a String; such events are dropped before any background work.
        final String endpoint = getEndpoint(eventName, parameters);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }
        MRGSThreadUtil.invokeInBackground(() -> {
            // Later puts override earlier ones: eventName first, then defaults, then call
            // parameters. A default level=1 with parameter level=5 sends level 5, and a parameter
            // named eventName replaces the name field.
            final Map<String, Object> fields = new HashMap<>();
            // Only the default custom endpoint carries the event name; mapped and custom-endpoint
            // events are told apart by their endpoint alone.
            if (endpoint.equals("event/custom/")) {
                fields.put("eventName", eventName);
            }
            // Copying under the lock gives this event a consistent snapshot of the defaults.
            synchronized (extraParams) {
                if (!extraParams.isEmpty()) {
                    fields.putAll(extraParams);
                }
            }
            if (parameters != null && !parameters.isEmpty()) {
                fields.putAll(parameters);
            }
            EventEnrichment.enrich(new JSONObject(fields), new EventEnrichment.EnrichedEventCallback() {
                @Override
                public void onEnrichedEvent(@NonNull JSONObject json) {
                    recordEvent(endpoint, json);
                }
            });
        });
    }

    public void trackUserProfile(@NonNull final MRGSTrackerUserProfile profile) {
        MRGSLog.d("MRGSTracker trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }
        // The user id is read and stamped on the caller's thread, so the profile carries the user
        // who is current at call time.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }
        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                // Profiles skip EventEnrichment and go straight to the buffer for the profile
                // endpoint.
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (final JSONException e) {
                MRGSLog.error("MRGSTracker trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
                return;
            }
        });
    }
    
    public void trackProfile(@NonNull MRGSTrackerProfile profile) {
        MRGSLog.d("MRGSTracker trackProfile: " + profile);
        // Unlike trackUserProfile, this path neither requires nor sets a current user id.
        Preconditions.checkNotNull(profile, "profile cannot be null");
        profile.setUpdateTime(MRGS.timeUnix());
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (final JSONException e) {
                MRGSLog.error("MRGSTracker trackProfile(MRGSTrackerProfile) failed, cause: " + e);
            }
        });
    }

    public void trackAdRevenue(@NonNull final String monetizationNetwork,
                               @NonNull final String mediationNetwork,
                               @NonNull final String currencyCode,
                               final double revenue,
                               final Map<String, String> params)
    {
        // These checks repeat in trackAdEvent, so bad input is rejected here before anything is
        // queued, including the metrics dispatch.
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        // The external revenue dispatch and the internal ad-revenue event run on the same
        // background task, in that order; trackAdEvent does its JSON work synchronously on this
        // thread.
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
            trackAdEvent("mrgs_ad_revenue_event", monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
        });
    }

    /**
     * Public entry for any ad-related endpoint key, such as mrgs_ad_loaded_revenue_event; it runs
     * entirely on the calling thread.
     */
    public void trackAdEvent(@NonNull final String endpointKey,
                             @NonNull final String monetizationNetwork,
                             @NonNull final String mediationNetwork,
                             @NonNull final String currencyCode,
                             final double revenue,
                             final Map<String, String> params)
    {
        // With null parameters, only a mapped endpoint or the event/custom/ fallback can come
        // back.
        final String endpoint = getEndpoint(endpointKey, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        try {
            final JSONObject json = new JSONObject();
            json.put("monetizationNetwork", monetizationNetwork);
            json.put("mediationNetwork", mediationNetwork);
            json.put("eventRevenueCurrency", currencyCode);
            json.put("eventRevenue", revenue);
            if (params != null && !params.isEmpty()) {
                // Works on a copy so the caller's map is unchanged. Four known keys become
                // camelCase fields, with putOpt skipping absent ones. The rest go into
                // customParams as a JSON string, not a nested object: {ad_unit=x, placement=p}
                // gives adUnit x and customParams {"placement":"p"}.
                final Map<String, String> copy = new HashMap<>(params);
                json.putOpt("auctionId", copy.remove("auction_id"));
                json.putOpt("adUnit", copy.remove("ad_unit"));
                json.putOpt("adType", copy.remove("ad_type"));
                json.putOpt("adUnitName", copy.remove("ad_unit_name"));

                if (!copy.isEmpty()) {
                    json.put("customParams", new JSONObject(copy).toString());
                }
            }
            EventEnrichment.enrich(json, new EventEnrichment.EnrichedEventCallback() {
                @Override
                public void onEnrichedEvent(@NonNull JSONObject json) {
                    recordEvent(endpoint, json);
                }
            });
        } catch (final JSONException e) {
            MRGSLog.error("MRGSTracker trackAdRevenue failed failed, cause: " + e);
            return;
        }
    }

    private void recordEvent(@NonNull final String endpoint, @NonNull final JSONObject json) {
        // The size check runs before the buffer lock is taken; an event that is too large or
        // cannot be measured is dropped with only a verbose log.
        if (canSendEvent(json)) {
            synchronized (events) {
                // Normalizing means event/stat/ and /event/stat are buffered together under
                // /event/stat/.
                String tempEndpoint = TrackerUtils.fixEndpoint(endpoint);
                List<JSONObject> list = events.get(tempEndpoint);
                if (list == null) {
                    list = new ArrayList<JSONObject>();
                    events.put(tempEndpoint, list);
                }
                list.add(json);
                // Only this list is checked against the count limit, but a flush it triggers sends
                // every endpoint's list.
                flushIfNeed(list);
            }
        }
    }

    private boolean canSendEvent(@NonNull final JSONObject json) {
        try {
            int eventSize = TrackerUtils.getEventSize(json);
            if (eventSize > MAX_EVENT_SIZE) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + json);
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
    }

    public void flushIfNeed() {
        synchronized (events) { // same lock order as recordEvent: events, then this
            flushIfNeed(null);
        }
    }

    private synchronized void flushIfNeed(List<JSONObject> list) {
        // With lastSentTime 1000, a fifth buffered event at 1030 does nothing, a twentieth at 1030
        // flushes, and any event at 1060 or later flushes regardless of count.
        if ((list != null && list.size() >= MAX_EVENTS_COUNT ) || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        MRGSLog.function();
        final MRGService service = MRGService.getInstance();
        // Before the service is initialized, nothing is sent or cleared and lastSentTime stays
        // put, so events keep accumulating and a later flush whose checks pass tries again.
        if (!service.isInitialized()) {
            return;
        }
        synchronized (events) {
            // The timer restarts on every initialized flush, even when nothing is sent.
            lastSentTime = MRGS.timeUnix();
            // This holds only before any event has been recorded, because flushed lists are
            // cleared but their keys remain.
            if (events.values().isEmpty()) {
                return;
            }
            for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
                final List<JSONObject> list = entry.getValue();
                if (!list.isEmpty()) {
                    sendSafety(entry.getKey(), list);
                    // Emptied after sending so the next flush starts fresh; the map entry is kept
                    // for reuse.
                    list.clear();
                }
            }
        }
    }

    /**
     * if amount of events more then 128kb internal events list brakes to several sub list
     * each sub list has size limitation
     * */
    private void sendSafety(@NonNull String endpoint, List<JSONObject> events) {
        // Each chunk becomes its own service API call for this endpoint.
        List<List<JSONObject>> listOfLists = TrackerUtils.separateEventsByBytes(events, MAX_EVENT_SIZE);
        for (List<JSONObject> list : listOfLists) {
            TransferManager.serviceApi().events(endpoint, list);
        }
    }

    /**
     * Lookup order: a fixed mapping wins, then mrgs_custom_endpoint with parameters takes its
     * endpoint from mrgs_endpoint, else event/custom/. A mrgs_custom_endpoint call with null
     * parameters therefore lands on event/custom/.
     */
    private String getEndpoint(@NonNull final String eventName, final Map<String, Object> parameters) {
        if (endpointsMap.containsKey(eventName)) {
            return endpointsMap.get(eventName);
        }
        if (eventName.equals("mrgs_custom_endpoint") && parameters != null) {
            final Object endpoint = parameters.get("mrgs_endpoint");
            return endpoint instanceof String ? (String) endpoint : null;
        }

        return "event/custom/";
    }
}
