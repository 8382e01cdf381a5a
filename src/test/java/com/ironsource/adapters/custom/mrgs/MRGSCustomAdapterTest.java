/*
 * Robolectric tests of the mediation adapter, driven through IronSourceHost, whose events list
 * records outcomes as strings. They cover init from an "app:secret" credentials string and
 * failures with code 1002 when it is malformed. They check that the load-while-show state follows
 * the remote config. They also run full interstitial and rewarded flows against a stub server that
 * serves a static campaign, a video campaign or none.
 */
package com.ironsource.adapters.custom.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.model.NetworkSettings;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.advertising.AdvertisingTest;
import games.my.mrgs.advertising.R;
import games.my.mrgs.example.IronSourceHost;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.stub.ServerStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSCustomAdapterTest {
    /**
     * The nanoTime suffix gives each test instance its own unit id, so its server requests can be
     * picked out by isrcInstanceId.
     */
    private final String unitId = "unit-" + System.nanoTime();

    /**
     * Puts the credentials under "mrgs" in one JSON object and passes the same unit object for the
     * two others. putOpt leaves the key out when credentials is null, which the first failure case
     * needs.
     */
    private static NetworkSettings settings(String credentials, String unitId) throws Exception {
        JSONObject unit = new JSONObject().put("mrgs", unitId);
        return new NetworkSettings("MRGS", new JSONObject().putOpt("mrgs", credentials), unit, unit);
    }

    @Test
    public void initStartsTheSdkFromTheAppIdAndSecret() throws Exception {
        TestSdk.reset();
        // This secret itself contains a colon, yet the app id must still be only the text before
        // the first colon.
        IronSourceHost host = new IronSourceHost(settings("isrc-app:se:cret", unitId));
        host.init(TestSdk.context());

        assertEquals(List.of("init ok"), host.events);
        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals("isrc-app", MRGSApplication.getInstance().getAppId());
    }

    @Test
    public void badCredentialsFailTheInitAsConfiguration() throws Exception {
        TestSdk.reset();
        // The cases are a missing key, no colon, an empty app id and an empty secret. Each must
        // fail with code 1002, and none may leave the SDK initialized.
        for (String credentials : new String[]{null, "no-colon", ":secret", "app:"}) {
            IronSourceHost host = new IronSourceHost(settings(credentials, unitId));
            host.init(TestSdk.context());
            assertTrue(credentials, host.events.get(0).startsWith("init failed 1002 "));
        }
        assertFalse(MRGService.getInstance().isInitialized());
    }

    @Test
    public void loadWhileShowFollowsTheRemoteConfig() throws Exception {
        ServerStub server = TestSdk.server();
        try {
            // The config must reach MRGSRemoteConfig before the host is created, hence the wait on
            // adapterConfig. The second half reuses the same host and expects NONE, so the state
            // is read on every call.
            server.setConfig(new JSONObject().put("ironSourceAdapter", new JSONObject().put("loadWhileShow", true)));
            TestSdk.start();
            TestSdk.idleUntil(() -> adapterConfig() != null);
            IronSourceHost host = new IronSourceHost(settings("isrc-app:secret", unitId));
            assertEquals(LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK,
                    host.interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(null));

            server.setConfig(new JSONObject());
            TestSdk.start();
            TestSdk.idleUntil(() -> adapterConfig() == null);
            assertEquals(LoadWhileShowSupportState.NONE, host.interstitial.getNetworkAdapter().getLoadWhileShowSupportedState(null));
        } finally {
            server.setConfig(new JSONObject());
        }
    }

    /**
     * Returns null until a config has been fetched, or when the config has no adapter section,
     * which is what the second wait looks for.
     */
    private static MRGSConfig.IronSourceAdapterConfig adapterConfig() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null ? config.getIronSourceAdapterConfig() : null;
    }

    @Test
    public void interstitialLoadsAStaticCampaignShowsAndCloses() throws Exception {
        Activity game = start("static");
        IronSourceHost host = new IronSourceHost(settings("isrc-app:secret", unitId));
        host.init(game);
        host.loadInterstitial(game);
        TestSdk.idleUntil(() -> host.events.size() == 2);
        assertEquals(List.of("init ok", "interstitial loaded"), host.events);
        assertTrue(host.isAvailable(host.interstitial));
        // The load must have sent a request carrying this instance id. That request must also
        // carry the ad unit, consent and waterfall fields.
        String check = TestSdk.server().await("\"isrcInstanceId\":\"" + unitId + "\"", 1000).body;
        assertTrue(check, check.contains("\"isrcAdUnit\":\"ironsource-unit\"") && check.contains("\"attConsent\":\"")
                && check.contains("\"isrcWaterfallId\":\""));

        host.showInterstitial();
        View close = AdvertisingTest.dialog(game, "StaticAdsController").findViewById(R.id.close_button);
        TestSdk.idleUntil(() -> close.getVisibility() == View.VISIBLE); // once the image is up
        close.performClick();
        TestSdk.idleUntil(() -> host.events.size() == 4);
        assertEquals(List.of("interstitial opened", "interstitial closed"), host.events.subList(2, 4));
    }

    @Test
    public void rewardedLoadsAVideoShowsClosesAndRewards() throws Exception {
        Activity game = start("video");
        IronSourceHost host = new IronSourceHost(settings("isrc-app:secret", unitId));
        host.init(game);
        host.loadRewarded(game);
        TestSdk.idleUntil(() -> host.events.size() == 2);
        assertEquals("rewarded loaded", host.events.get(1));
        assertTrue(host.isAvailable(host.rewarded));

        host.showRewarded();
        View root = AdvertisingTest.dialog(game, "VideoAdsController");
        MediaPlayer player = AdvertisingTest.play(root);
        // Fires the video's completion listener by hand so the ad counts as watched before close.
        // The reward event must then follow the closed event.
        shadowOf((VideoView) root.findViewById(R.id.video)).getOnCompletionListener().onCompletion(player);
        root.findViewById(R.id.close_button).performClick();
        TestSdk.idleUntil(() -> host.events.size() == 5);
        assertEquals(List.of("rewarded opened", "rewarded closed", "rewarded rewarded"), host.events.subList(2, 5));
    }

    @Test
    public void aReleasedInterstitialLoadsANewAdvert() throws Exception {
        Activity game = start("static");
        IronSourceHost host = new IronSourceHost(settings("isrc-app:secret", unitId));
        host.loadInterstitial(game);
        TestSdk.idleUntil(() -> host.events.size() == 1);
        // After releaseMemory, the same host must be able to load again and report a second load.
        host.interstitial.releaseMemory();
        host.loadInterstitial(game);
        TestSdk.idleUntil(() -> host.events.size() == 2);

        assertEquals(List.of("interstitial loaded", "interstitial loaded"), host.events);
        assertTrue(host.isAvailable(host.interstitial));
    }

    @Test
    public void noCampaignFailsBothLoads() throws Exception {
        // A null campaign type leaves the stub nothing to serve, so both loads fail with code 1.
        // The two failures may arrive in either order, hence containsAll.
        Activity game = start(null);
        IronSourceHost host = new IronSourceHost(settings("isrc-app:secret", unitId));
        host.loadInterstitial(game);
        host.loadRewarded(game);
        TestSdk.idleUntil(() -> host.events.size() == 2);

        assertTrue(host.events.containsAll(List.of("interstitial load failed 1", "rewarded load failed 1")));
        assertFalse(host.isAvailable(host.interstitial) || host.isAvailable(host.rewarded));
    }

    /**
     * Starts the SDK, sets the campaign type the stub serves, and returns an activity that has
     * been taken through create, start and resume to act as the game screen.
     */
    private static Activity start(String campaignType) throws Exception {
        TestSdk.start();
        TestSdk.server().setAdvertising(campaignType);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
