/*
 * Tests MyGames login through a Custom Tab, with the stub server acting as the login page and
 * token endpoint. start boots the SDK with a client id and registers a fake browser activity for
 * http VIEW intents so the SDK can find a browser; restart drops only the singleton, so the saved
 * token survives as it would across processes. Login.open runs a game activity's login up to the
 * page intent the tab starts, and browse fetches that page without following redirects, then hands
 * the redirect target back to the tab as a new intent, which finishes the login. storage and
 * expiring seed saved tokens so refresh and logout can be checked.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.BitmapStorage;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so each test's start builds MyGames from its own params.
        TestSdk.setStatic(MRGSMyGames.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        // The stub server is shared, so the remote config one test sets is emptied for the next.
        TestSdk.server().setConfig(new JSONObject());
    }

    @Test
    public void loginThroughTheCustomTabGivesCredentials() throws Exception {
        // Locale use is enabled in remote config and brand hiding set before start, so both reach
        // the page URL.
        TestSdk.server().setConfig(new JSONObject().put("useLocaleForMyGames", true));
        MRGSMyGames.getInstance().setHideBrandOccurrences(true);
        start("client-login");
        // Waits until the fetched config has been applied, so the locale flag is known when login
        // builds the page URL.
        TestSdk.idleUntil(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null
                && MRGSRemoteConfig.getInstance().getLatestConfig().shouldUseLocaleForMyGames());
        Thread.sleep(500);
        Login login = new Login().open();

        assertEquals(Intent.ACTION_VIEW, login.page.getAction());
        Uri page = login.page.getData();
        assertEquals(TestSdk.server().url() + "pub/mygameslogin.php", page.toString().split("\\?")[0]);
        assertEquals("client-login", page.getQueryParameter("client_id"));
        // hide_brand comes from setHideBrandOccurrences(true) and lang from the locale flag in
        // remote config.
        assertEquals("1", page.getQueryParameter("hide_brand"));
        assertEquals("en", page.getQueryParameter("lang"));

        MRGSCredentials credentials = login.browse().credentials;
        assertEquals("mygames", credentials.getSocialId());
        // The stub page names its user after the client id.
        assertEquals("Player client-login", credentials.getUser().getFullName());
        assertEquals(credentials.getUser().getUserId(), credentials.getUserId());
        // The credentials carry the same token the wrapper now holds.
        assertEquals(credentials.getAccessToken(), ((MyGamesWrapper) MRGSMyGames.getInstance()).getAccessToken());
        // The tab finishes once the redirect has delivered the result.
        assertTrue(login.tab.get().isFinishing());
        assertNotNull(TestSdk.server().await("Player client-login", 5000));
    }

    @Test
    public void closingTheTabCancelsTheLogin() throws Exception {
        start("client-cancel");
        Login login = new Login().open();
        // The page activity answering RESULT_CANCELED stands for the user closing the tab.
        shadowOf(login.tab.get()).receiveResult(login.page, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSdk.idleUntil(() -> login.error != null);

        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, login.error.getErrorCode());
        assertTrue(login.tab.get().isFinishing());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void anUnknownClientIsRefusedByThePageAndReportedInvalid() throws Exception {
        // The stub page refuses this client id, and the redirect carries back invalid_client as an
        // API_ERROR.
        start("not a client!");
        Login login = new Login().open().browse();

        assertEquals(MRGSAuthenticationError.API_ERROR.code, login.error.getErrorCode());
        assertEquals("invalid_client", login.error.getErrorText());
        AuthDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
        // Recommendations are filled in asynchronously, so the test waits for them before reading.
        TestSdk.idleUntil(() -> !diagnostic.getRecommendations().isEmpty());
        assertTrue(diagnostic.getRecommendations().startsWith("MyGames client id is incorrect"));
    }

    @Test
    public void sessionIsKeptRefreshedAndEndedByLogout() throws Exception {
        start("client-session");
        MRGSAccessToken first = new Login().open().browse().credentials.getAccessToken();
        assertEquals(first, token());
        // The saved token is swapped for one near expiry that keeps the first login's refresh
        // token.
        storage().save(expiring(first.getTokenSecret()));

        // After restart the SDK loads the saved token and counts as logged in before any refresh.
        restart("client-session");
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        // Two callers at once near expiry share one refresh.
        AtomicReference<MRGSUser> user = new AtomicReference<>();
        MRGSMyGames.getInstance().getCurrentUser(new MRGSAuthentication.UserCallback() {
            public void onSuccess(MRGSUser u) { user.set(u); }
            public void onError(MRGSError e) { }
        });
        MRGSAccessToken refreshed = (MRGSAccessToken) token();
        // The refresh gives a new access token good for well over 3000 seconds and writes it back
        // to storage.
        assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
        assertTrue(refreshed.getExpirationDate() > MRGS.timeUnix() + 3000);
        assertEquals(refreshed.getAccessToken(), storage().readToken("mygames").getAccessToken());
        TestSdk.idleUntil(() -> user.get() != null);
        assertEquals("Player client-session", user.get().getFullName());

        // Logout deletes the stored token, so a restart no longer finds a session.
        MRGSMyGames.getInstance().logout();
        assertNull(storage().readToken("mygames"));
        restart("client-session");
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedRefreshEndsTheSessionAndTellsTheListener() throws Exception {
        start("client-revoked");
        // The stub never issued this refresh token, so the refresh is refused.
        storage().save(expiring("never-issued"));
        restart("client-revoked");
        List<String> loggedOut = new CopyOnWriteArrayList<>();
        // The listener collects the name of each network logged out from outside.
        MRGSMyGames.getInstance().setOnExternalLogoutListener(loggedOut::add);
        AtomicReference<MRGSError> other = new AtomicReference<>();
        // This request and the one in token() both wait on the same refused refresh; each gets
        // NOT_LOGGED_IN, the listener hears mygames once, and the stored token is removed.
        MRGSMyGames.getInstance().getAccessToken((token, error) -> other.set(error));

        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) token()).getErrorCode());
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, other.get().getErrorCode());
        assertEquals(List.of("mygames"), loggedOut);
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        assertNull(storage().readToken("mygames"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void avatarIsSavedAndTheSupportProviderGivesTheToken() throws Exception {
        start("client-avatar");
        MRGSCredentials credentials = new Login().open().browse().credentials;
        AtomicReference<String> path = new AtomicReference<>();
        // The avatar is scaled to 32 by 32 and saved as avatar.png in the auth directory, whose
        // path the callback returns.
        new BitmapStorage().saveAvatarToFile(MRGSMyGames.getInstance(), 32, 32, new BitmapStorage.BitmapStorageCallback() {
            public void onSuccess(String file) { path.set(file); }
            public void onError(MRGSError error) { path.set(error.toString()); }
        });
        TestSdk.idleUntil(() -> path.get() != null);
        assertEquals(new File(MRGSFileManager.getAuthPath(), "avatar.png").getPath(), path.get());
        assertEquals(32, BitmapFactory.decodeFile(path.get()).getWidth());

        // CredentialsProvider has a private constructor, so it is built by reflection; its list
        // holds one map with the network name and the current access token.
        Constructor<?> constructor = Class.forName("games.my.mrgs.authentication.internal.CredentialsProvider").getDeclaredConstructor();
        constructor.setAccessible(true);
        MRGSMap expected = new MRGSMap("network", "mygames").addObject("token", credentials.getAccessToken().getAccessToken());
        assertEquals(Collections.singletonList(expected), ((Provider<List<MRGSMap>>) constructor.newInstance()).get());
    }

    @Test
    public void withoutABrowserLoginFails() throws Exception {
        start("client-nobrowser");
        // With the browser removed, login fails with BROWSER_NOT_FOUND and starts no activity, so
        // open never builds a tab.
        shadowOf(TestSdk.context().getPackageManager()).removeActivity(BROWSER);
        Login login = new Login().open();

        assertEquals(MRGSAuthenticationError.BROWSER_NOT_FOUND.code, login.error.getErrorCode());
        assertNull(login.tab);
    }

    /**
     * Fake browser component whose http VIEW filter start registers.
     */
    private static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Main");

    private static void start(String clientId) throws Exception {
        TestSdk.start(MRGSMyGamesAuthParams.init(clientId));
        ShadowPackageManager pm = shadowOf(TestSdk.context().getPackageManager());
        // addActivityIfNotPresent keeps repeated starts within one test from registering the
        // browser twice.
        pm.addActivityIfNotPresent(BROWSER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(BROWSER, filter);
    }

    /** As a new process would start: the SDK and MyGames anew, the files kept. */
    private static void restart(String clientId) throws Exception {
        TestSdk.setStatic(MRGSMyGames.class, "instance", null);
        start(clientId);
    }

    private static AccessTokenStorage storage() {
        // Opens the MyGames token storage so tests can read and seed the saved token between
        // restarts.
        return AccessTokenStorage.createMyGamesStorage(MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS));
    }

    /** A token with four minutes left. */
    private static MRGSAccessToken expiring(String refreshToken) {
        // The refresh token goes in tokenSecret, where the test read it from the first login.
        return AuthToken.builder("mygames").withAccessToken("old").withTokenSecret(refreshToken)
                .withExpirationDate(MRGS.timeUnix() + 240).build();
    }

    /** The token, or the error, getAccessToken gives. */
    private static Object token() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // The callback gives either a token or an error; whichever is non-null is kept.
        MRGSMyGames.getInstance().getAccessToken((token, error) -> result.set(token != null ? token : error));
        TestSdk.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** A login from a game's activity: open() starts it up to the Custom Tab, browse() plays the browser. */
    private static final class Login implements MRGSLoginCallback {
        volatile MRGSCredentials credentials;
        volatile MRGSError error;
        ActivityController<CustomTabMainActivity> tab;
        Intent page;

        Login open() {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            MRGSMyGames.getInstance().login(game, this);
            // No started activity means login failed before the tab, leaving tab and page null.
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null) {
                // The tab activity is built from the intent the SDK started, and the page is the
                // intent that tab starts for result.
                tab = Robolectric.buildActivity(CustomTabMainActivity.class, started).setup();
                page = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
            }
            return this;
        }

        /** Opens the page at the server and follows its redirect back to the app. */
        Login browse() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            // Redirects are not followed, so the Location header can be passed to the tab as the
            // browser would pass it.
            connection.setInstanceFollowRedirects(false);
            // newIntent delivers the redirect to the running tab activity, which completes the
            // login.
            tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
            TestSdk.idleUntil(() -> credentials != null || error != null);
            return this;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void onError(MRGSError error) {
            this.error = error;
        }
    }
}
