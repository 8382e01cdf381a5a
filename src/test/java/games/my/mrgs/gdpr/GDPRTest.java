/*
 * Tests MRGSGDPR against the test server: whether and why the agreement must show, the agreement
 * window and its settings, storing acceptance and sending "mrgsgdprOpen" and "mrgsgdpr", plus CCPA
 * and COPPA through the GDPR module. setUp clears the GDPR, COPPA and CCPA singletons and sets a
 * German locale. Each test then calls start with its own project id, which keeps its requests
 * apart on the shared server because sent matches them by appId. tearDown restores the locale and
 * empties any server config a test has changed.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.stub.ServerStub;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GDPRTest {
    private final Locale locale = Locale.getDefault();
    private Activity activity;
    private MRGSGDPR gdpr;

    @Before
    public void setUp() throws Exception {
        // Clearing these means each start builds modules that have not seen another test's setup
        // or flags such as onlyEU.
        TestSdk.setStatic(MRGSGDPR.class, "instance", null);
        TestSdk.setStatic(MRGSCOPPA.class, "instance", null);
        TestSdk.setStatic(MRGSCCPA.class, "instance", null);
        // Under this locale a fresh user gets INITIAL and events carry country "DE"; tests needing
        // another region set JAPAN or US themselves.
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        // The server config is shared, so an agreementVersion set by one test would otherwise
        // carry into the next.
        TestSdk.server().setConfig(new JSONObject());
    }

    private void start(String projectId) throws Exception {
        TestSdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gdpr = MRGSGDPR.getInstance();
        // The project id passed here is the appId that sent() later uses to find this test's
        // requests.
        gdpr.setup(activity, projectId, "secret");
    }

    private MRGSGDPRShowReason reason() throws Exception {
        AtomicReference<MRGSGDPRShowReason> reason = new AtomicReference<>();
        // The reason arrives by callback, possibly later, so the next line waits for it; the
        // agreement argument is ignored.
        gdpr.shouldShowAgreement(activity, (r, agreement) -> reason.set(r));
        TestSdk.idleUntil(() -> reason.get() != null);
        return reason.get();
    }

    /** shouldShowGDPR's answer; checkIfUserGetsUnderGDPR must answer underGDPR. */
    private Boolean legacy(String projectId, boolean underGDPR) throws Exception {
        AtomicReference<Boolean> shouldShow = new AtomicReference<>();
        AtomicReference<Boolean> under = new AtomicReference<>();
        gdpr.shouldShowGDPR(activity, projectId, true, shouldShow::set);
        gdpr.checkIfUserGetsUnderGDPR(activity, projectId, under::set);
        // Both callbacks must have answered before their values are checked.
        TestSdk.idleUntil(() -> shouldShow.get() != null && under.get() != null);
        assertEquals(underGDPR, under.get());
        return shouldShow.get();
    }

    /** The content of the agreement window once it shows. */
    private static View window() throws Exception {
        // AlertDialogs are excluded because the COPPA age check shows one, and it must not be
        // mistaken for the agreement window.
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The dialog's content frame holds the window's root view as its first child.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Classes must match exactly, so find(root, TextView.class) skips Buttons, CheckBoxes and
        // EditTexts even though they extend TextView; the depth-first search returns the first
        // match, or null if there is none.
        if (view.getClass() == type) {
            return type.cast(view);
        }
        // The instanceof check in the condition means a leaf view is never cast: the loop simply
        // does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ServerStub.Request sent(String action, String projectId) throws Exception {
        AtomicReference<ServerStub.Request> found = new AtomicReference<>();
        ServerStub server = TestSdk.server();
        // Every pass rescans all requests and the last match wins, so repeated events give the
        // latest request for that action and appId.
        TestSdk.idleUntil(() -> {
            for (ServerStub.Request r : server.requests()) {
                // A request counts only if its path is "/gdpr/" and both its action and appId
                // params match.
                if (r.path.equals("/gdpr/") && action.equals(r.params().get("action")) && projectId.equals(r.params().get("appId"))) {
                    found.set(r);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void showsForNewAndUpdatedAgreementsUnderGDPR() throws Exception {
        start("gdpr-decide");
        // A fresh user under the German locale gets INITIAL, and the legacy calls agree: the user
        // is under GDPR and the agreement should show.
        assertEquals(MRGSGDPRShowReason.INITIAL, reason());
        assertTrue(legacy("gdpr-decide", true));

        // Once the acceptance is recorded, the reason becomes NONE and the legacy answer turns
        // false.
        gdpr.setUserHasAcceptedAgreement(activity, false, true, "gdpr-decide");
        assertEquals(MRGSGDPRShowReason.NONE, reason());
        assertFalse(legacy("gdpr-decide", true));

        // A server agreementVersion of 2, above the accepted one, brings the agreement back with
        // reason VERSION_UPDATE.
        TestSdk.server().setConfig(new JSONObject().put("agreementVersion", 2));
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, reason());
        assertTrue(legacy("gdpr-decide", true));
    }

    @Test
    public void showsNothingOutsideGDPRUnlessNotOnlyEU() throws Exception {
        // Under the Japanese locale the user is outside GDPR, so nothing shows until onlyEU(false)
        // makes the agreement apply in every region.
        Locale.setDefault(Locale.JAPAN);
        start("gdpr-outside");
        assertEquals(MRGSGDPRShowReason.NONE, reason());
        assertFalse(legacy("gdpr-outside", false));

        gdpr.onlyEU(false);
        assertEquals(MRGSGDPRShowReason.INITIAL, reason());
    }

    @Test
    public void showAgreementStoresTheAcceptanceAndSendsTheEvents() throws Exception {
        start("gdpr-show");
        AtomicReference<Object> outcome = new AtomicReference<>();
        MRGSGDPRShowParams missing = new MRGSGDPRShowParams();
        missing.setInitialAgreementFile("missing.xml");
        // A missing agreement file makes showAgreement answer with an MRGSError; outcome stores
        // the error argument here.
        gdpr.showAgreement(activity, missing, (result, error) -> outcome.set(error));
        TestSdk.idleUntil(() -> outcome.get() != null);
        assertTrue(outcome.get() instanceof MRGSError);

        outcome.set(null);
        gdpr.showAgreement(activity, (result, error) -> outcome.set(result));
        // The open event goes out when the window shows, before any click.
        assertNotNull(sent("mrgsgdprOpen", "gdpr-show"));
        // The first plain Button in the window is the accept button.
        find(window(), Button.class).performClick();
        TestSdk.idleUntil(() -> outcome.get() != null);

        assertEquals(MRGSGDRPShowResult.Reason.ACCEPTED, ((MRGSGDRPShowResult) outcome.get()).getReason());
        // Acceptance is stored as version 1 with a positive time.
        assertEquals(1, gdpr.getAgreedVersion(activity));
        assertTrue(gdpr.getAgreementTime(activity) > 0);
        assertEquals(1, gdpr.getAcceptedAgreement(activity).getVersion());
        ServerStub.Request accept = sent("mrgsgdpr", "gdpr-show");
        // The accept event and the open event carry the same hash.
        assertEquals(accept.params().get("hash"), sent("mrgsgdprOpen", "gdpr-show").params().get("hash"));
        // The country matches the German default locale.
        assertEquals("DE", accept.params().get("country"));
    }

    @Test
    public void windowSettingsReachTheDialog() throws Exception {
        start("gdpr-window");
        AtomicReference<Boolean> advertising = new AtomicReference<>();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            public void userHasAcceptedGDPR(boolean withAdvertising) {
                advertising.set(withAdvertising);
            }

            public void errorShowingAgreement(MRGSError error) {
            }
        });
        // Red 10, green 20, blue 30 turn into the window root's ColorDrawable color.
        gdpr.setBackgroundColor(10, 20, 30);
        gdpr.setLocalizationLanguage("fr");
        gdpr.setUseWebViewForExternalLinks(true);
        gdpr.withAdvertising(true);
        gdpr.showDefaultAgreementAtActivity(activity, "gdpr-window");
        View root = window();

        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) root.getBackground()).getColor());
        // With French set, the first plain TextView, the title, is in French.
        assertEquals("Conditions d'utilisation et confidentialité", find(root, TextView.class).getText().toString());
        // The agreement text is the ScrollView's first child; clicking its first link opens
        // MRGSWebViewActivity because web view links were turned on.
        TextView body = (TextView) ((ViewGroup) find(root, ScrollView.class)).getChildAt(0);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        assertEquals(MRGSWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Ticking the box before accepting makes the delegate receive true and stores advertising
        // as accepted.
        find(root, CheckBox.class).setChecked(true);
        find(root, Button.class).performClick();
        TestSdk.idleUntil(() -> advertising.get() != null);
        assertTrue(advertising.get());
        assertTrue(gdpr.getAcceptedAgreement(activity).isAdvertisingAccepted());
        // Supported localizations come back in this exact order.
        assertEquals(Arrays.asList("en", "de", "fr", "ru"), gdpr.getSupportedLocalizations(activity));
    }

    @Test
    public void acceptanceFromTheGamesOwnUIAndLinksInTheWebView() throws Exception {
        start("gdpr-own");
        // With these flags no accepted agreement is stored, whereas onAgreementAccepted below
        // stores one and sends the mrgsgdpr event.
        gdpr.setUserHasAcceptedAgreement(activity, true, false, "gdpr-own");
        assertNull(gdpr.getAcceptedAgreement(activity));

        gdpr.onAgreementAccepted(activity, true);
        assertTrue(gdpr.getAcceptedAgreement(activity).isAdvertisingAccepted());
        assertNotNull(sent("mrgsgdpr", "gdpr-own"));

        // The page starts from the application context, so the intent is taken from the
        // application shadow; building the activity from it shows the url loaded into its WebView.
        gdpr.openLinkInWebView(TestSdk.context(), "Terms", "https://example.com/terms");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MRGSWebViewActivity page = Robolectric.buildActivity(MRGSWebViewActivity.class, intent).setup().get();
        assertEquals("https://example.com/terms", shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void ccpaThroughGDPRAndResetClearsAll() throws Exception {
        Locale.setDefault(Locale.US);
        start("gdpr-ccpa");
        // Under the US locale the CCPA button flag turns true some time after setup, so the test
        // waits for it.
        TestSdk.idleUntil(() -> gdpr.shouldShowCCPAButton(activity));
        assertTrue(gdpr.shouldShowCCPAButton(activity));
        gdpr.setUserChangedCCPAPreferences(activity, 1);
        assertEquals(1, gdpr.getCurrentCCPAUserPreference(activity));
        // Accepting gives resetModule an agreement to clear as well.
        gdpr.onAgreementAccepted(activity, false);

        // resetModule clears everything: CCPA preference back to 0, no button, no accepted
        // agreement, agreed version 0.
        gdpr.resetModule(activity);
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity));
        assertFalse(gdpr.shouldShowCCPAButton(activity));
        assertNull(gdpr.getAcceptedAgreement(activity));
        assertEquals(0, gdpr.getAgreedVersion(activity));
    }

    @Test
    public void coppaAgeCheckRunsBeforeTheAgreement() throws Exception {
        Locale.setDefault(Locale.US);
        start("gdpr-coppa");
        // onlyEU(false) lets the agreement apply under the US locale; the automatic COPPA flow
        // makes showAgreement ask for the age first.
        gdpr.onlyEU(false);
        gdpr.enableAutomaticCOPPAFlow("gdpr-coppa", "secret");
        AtomicReference<MRGSGDRPShowResult> outcome = new AtomicReference<>();
        gdpr.showAgreement(activity, (result, error) -> outcome.set(result));

        // The age check is an AlertDialog and appears before the agreement window.
        TestSdk.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ageCheck = (AlertDialog) ShadowDialog.getLatestDialog();
        // The age check also contacts the server under the project's coppa path.
        assertNotNull(TestSdk.server().await("/gdpr-coppa/coppa/", 1000));
        ((EditText) find(ageCheck.getWindow().getDecorView(), EditText.class)).setText("30");
        // Confirming an age of 30 passes the check, and the agreement window shows next.
        ageCheck.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        find(window(), Button.class).performClick();
        TestSdk.idleUntil(() -> outcome.get() != null);
        assertEquals(MRGSGDRPShowResult.Reason.ACCEPTED, outcome.get().getReason());
        AtomicReference<MRGSCOPPA.Result> kept = new AtomicReference<>();
        // The answered age is kept: showCoppaFlowIfNeed answers ADULT synchronously, since kept is
        // read without waiting.
        MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, (result, error) -> kept.set(result));
        assertEquals(MRGSCOPPA.Result.ADULT, kept.get());
    }

    @Test
    public void unsentEventsAreResentAtTheNextStart() throws Exception {
        TestSdk.reset();
        gdpr = MRGSGDPR.getInstance();
        // Only the GDPR module is set up, with no MRGService started, and then no request for this
        // appId arrives within 300 ms.
        gdpr.setup(TestSdk.context(), "gdpr-resend", "secret");
        gdpr.setUserHasAcceptedAgreement(TestSdk.context(), false, true, "gdpr-resend");
        assertNull(TestSdk.server().await("appId=gdpr-resend", 300));

        // Once MRGService starts and an activity is up, the held acceptance event is sent.
        MRGService.service(TestSdk.context(), TestSdk.params());
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull(sent("mrgsgdpr", "gdpr-resend"));
    }
}
