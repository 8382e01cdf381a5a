/*
 * Opens a separate activity so that Didomi can attach its notice UI to a FragmentActivity.
 * onCreate first checks whether consent must be collected and finishes at once if not. Otherwise
 * it registers a hide-notice listener and calls setupUI. The listener finishes the activity when
 * the notice closes, and onDestroy unregisters that same listener instance. If setup throws, the
 * error is logged and the activity finishes.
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
import io.didomi.sdk.events.HideNoticeEvent;

/**
 * A transparent FragmentActivity that hosts Didomi's notice for a game whose activity can't, and
 * closes when the notice is hidden.
 */
public class ProxyNoticeActivity extends FragmentActivity {
    /**
     * Kept in a field so that onDestroy removes the exact instance that was added.
     */
    private final EventListener listener = new EventListener() {
        @Override
        public void hideNotice(@NonNull HideNoticeEvent event) {
            finish();
        }
    };

    public static void start(@NonNull Activity activity) {
        activity.startActivity(new Intent(activity, ProxyNoticeActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Didomi didomi = Didomi.getInstance();
        try {
            // Checked before the listener is added, so an activity with nothing to collect closes
            // without ever subscribing.
            if (!didomi.shouldConsentBeCollected()) {
                finish();
                return;
            }
            // Added before setupUI, so a hide event raised during setup still finishes the
            // activity.
            didomi.addEventListener(listener);
            didomi.setupUI(this);
        } catch (Exception e) {
            MRGSLog.error("ProxyNoticeActivity couldn't show the notice: " + e.getMessage(), e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Didomi.getInstance().removeEventListener(listener);
        super.onDestroy();
    }
}
