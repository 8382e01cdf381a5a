/*
 * Drives the advertising module end to end against ServerStub. load sets the campaign type the
 * server will serve, creates an ad and records the load and show callbacks as strings in events.
 * The tests then show static, playable and video campaigns, click through their views and check
 * the reports and tracking hits in the server's request log. The dialog and play helpers supply
 * the window focus and the prepared player that the ad views wait for. campaignId, sent and hits
 * all read that log, so a test must load before it asks for a campaign id.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import games.my.mrgs.TestSdk;
import games.my.mrgs.advertising.internal.AdTrackingLinkManager;
import games.my.mrgs.advertising.internal.MRGSAdvertImpl;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.stub.ServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    /**
     * A copy-on-write list, so entries added from callbacks can be read by the polling conditions
     * without a concurrent-modification failure.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerStub server;
    /**
     * The type of the last load; campaignId uses it as a prefix, so "static" with advertId 3 gives
     * "static-3".
     */
    private String type;
    private ActivityController<Activity> game;

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        server = TestSdk.server();
        // Gives the show calls a resumed activity to host their dialogs; several tests pause and
        // stop it to steer the tracking passes.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void loadsTheServedCampaign() throws Exception {
        MRGSAdvertImpl ad = load("static");

        assertEquals(List.of("loaded"), events);
        assertTrue(ad.canShowContent());
    }

    @Test
    public void noCampaignIsALoadingError() throws Exception {
        // A null type goes to setAdvertising, and the test expects that to serve no campaign.
        MRGSAdvertImpl ad = load(null);

        assertEquals(List.of("error"), events);
        assertFalse(ad.canShowContent());
    }

    @Test
    public void aSecondLoadWithinAMinuteAnswersFromTheCache() throws Exception {
        MRGSAdvertImpl ad = load("static");
        events.clear();

        // There is no idle wait here, so the cached answer must be delivered during loadContent
        // itself.
        ad.loadContent();
        assertEquals(List.of("loaded"), events);
    }

    @Test
    public void staticAdOpensTheStoreAndCloses() throws Exception {
        MRGSAdvertImpl ad = load("static");
        String id = campaignId();
        ad.showContent("placement");
        View root = dialog(game.get(), "StaticAdsController");
        ImageView image = root.findViewById(R.id.image);
        // Waits for the image drawable so the ad is fully shown before the clicks below.
        TestSdk.idleUntil(() -> image.getDrawable() != null);

        root.findViewById(R.id.image_container).performClick();
        // The store link is the server url plus "store/" plus the campaign id, for example
        // "static-3".
        assertEquals(server.url() + "store/" + id, shadowOf(game.get()).getNextStartedActivity().getDataString());
        root.findViewById(R.id.close_button).performClick();

        TestSdk.idleUntil(() -> events.contains("finished false"));
        assertTrue(events.contains("finished false"));
        // sent waits for each report; the complete report must also carry the placement passed to
        // showContent.
        assertTrue(sent("advertisingClick", id) && sent("advertisingComplete", id, "placement"));
    }

    @Test
    public void playableAdOpensTheStoreAndClosesAfterTheCountdown() throws Exception {
        MRGSAdvertImpl ad = load("playable");
        String id = campaignId();
        ad.showContent();
        // The playable ad runs in its own PlayableAdsActivity; the started intent is replayed into
        // a built activity so its dialog can be found.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PlayableAdsActivity.class, intent).setup().get();
        View root = dialog(activity, "PlayableAdsController");
        WebView web = root.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(id + "/index.html"));
        // The page-finished callback is fired by hand, because the shadow WebView only records the
        // loaded url.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        Object bridge = shadowOf(web).getJavascriptInterface("mraid");
        // The bridge is looked up under the "mraid" name and called by reflection, as a page
        // script would call it; setAccessible lets the call through even if the bridge class is
        // not public.
        Method openStore = bridge.getClass().getMethod("openStoreUrl");
        openStore.setAccessible(true);
        openStore.invoke(bridge);
        assertEquals(server.url() + "store/" + id, shadowOf(activity).getNextStartedActivity().getDataString());
        // The first close click comes before the countdown ends and must be ignored; after four
        // seconds of looper time, the second click closes the ad and finishes the activity.
        root.findViewById(R.id.close_button).performClick();
        assertFalse(events.contains("finished false"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        root.findViewById(R.id.close_button).performClick();

        TestSdk.idleUntil(() -> events.contains("finished false"));
        assertTrue(activity.isFinishing());
        assertTrue(sent("advertisingClick", id) && sent("advertisingComplete", id));
    }

    @Test
    public void playableShowTimerStartsWithTheLoadedPageThroughAPause() throws Exception {
        MRGSAdvertImpl ad = load("playable");
        String id = campaignId();
        ad.showContent();
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<PlayableAdsActivity> playable = Robolectric.buildActivity(PlayableAdsActivity.class, intent).setup();
        WebView web = dialog(playable.get(), "PlayableAdsController").findViewById(R.id.webview);
        // Two seconds pass before the page has loaded, and the ad must not count as shown yet, so
        // the show timer must not start at the show call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AdvertHistoryManager.getInstance().getShowedAdverts().containsKey(id));

        // The page finishes while the activity is paused; after the resume, two more seconds must
        // record the show, so the timer runs from page load and is not lost to the pause.
        playable.pause();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        playable.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AdvertHistoryManager.getInstance().getShowedAdverts().containsKey(id));
    }

    @Test
    public void videoAdPlaysMutesReportsQuartilesAndIsSkipped() throws Exception {
        MRGSAdvertImpl ad = load("video");
        String id = campaignId();
        ad.showContent();
        View root = dialog(game.get(), "VideoAdsController");
        // play treats the clip as 8000 ms long, which sets where the quartiles fall.
        MediaPlayer player = play(root);
        assertTrue(player.isPlaying());

        root.findViewById(R.id.mute_button).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        // Five seconds into the 8000 ms clip is past the first quartile (2000) and the midpoint
        // (4000) but short of the third quartile (6000), which matches the counts asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        game.pause();
        assertFalse(player.isPlaying());
        game.resume();
        assertTrue(player.isPlaying());
        root.findViewById(R.id.close_button).performClick();

        // The tracking hits go out asynchronously, so the wait lasts until the finish event and
        // the midpoint and impression counts are all in.
        TestSdk.idleUntil(() -> events.contains("finished true") && hits("midpoint", id) == 1 && hits("impression", id) == 2);
        assertTrue(events.contains("finished true"));
        // The order is impression, start, first_quartile, midpoint, third_quartile, mute: two
        // impressions, nothing for the third quartile, one of each of the others.
        assertEquals(List.of(2, 1, 1, 1, 0, 1), List.of(hits("impression", id), hits("start", id),
                hits("first_quartile", id), hits("midpoint", id), hits("third_quartile", id), hits("mute", id)));
        // Closing before the end counts as skipped ("finished true"), and the complete report is
        // flagged sentByTimer.
        assertTrue(sent("advertisingComplete", id, "\"sentByTimer\":true"));
    }

    @Test
    public void videoWatchedToTheEndIsNotSkipped() throws Exception {
        MRGSAdvertImpl ad = load("video");
        String id = campaignId();
        ad.showContent();
        View root = dialog(game.get(), "VideoAdsController");
        MediaPlayer player = play(root);

        // Completion is fired through the listener the ad set on the VideoView, since the player
        // never reaches its end here; the end image must then be visible.
        shadowOf((VideoView) root.findViewById(R.id.video)).getOnCompletionListener().onCompletion(player);
        assertEquals(View.VISIBLE, root.findViewById(R.id.image).getVisibility());
        root.findViewById(R.id.close_button).performClick();

        TestSdk.idleUntil(() -> events.contains("finished false") && hits("complete", id) == 1);
        assertEquals(1, hits("complete", id));
    }

    @Test
    public void trackingLinksGoOutAfterASecondActivityCloses() throws Exception {
        // A second activity opens over the game and closes again, and the game resumes only after
        // the other one has paused; a link added after that must still go out exactly once.
        game.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        game.stop();
        other.pause();
        game.restart().resume();
        other.stop().destroy();
        // nanoTime makes the token unique, so hits counts only this test's request even though the
        // server is shared across tests.
        String token = "second-" + System.nanoTime();
        AdTrackingLinkManager.INSTANCE.addLinks(TestSdk.context(), Collections.singletonList(server.url() + "track/second?campaign=" + token));

        TestSdk.idleUntil(() -> hits("second", token) == 1);
        assertEquals(1, hits("second", token));
    }

    @Test
    public void trackingLinksWaitForAStartAndAreKeptAcrossAStop() throws Exception {
        String token = "kept-" + System.nanoTime();
        Field field = AdTrackingLinkManager.class.getDeclaredField("readyLinks");
        field.setAccessible(true);
        // Holding the list's lock keeps the send pass from starting until the game has stopped.
        synchronized (field.get(null)) {
            AdTrackingLinkManager.INSTANCE.addLinks(TestSdk.context(), Collections.singletonList(server.url() + "track/kept?campaign=" + token));
            // Stopping the game inside the lock means the pass cannot send before the app is in
            // the background, so the link must then be found in the shared preferences.
            game.pause().stop();
        }

        SharedPreferences stored = TestSdk.context().getSharedPreferences("games.my.mrgs.advertising.tracking-links", 0);
        assertTrue(stored.getString("links", "").contains(token));
        assertEquals(0, hits("kept", token));
        // A new activity start resumes sending, and the link leaves storage once it has been sent.
        Robolectric.buildActivity(Activity.class).setup();
        TestSdk.idleUntil(() -> !stored.getString("links", "").contains(token));
        assertEquals(1, hits("kept", token));
    }

    @Test
    public void aFailedLinkWaitsForTheNextPassAndIsDroppedOnItsEleventhFailure() throws Exception {
        String token = "dead-" + System.nanoTime();
        // The test relies on every one of the eleven requests for this link failing.
        List<String> link = Collections.singletonList(server.url() + "track/dead?campaign=" + token + "&fails=99");
        Field field = AdTrackingLinkManager.class.getDeclaredField("isRunning");
        field.setAccessible(true);
        AtomicBoolean running = (AtomicBoolean) field.get(null);
        // Only the first call adds the link; each later call with an empty list starts one more
        // pass, and each pass must try the link exactly once, so the hit count equals the attempt
        // number.
        for (int attempt = 1; attempt <= 11; attempt++) {
            AdTrackingLinkManager.INSTANCE.addLinks(TestSdk.context(), attempt == 1 ? link : Collections.emptyList());
            int expected = attempt;
            // Also waits for isRunning to drop, so the next addLinks does not land while this pass
            // is still running.
            TestSdk.idleUntil(() -> hits("dead", token) >= expected && !running.get());
            assertEquals(attempt, hits("dead", token));
        }

        SharedPreferences stored = TestSdk.context().getSharedPreferences("games.my.mrgs.advertising.tracking-links", 0);
        // After the eleventh failure the link must be gone from storage.
        assertFalse(stored.getString("links", "").contains(token));
    }

    @Test
    public void releaseMemoryDeletesTheCampaignFiles() throws Exception {
        MRGSAdvertImpl ad = load("static");
        // A campaign's files sit in a folder named by its campaign id under the advertising cache
        // dir.
        File files = new File(MRGSAdvertisingUtils.getCacheDir(TestSdk.context()), campaignId());
        assertTrue(new File(files, "image").exists());

        ad.releaseMemory();
        assertFalse(files.exists());
        assertFalse(ad.canShowContent());
    }

    private MRGSAdvertImpl load(String type) throws Exception {
        this.type = type;
        server.setAdvertising(type);
        MRGSAdvertImpl ad = (MRGSAdvertImpl) MRGSAdvertisingFactory.createMRGSAdvertising(false);
        ad.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                events.add("error");
            }
        });
        ad.setShowDelegate(skipped -> events.add("finished " + skipped));
        ad.loadContent();
        // Waits for either delegate call; if neither comes, events stays empty and the caller's
        // assertions fail.
        TestSdk.idleUntil(() -> !events.isEmpty());
        return ad;
    }

    /** The id of the campaign the server gave the last ad that asked. */
    private String campaignId() throws Exception {
        List<ServerStub.Request> requests = server.requests();
        // Walks the log from the newest request backwards to the last advertisingCheck; the loop
        // has no lower bound, so this must follow a load.
        for (int i = requests.size() - 1; ; i--) {
            if (requests.get(i).query.contains("action=advertisingCheck")) {
                // The type and the advertId from the request body form the id, so "video" with
                // advertId 12 gives "video-12".
                return type + "-" + new JSONObject(requests.get(i).body).getInt("advertId");
            }
        }
    }

    /** The shown dialog's view, after its window got focus (which wires its buttons). */
    public static View dialog(Activity activity, String tag) throws Exception {
        // Runs pending fragment transactions so the dialog fragment that showContent added can be
        // found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        View root = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
        // dispatchOnWindowFocusChange is not public, so it is called by reflection to send the
        // focus event the buttons wait for.
        Method focus = ViewTreeObserver.class.getDeclaredMethod("dispatchOnWindowFocusChange", boolean.class);
        focus.setAccessible(true);
        focus.invoke(root.getViewTreeObserver(), true);
        return root;
    }

    /** Prepares the clip the video view was given and hands the player to the ad. */
    public static MediaPlayer play(View root) throws Exception {
        VideoView video = root.findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        // Registers the path with ShadowMediaPlayer as an 8000 ms clip with no preparation delay,
        // so prepare accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The ad's own prepared listener receives this player, which gives the test a handle for
        // checking playback and volume.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** Whether a report of this action with these parts in its body reached the server (waits for it). */
    private boolean sent(String action, String... bodyParts) throws Exception {
        // A request matches when its query names the action and its body contains every given
        // part.
        BooleanSupplier found = () -> server.requests().stream().anyMatch(r -> r.query.contains("action=" + action)
                && Arrays.stream(bodyParts).allMatch(r.body::contains));
        TestSdk.idleUntil(found);
        return found.getAsBoolean();
    }

    /**
     * Counts requests to /track/<kind> whose campaign query parameter equals the token or id
     * exactly.
     */
    private int hits(String kind, String campaign) {
        return (int) server.requests().stream()
                .filter(r -> r.path.equals("/track/" + kind) && campaign.equals(r.params().get("campaign"))).count();
    }
}
