/*
 * Hosts the support widget in its own activity. start packs the config and the caller's
 * ResultReceiver into the intent. onCreate unpacks them, reuses or adds the SupportFragmentV2, and
 * on every create builds a SupportPresenterV2 from the fragment, a new Repository, the config, the
 * device, a credentials provider and the receiver. Back presses go to the fragment first.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.ui.support.Repository;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/**
 * Hosts SupportFragmentV2: binds a presenter to it on every create (so a recreated activity logs in
 * again) and forwards back presses to it.
 */
public class SupportActivity extends Activity {

    private static final String EXTRA_CONFIG = "widgetConfig";
    private static final String EXTRA_RECEIVER = "resultReceiver";

    private SupportFragmentV2 fragment;

    public static void start(@NonNull Activity activity, @NonNull MRGSMyGamesSupportWidgetConfig config,
                             @NonNull ResultReceiver receiver) {
        Intent intent = new Intent(activity, SupportActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        // Passing the ResultReceiver through the intent lets the activity report results to the
        // receiver created in showSupportWidget.
        intent.putExtra(EXTRA_RECEIVER, receiver);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSMyGamesSupportWidgetConfig config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        // Without either extra, the activity closes and nothing is sent to the receiver.
        if (config == null || receiver == null) {
            MRGSLog.vp("SupportActivity config or receiver is null");
            finish();
            return;
        }
        // The tag lookup finds the fragment the framework restored after recreation, so a second
        // copy is not added on top of it.
        fragment = (SupportFragmentV2) getFragmentManager().findFragmentByTag(SupportFragmentV2.TAG);
        if (fragment == null) {
            fragment = SupportFragmentV2.newInstance();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, SupportFragmentV2.TAG).commit();
        }
        // A new presenter is built on every create, including after recreation, and tied to the
        // existing fragment.
        SupportPresenterV2.newInstance(fragment, new Repository(), config, MRGSDevice.getInstance(),
                credentialsProvider(), receiver);
    }

    @Override
    public void onBackPressed() {
        // The activity handles the back press only when the fragment is missing or returns false.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Authentication's MyGames credentials when that module is in the app (its provider has a
     * private constructor), else none.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private static Provider<List<MRGSMap>> credentialsProvider() {
        try {
            // Looked up by name, so this module can run without the authentication module. A
            // missing class or constructor lands in the outer catch.
            Constructor<?> constructor = Class.forName("games.my.mrgs.authentication.internal.CredentialsProvider")
                    .getDeclaredConstructor();
            // Needed because that provider's constructor is private.
            constructor.setAccessible(true);
            Provider<List<MRGSMap>> provider = (Provider<List<MRGSMap>>) constructor.newInstance();
            return () -> {
                try {
                    return provider.get();
                } catch (Throwable e) {
                    MRGSLog.error("SupportActivity credentials unavailable", e);
                    return Collections.emptyList();
                }
            };
        } catch (Throwable e) {
            // The authentication module is absent or could not be built, so an empty credentials
            // list is always supplied.
            return Collections::emptyList;
        }
    }
}
