/*
 * Creates an ironSource custom network's interstitial and rewarded units by reflection and drives
 * them the way the mediation would. init goes through the interstitial's network adapter, and
 * every load and show reports through a new Recorder tagged with its unit kind. All calls share
 * one AdData with adUnit "ironsource-unit". Every callback appends its text to events, which tests
 * read to follow what happened.
 */
package games.my.mrgs.example;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ironSource mediation's part, as a host would play it: it builds the custom network's
 * interstitial and rewarded units from the network settings (by the custom adapter naming rule),
 * inits the network through them, then loads and shows ads. Each callback lands in events, e.g.
 * "interstitial opened".
 */
public final class IronSourceHost {
    /**
     * A copy-on-write list lets callbacks append from any thread while a test iterates over it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final BaseInterstitial<?> interstitial;
    public final BaseRewardedVideo<?> rewarded;
    /**
     * The same AdData goes to init, load, show and isAvailable, so all of them refer to one ad
     * unit.
     */
    private final AdData adData = new AdData(Collections.singletonMap("adUnit", "ironsource-unit"));

    /**
     * Throws if the class named by the settings is missing, lacks a public NetworkSettings
     * constructor, or fails while being built; the cast throws ClassCastException if the class is
     * not the expected unit type.
     */
    public IronSourceHost(NetworkSettings settings) throws ReflectiveOperationException {
        interstitial = (BaseInterstitial<?>) unit(settings, "Interstitial");
        rewarded = (BaseRewardedVideo<?>) unit(settings, "RewardedVideo");
    }

    private static Object unit(NetworkSettings settings, String kind) throws ReflectiveOperationException {
        // The settings turn the kind, "Interstitial" or "RewardedVideo", into a class name; that
        // class is built through its public constructor taking NetworkSettings.
        return Class.forName(settings.getCustomNetworkAdapterName(kind)).getConstructor(NetworkSettings.class).newInstance(settings);
    }

    public void init(Context context) {
        // The network is initialized once, through the interstitial's adapter; the rewarded unit
        // gets no init call of its own here.
        interstitial.getNetworkAdapter().init(adData, context, new NetworkInitializationListener() {
            @Override
            public void onInitSuccess() {
                events.add("init ok");
            }

            @Override
            public void onInitFailed(int errorCode, String errorMessage) {
                events.add("init failed " + errorCode + " " + errorMessage);
            }
        });
    }

    public void loadInterstitial(Activity activity) {
        // Each call makes a new Recorder, so load and show events are told apart only by their
        // text, as in "interstitial loaded" followed by "interstitial opened".
        interstitial.loadAd(adData, activity, new Recorder("interstitial"));
    }

    public void showInterstitial() {
        interstitial.showAd(adData, new Recorder("interstitial"));
    }

    public void loadRewarded(Activity activity) {
        rewarded.loadAd(adData, activity, new Recorder("rewarded"));
    }

    public void showRewarded() {
        rewarded.showAd(adData, new Recorder("rewarded"));
    }

    public boolean isAvailable(BaseAdAdapter<?, ?> unit) {
        return unit.isAdAvailable(adData);
    }

    /**
     * One listener type serves both ad kinds; unit becomes the prefix of every event,
     * "interstitial" or "rewarded".
     */
    private final class Recorder implements InterstitialAdListener, RewardedVideoAdListener {
        private final String unit;

        Recorder(String unit) {
            this.unit = unit;
        }

        @Override
        public void onAdLoadSuccess() {
            events.add(unit + " loaded");
        }

        @Override
        public void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage) {
            // Only the code goes into the event, so code 3 gives "rewarded load failed 3";
            // errorType and the message are dropped.
            events.add(unit + " load failed " + errorCode);
        }

        @Override
        public void onAdOpened() {
            events.add(unit + " opened");
        }

        @Override
        public void onAdClosed() {
            events.add(unit + " closed");
        }

        @Override
        public void onAdShowFailed(int errorCode, String errorMessage) {
            // This event carries neither the error code nor the message.
            events.add(unit + " show failed");
        }

        @Override
        public void onAdRewarded() {
            events.add(unit + " rewarded");
        }
    }
}
