/*
 * Opens a separate activity that shows Didomi's preferences screen for the view passed in the
 * intent. onCreate adds a hide-preferences listener and calls showPreferences, and the listener
 * finishes the activity when the preferences close. onDestroy removes that same listener. A
 * failure in showPreferences is logged and the activity finishes.
 */
package games.my.mrgs.didomi.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.MRGSLog;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HidePreferencesEvent;

/**
 * A transparent FragmentActivity that hosts Didomi's preferences (the view named in the intent)
 * for a game whose activity can't, and closes when they are hidden.
 */
public class ProxyPreferenceActivity extends FragmentActivity {
    /**
     * Intent key for the requested view; a null view is stored and then passed unchanged to
     * showPreferences.
     */
    private static final String EXTRA_VIEW = "view";

    private final EventListener listener = new EventListener() {
        @Override
        public void hidePreferences(@NonNull HidePreferencesEvent event) {
            finish();
        }
    };

    public static void start(@NonNull Activity activity, @Nullable String view) {
        activity.startActivity(new Intent(activity, ProxyPreferenceActivity.class).putExtra(EXTRA_VIEW, view));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Didomi didomi = Didomi.getInstance();
        // Added before the try block, so the listener is registered even when showPreferences
        // throws, and onDestroy always has a matching listener to remove.
        didomi.addEventListener(listener);
        try {
            didomi.showPreferences(this, getIntent().getStringExtra(EXTRA_VIEW));
        } catch (Exception e) {
            MRGSLog.error("ProxyPreferenceActivity couldn't show the preferences: " + e.getMessage(), e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Didomi.getInstance().removeEventListener(listener);
        super.onDestroy();
    }
}
