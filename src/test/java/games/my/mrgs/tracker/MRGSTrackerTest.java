/*
 * Checks how the tracker buffers events and sends them to ServerStub by endpoint. Events wait in
 * Tracker's private events map, one list per key, which awaitBuffered reads by reflection. They go
 * out when the app's activity stops, or when one endpoint holds 20. body() waits for a request
 * whose line and body both match and parses the body as a JSON array of events. Other tests cover
 * refusing user profiles with no user set, endpoints named inside the event and recommendation
 * events.
 */
package games.my.mrgs.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.stub.ServerStub;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGSTrackerTest {

    @Test
    public void eventsGoOutPerEndpointWhenTheAppStops() throws Exception {
        TestSdk.start();
        // A resumed activity is needed so that stopping it later flushes the buffer.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        MRGSUsers.getInstance().setUserId("tracked-player");
        MRGSTracker.setDefaultEventParameters(Collections.singletonMap("level", 7));
        MRGSTracker.trackEvent("t-open", Collections.singletonMap("gold", 5));
        MRGSTracker.trackEvent("t-close", null);
        MRGSTracker.trackEvent(new MRGSTrackerEvent("event/t-typed/").putParam("score", 10));
        MRGSTracker.trackUserProfile(new MRGSTrackerUserProfile().putParam("nick", "t-nick"));
        MRGSTracker.trackAdRevenue("t-monet", "t-mediation", 0.25, "EUR");
        // All five are buffered, and a short wait sees nothing sent before the stop.
        awaitBuffered(5);
        assertNull(TestSdk.server().await("t-open", 300));

        // Stopping the only activity sends the buffer as one request per endpoint.
        app.pause().stop();
        JSONArray custom = body("/test-app/event/custom/?", "t-open");
        // Both named events share the custom endpoint in either order; t-open carries the default
        // level, its own gold and the user and device ids.
        assertEquals(2, custom.length());
        JSONObject open = custom.getJSONObject(0).getString("eventName").equals("t-open") ? custom.getJSONObject(0) : custom.getJSONObject(1);
        assertEquals(7, open.getInt("level"));
        assertEquals(5, open.getInt("gold"));
        assertEquals("tracked-player", open.getString("userId"));
        assertEquals(TestSdk.deviceId(), open.getString("deviceId"));
        JSONObject typed = body("/test-app/event/t-typed/", "score").getJSONObject(0);
        // Default parameters aren't added to a typed MRGSTrackerEvent with its own endpoint.
        assertFalse(typed.has("level"));
        JSONObject profile = body("/test-app/event/custom/profile/", "t-nick").getJSONObject(0);
        assertEquals("tracked-player", profile.getString("userId"));
        JSONObject revenue = body("/test-app/event/adRevenue/", "t-monet").getJSONObject(0);
        assertEquals("EUR", revenue.getString("eventRevenueCurrency"));
        assertEquals(0.25, revenue.getDouble("eventRevenue"), 0);
    }

    @Test
    public void userProfileWithoutLoginIsRefused() throws Exception {
        TestSdk.start();
        MRGSTracker.trackUserProfile(new MRGSTrackerUserProfile().putParam("nick", "nobody"));
        MRGSTracker.trackProfile(new MRGSTrackerProfile("hero-1"));

        assertNotNull(TestSdk.server().await("hero-1", 5000));
        assertNull(TestSdk.server().await("nobody", 300));
    }

    @Test
    public void customEndpointEventsGoWhereTheyName() throws Exception {
        TestSdk.start();
        // The mrgs_endpoint parameter picks the path; an mrgs_custom_endpoint event without it is
        // dropped.
        MRGSTracker.trackEvent("mrgs_custom_endpoint", Map.of("mrgs_endpoint", "event/t-own/", "n", 1));
        MRGSTracker.trackEvent("mrgs_custom_endpoint", Map.of("lost", "t-no-endpoint"));

        assertNotNull(TestSdk.server().await("POST /test-app/event/t-own/", 5000));
        assertNull(TestSdk.server().await("t-no-endpoint", 300));
    }

    @Test
    public void twentyEventsOnOneEndpointGoOutAtOnce() throws Exception {
        TestSdk.start();
        Robolectric.buildActivity(Activity.class).setup();
        // 19 events stay buffered; the 20th on the same endpoint sends all 20 in one request with
        // no stop.
        for (int i = 0; i < 19; i++) {
            MRGSTracker.trackEvent("t-burst", null);
        }
        awaitBuffered(19);
        assertNull(TestSdk.server().await("t-burst", 300));

        MRGSTracker.trackEvent("t-burst", null);
        assertEquals(20, body("t-burst", "t-burst").length());
    }

    @Test
    public void recommendationEventReachesTheRecsysEndpoint() throws Exception {
        TestSdk.start();
        MRGSRecSysEvent event = new MRGSRecSysEvent();
        event.putParam(MRGSRecSysEvent.PARAM_OFFER_ID, "offer-77");
        event.putParam(MRGSRecSysEvent.PARAM_EVENT_NAME, MRGSRecSysEvent.ACTION_TYPE_CLICK);
        MRGSRecommendations.getInstance().trackEvent(event);

        // The recsys event goes to its ingame endpoint with the click action as its eventName.
        JSONObject sent = body("/test-app/event/recsys/ingame/?", "offer-77").getJSONObject(0);
        assertEquals("click", sent.getString("eventName"));
    }

    private static JSONArray body(String request, String part) throws Exception {
        // Matches the request line through the request's toString and the body by substring,
        // waiting up to five seconds.
        ServerStub.Request r = TestSdk.server().await(q -> q.toString().contains(request) && q.body.contains(part), 5000);
        if (r == null) {
            throw new AssertionError("no " + request + " with " + part);
        }
        return new JSONArray(r.body);
    }

    /**
     * Sums the list sizes under the map's own lock, and checks the total again after the wait so a
     * timed-out wait fails showing both counts.
     */
    @SuppressWarnings("unchecked")
    private static void awaitBuffered(int count) throws Exception {
        Field field = Tracker.class.getDeclaredField("events");
        field.setAccessible(true);
        Map<String, List<Object>> events = (Map<String, List<Object>>) field.get(Tracker.getInstance());
        TestSdk.idleUntil(() -> {
            synchronized (events) {
                return events.values().stream().mapToInt(List::size).sum() == count;
            }
        });
        synchronized (events) {
            assertEquals(count, events.values().stream().mapToInt(List::size).sum());
        }
    }
}
