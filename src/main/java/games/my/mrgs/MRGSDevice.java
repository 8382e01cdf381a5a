/*
 * A stateless singleton that reads device facts live on each call. Most reads go through
 * MRGService.getAppContext, so they need service() to have run first. The application size uses
 * the current activity's decor view and falls back to the display metrics.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

/**
 * Facts about the device: its id, network, screen and locale.
 */
public final class MRGSDevice {
    private static final MRGSDevice instance = new MRGSDevice();

    private MRGSDevice() {
    }

    @NonNull
    public static MRGSDevice getInstance() {
        return instance;
    }

    /**
     * The stable device id; see OpenUDID for the order of sources.
     */
    public void getOpenUDID(@NonNull Consumer<String> consumer) {
        // Passes the application context and the consumer on, so the id comes back through the
        // consumer, not as a return value.
        OpenUDID.getInstance().retrieveOpenUDID(MRGService.getAppContext(), consumer);
    }

    /**
     * 1 when a network is connected, 0 otherwise.
     */
    @SuppressWarnings("deprecation")
    public int getReachability() {
        ConnectivityManager cm = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as unreachable.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? 1 : 0;
    }

    public int getScreenWidth() {
        // Comes from the display metrics of the application resources, in pixels.
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * The size of the current activity's window, or of the screen when none is attached.
     */
    public int getApplicationWidth() {
        View view = decorView();
        // A view that has not been laid out yet reports width 0, so a 0 falls back to the screen
        // width as well.
        return view != null && view.getWidth() > 0 ? view.getWidth() : getScreenWidth();
    }

    public int getApplicationHeight() {
        View view = decorView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : getScreenHeight();
    }

    private View decorView() {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        // Either the activity or its window may be missing, and both cases give null, which leads
        // to the screen fallback.
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    private DisplayMetrics metrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }

    @NonNull
    public String getCountry() {
        // Comes from the JVM default locale. Locale gives an empty string when the locale has no
        // country.
        return Locale.getDefault().getCountry();
    }

    @NonNull
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public String getSystemName() {
        return "Android";
    }

    @NonNull
    public String getSystemVersion() {
        // The user-visible release string of the OS, not the API level number.
        return Build.VERSION.RELEASE;
    }
}
