// Stand-in for the Didomi consent SDK (io.didomi.sdk:android, not served here): a consent service that keeps the user's
// choices in memory, loads its notice (needs a network) asynchronously, requires consent in the EEA and the UK (country from
// the device's locale), raises its events to the listeners, and records the notice and preference screens it is asked to show.
package io.didomi.sdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.HidePreferencesEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.events.ShowPreferencesEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Didomi {
    /** The notice's purposes and vendors, as the console would configure them. */
    public static final Set<String> PURPOSES = new HashSet<>(Arrays.asList("cookies", "create_ads_profile", "select_personalized_ads", "measure_content_performance"));
    public static final Set<String> VENDORS = new HashSet<>(Arrays.asList("google", "c:googleana-4TXnJigR", "appsflyer"));
    private static final String GDPR_COUNTRIES = " AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB ";
    private static Didomi instance;

    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallbacks = new ArrayList<>();
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private volatile boolean ready;
    private boolean initializing;
    private boolean consentRequired;
    private boolean noticeVisible;
    private boolean preferencesVisible;
    private List<Set<String>> choices;

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    /** Loads the notice in the background; ready or error comes on the main thread. */
    public synchronized void initialize(Application application, DidomiInitializeParameters params) {
        if (params.getApiKey().isEmpty()) {
            throw new IllegalArgumentException("apiKey is required");
        }
        if (ready || initializing) {
            return;
        }
        initializing = true;
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<DidomiCallable> callbacks;
            synchronized (this) {
                initializing = false;
                if (!online) {
                    dispatch(l -> l.error(new ErrorEvent("Unable to load the notice configuration: no network")));
                    return;
                }
                // The real SDK gets the user's country from a geolocation lookup when it loads,
                // not from the device's locale, so a device whose locale region is, say, FR counts
                // as in the EEA here wherever it is.
                consentRequired = GDPR_COUNTRIES.contains(" " + Locale.getDefault().getCountry() + " ");
                ready = true;
                callbacks = new ArrayList<>(readyCallbacks);
                readyCallbacks.clear();
            }
            dispatch(l -> l.ready(new ReadyEvent()));
            for (DidomiCallable callback : callbacks) {
                try {
                    callback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public synchronized void onReady(DidomiCallable callback) throws Exception {
        if (ready) {
            callback.call();
        } else {
            readyCallbacks.add(callback);
        }
    }

    public boolean isConsentRequired() {
        checkReady();
        return consentRequired;
    }

    public boolean shouldConsentBeCollected() {
        // Here only a missing choice makes consent due again; the real SDK also asks again once
        // the stored consent has expired or lacks purposes or vendors added since.
        return isConsentRequired() && choices == null;
    }

    public boolean shouldUserStatusBeCollected() {
        return shouldConsentBeCollected();
    }

    public boolean isNoticeVisible() {
        return noticeVisible;
    }

    public UserStatus getUserStatus() {
        checkReady();
        List<Set<String>> c = choices != null ? choices : Collections.nCopies(8, Collections.emptySet());
        return new UserStatus(
                new UserStatus.Purposes(new UserStatus.Ids(c.get(0), c.get(1)), new UserStatus.Ids(c.get(2), c.get(3))),
                new UserStatus.Vendors(new UserStatus.Ids(c.get(4), c.get(5)), new UserStatus.Ids(c.get(6), c.get(7))));
    }

    /** Shows the notice on the activity once ready, if consent is to be collected. */
    public void setupUI(FragmentActivity activity) throws Exception {
        onReady(() -> {
            if (shouldConsentBeCollected() && !noticeVisible) {
                noticeVisible = true;
                shown.add("notice " + activity.getClass().getSimpleName());
                dispatch(l -> l.showNotice(new ShowNoticeEvent()));
            }
        });
    }

    public void showPreferences(FragmentActivity activity, String view) {
        checkReady();
        preferencesVisible = true;
        shown.add("preferences " + (view != null ? view : "purposes") + " " + activity.getClass().getSimpleName());
        dispatch(l -> l.showPreferences(new ShowPreferencesEvent()));
    }

    /** The screens asked for, oldest first: "notice ActivityName" or "preferences view ActivityName". */
    public List<String> getShownScreens() {
        return shown;
    }

    /** The user agrees to every purpose and vendor. */
    public boolean setUserAgreeToAll() {
        return setUserStatus(PURPOSES, Collections.emptySet(), PURPOSES, Collections.emptySet(),
                VENDORS, Collections.emptySet(), VENDORS, Collections.emptySet());
    }

    /** The user's choice (as made on the notice or the preferences, which then close); true if it changed. */
    public boolean setUserStatus(Set<String> enabledConsentPurposeIds, Set<String> disabledConsentPurposeIds,
                                 Set<String> enabledLIPurposeIds, Set<String> disabledLIPurposeIds,
                                 Set<String> enabledConsentVendorIds, Set<String> disabledConsentVendorIds,
                                 Set<String> enabledLIVendorIds, Set<String> disabledLIVendorIds) {
        checkReady();
        List<Set<String>> next = Arrays.asList(enabledConsentPurposeIds, disabledConsentPurposeIds, enabledLIPurposeIds,
                disabledLIPurposeIds, enabledConsentVendorIds, disabledConsentVendorIds, enabledLIVendorIds, disabledLIVendorIds);
        boolean changed = !next.equals(choices);
        choices = next;
        if (changed) {
            dispatch(l -> l.consentChanged(new ConsentChangedEvent()));
        }
        if (noticeVisible) {
            noticeVisible = false;
            dispatch(l -> l.hideNotice(new HideNoticeEvent()));
        }
        if (preferencesVisible) {
            preferencesVisible = false;
            dispatch(l -> l.hidePreferences(new HidePreferencesEvent()));
        }
        return changed;
    }

    /** Forgets the user's choice, so consent is to be collected again. */
    public void reset() {
        choices = null;
    }

    private void checkReady() {
        if (!ready) {
            // The real SDK throws its own DidomiNotReadyException with this message, not an
            // IllegalStateException, so code that catches that type would miss this one.
            throw new IllegalStateException("Didomi SDK is not ready. Use the onReady callback to access this method.");
        }
    }

    private void dispatch(Consumer<DidomiEventListener> event) {
        for (DidomiEventListener listener : listeners) {
            event.accept(listener);
        }
    }
}
