/*
 * Opens the support widget and reports its outcome to the caller. showSupportWidget wraps the
 * listener in a one-shot result receiver and passes it, with the config, to SupportActivity, which
 * later sends RESULT_OK on close or another code with an "ERROR_MESSAGE" extra on failure. If
 * MRGService is not initialized, no activity starts and the same receiver sends the error itself,
 * so every outcome reaches the listener the same way, on the main thread. A single shared instance
 * keeps the custom user id.
 */
package games.my.mrgs.support;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.support.internal.ui.support.v2.SupportActivity;

/**
 * Public entry of the MyGames support widget: opens the widget page in its own activity and tells
 * the listener once how it ended (closed, or an error).
 */
public final class MRGSMyGamesSupport {

    private static final MRGSMyGamesSupport INSTANCE = new MRGSMyGamesSupport();

    /**
     * Volatile so that a value set on one thread is seen by code reading it on another.
     */
    private volatile String customUserId;

    private MRGSMyGamesSupport() {
    }

    @NonNull
    public static MRGSMyGamesSupport getInstance() {
        return INSTANCE;
    }

    /**
     * User id sent to the support service instead of the current MRGS user id; null to use the MRGS one.
     */
    public void setCustomUserId(@Nullable String userId) {
        customUserId = userId;
    }

    @Nullable
    public String getCustomUserId() {
        return customUserId;
    }

    public void showSupportWidget(@NonNull Activity activity, @NonNull MRGSMyGamesSupportWidgetConfig config,
                                  @Nullable OnSupportWidgetListener listener) {
        MRGSLog.function();
        // Created before the init check so the early error goes through the same one-shot,
        // main-thread path as the widget's own results.
        WidgetResultReceiver receiver = new WidgetResultReceiver(listener);
        if (!MRGService.getInstance().isInitialized()) {
            // RESULT_CANCELED is not RESULT_OK, so the receiver turns this bundle into
            // onSupportWidgetError with this message.
            receiver.send(Activity.RESULT_CANCELED, errorData("MRGService is not initialized"));
            return;
        }
        // The receiver is parcelable, so it travels in the intent and the activity can report back
        // through it.
        SupportActivity.start(activity, config, receiver);
    }

    @NonNull
    private static Bundle errorData(@NonNull String message) {
        Bundle data = new Bundle();
        data.putString("ERROR_MESSAGE", message);
        return data;
    }

    public enum WidgetTheme {
        SYSTEM, LIGHT, DARK
    }

    public interface OnSupportWidgetListener {
        void onSupportWidgetClosed();

        void onSupportWidgetError(@NonNull MRGSError error);
    }

    /**
     * A social login the support service may use to find the player's account.
     */
    public static final class Credential {
        /**
         * Package-private so the widget config can write these two strings straight into its
         * parcel.
         */
        final String network;
        final String token;

        public Credential(@NonNull String network, @NonNull String token) {
            this.network = network;
            this.token = token;
        }

        @NonNull
        public MRGSMap toMRGSMap() {
            // Gives a map with the keys "network" and "token", the shape sent in the login
            // request's credentials list.
            return new MRGSMap().addObject("network", network).addObject("token", token);
        }
    }

    /**
     * The widget may send an error and then a close (or a close after an error); only the first
     * result reaches the listener.
     */
    private static final class WidgetResultReceiver extends ResultReceiver {
        private OnSupportWidgetListener listener;

        WidgetResultReceiver(@Nullable OnSupportWidgetListener listener) {
            super(new Handler(Looper.getMainLooper()));
            this.listener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            OnSupportWidgetListener current = listener;
            // Cleared before the listener runs, so a second result finds null and returns. For
            // example, an error followed by a close produces only onSupportWidgetError.
            listener = null;
            if (current == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                current.onSupportWidgetClosed();
            } else {
                String message = resultData != null ? resultData.getString("ERROR_MESSAGE") : null;
                // Any code other than RESULT_OK counts as an error; the error code is always -1,
                // and "unknown" is used when the bundle or its message is missing.
                current.onSupportWidgetError(new MRGSError(-1, message != null ? message : "unknown"));
            }
        }
    }
}
