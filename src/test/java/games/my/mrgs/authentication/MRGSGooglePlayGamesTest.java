/*
 * Tests Google Play Games sign-in, achievements and leaderboards under Robolectric, against a fake
 * PlayGames whose static player, sign-in flag, achievement list and leaderboard list each test
 * fills before calling start. start boots the SDK with a client id, builds a fresh game activity
 * into the shared field and returns the singleton. Every asynchronous call goes through run, which
 * passes a Got subclass as the callback and idles until a value or an error lands in it. All
 * covers most callback interfaces; Boards and Scores exist because their onSuccess(List) would
 * have the same erasure as All's achievement-list method and could not sit beside it.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAchievements.MRGSAchievement;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSLeaderboard;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.stub.ServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSGooglePlayGamesTest {
    /**
     * Cached once so achievement and leaderboard failures can be compared by code alone.
     */
    private static final int API_ERROR = MRGSAuthenticationError.API_ERROR.code;
    /**
     * Reassigned by every start; login and the show calls launch their screens from it, so
     * assertions read the last activity built.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The singleton is cleared by reflection so getInstance builds a new instance from this
        // test's params rather than reusing one set up by an earlier test.
        TestSdk.setStatic(MRGSGooglePlayGames.class, "instance", null);
        // PlayGames is static fake state, so anything a previous test put here would otherwise
        // leak into this one.
        PlayGames.player = null;
        PlayGames.signedIn = false;
        PlayGames.achievements.clear();
        PlayGames.leaderboards.clear();
    }

    @Test
    public void loginGivesCredentialsFromThePlayerAndASession() throws Exception {
        // A real PNG on disk lets the avatar load through the player's file Uri and decode an
        // actual 24 by 24 bitmap, whose width is checked later.
        File png = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        PlayGames.player = new Player("p-login", "Ann Login", null, Uri.fromFile(png));
        MRGSGooglePlayGames gpg = start("client-login");
        assertFalse(gpg.isLoggedIn());
        // Before login the achievements call fails with NOT_LOGGED_IN instead of reaching the
        // fake.
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, run(r -> gpg.getAchievements().getList(false, r)).error.getErrorCode());

        // The expected access token joins the client id and the player id, so it shows both the
        // params and the fake player reached the login.
        MRGSCredentials credentials = (MRGSCredentials) run(r -> gpg.login(game, r)).value;
        assertEquals("google_play_games", credentials.getSocialId());
        assertEquals("p-login", credentials.getUserId());
        assertEquals("Ann Login", credentials.getUser().getFullName());
        assertEquals("4/client-login/p-login", credentials.getAccessToken().getAccessToken());
        assertTrue(gpg.isLoggedIn());
        MRGSUser user = (MRGSUser) run(gpg::getCurrentUser).value;
        assertEquals("p-login", user.getUserId());
        assertEquals(24, ((Bitmap) run(r -> gpg.getUserAvatar(user, r)).value).getWidth());
        // The login is also reported to the stub server; await waits up to 5000 ms for a request
        // mentioning the player id and checks it names the google_games network.
        assertTrue(TestSdk.server().await("p-login", 5000).body.contains("\"google_games\""));

        gpg.logout();
        assertTrue(gpg.isLoggedIn()); // Play Games keeps its own sign-in
    }

    @Test
    public void aSignedInPlayerIsLoggedInOnceAtStartAndAgainOnlyAfterLogout() throws Exception {
        PlayGames.player = new Player("p-auto", "Bob Auto", null, null);
        PlayGames.signedIn = true;
        // Requests from earlier tests stay on the shared server, so counting starts from the
        // current size.
        int from = TestSdk.server().requests().size();
        start("client-auto");
        // Idling the main looper lets the start-time check of the existing sign-in run and report
        // its login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, logins(from, "1"));

        TestSdk.setStatic(MRGSGooglePlayGames.class, "instance", null);
        // A second start with the player still signed in must not report again: the count stays at
        // 1.
        start("client-auto");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, logins(from, "2"));

        MRGSGooglePlayGames gpg = MRGSGooglePlayGames.getInstance();
        // After logout an explicit login reports a new session, raising the count to 2.
        gpg.logout();
        run(r -> gpg.login(game, r));
        assertEquals(2, logins(from, "3"));
    }

    @Test
    public void withoutAnAccountOrParamsThereIsNoLogin() throws Exception {
        MRGSGooglePlayGames gpg = start("client-none");
        // With no player and no sign-in, login answers NOT_LOGGED_IN.
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, run(r -> gpg.login(game, r)).error.getErrorCode());

        TestSdk.setStatic(MRGSGooglePlayGames.class, "instance", null);
        // Started without Play Games params, getInstance still gives an object, but one that does
        // nothing.
        TestSdk.start();
        MRGSGooglePlayGames fake = MRGSGooglePlayGames.getInstance();
        // The callback is passed directly instead of through run, because no answer is expected;
        // after a second of idling both fields must still be null.
        All result = new All();
        fake.login(game, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(result.value);
        assertNull(result.error);
        assertFalse(fake.isLoggedIn());
        assertNull(fake.getAchievements());
        assertNull(fake.getLeaderBoards());
    }

    @Test
    public void achievementsAreListedChangedAndShown() throws Exception {
        PlayGames.player = new Player("p-ach", "Cy", null, null);
        PlayGames.signedIn = true;
        // a-first is standard and hidden; a-steps is incremental and revealed, with ten steps in
        // all, as the later assertions show.
        PlayGames.achievements.add(new Achievement("a-first", "First", "Play once", Achievement.TYPE_STANDARD, Achievement.STATE_HIDDEN, 0, 0));
        PlayGames.achievements.add(new Achievement("a-steps", "Steps", "Walk ten", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 0, 10));
        MRGSAchievements ach = start("client-ach").getAchievements();

        // reveal answers with the achievement id.
        assertEquals("a-first", run(r -> ach.reveal("a-first", r)).value);
        assertEquals(Achievement.STATE_REVEALED, list(ach).get(0).getState());
        run(r -> ach.unlock("a-first", r));
        // Incrementing by 3 then setting steps to 2 leaves 3 of 10 steps, a completion of 0.3, so
        // setSteps never lowers progress.
        run(r -> ach.increment("a-steps", 3, r));
        run(r -> ach.setSteps("a-steps", 2, r));
        assertEquals(0.3, list(ach).get(1).getCompletionPercent(), 1e-9);
        // Setting 8 then adding 5 would make 13, but current steps stop at 10 and the achievement
        // unlocks.
        run(r -> ach.setSteps("a-steps", 8, r));
        run(r -> ach.increment("a-steps", 5, r));
        List<MRGSAchievement> list = list(ach);
        assertEquals(Achievement.STATE_UNLOCKED, list.get(0).getState());
        assertEquals(1.0, list.get(0).getCompletionPercent(), 0);
        assertTrue(list.get(1).isIncremental());
        assertEquals(10, list.get(1).getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, list.get(1).getState());
        assertEquals(API_ERROR, run(r -> ach.setSteps("a-first", 1, r)).error.getErrorCode()); // not incremental

        // showAll answers through the no-argument onSuccess, which All records as true.
        assertEquals(true, run(ach::showAll).value);
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(9003, screen.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void leaderboardsRankScoresAndShow() throws Exception {
        PlayGames.player = new Player("p-lb", "Di", null, null);
        PlayGames.signedIn = true;
        Leaderboard high = new Leaderboard("lb-high", "Points", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        // Four other players' scores on a board where larger is better.
        high.scores.putAll(java.util.Map.of("p-b", 500L, "p-c", 400L, "p-e", 300L, "p-d", 100L));
        PlayGames.leaderboards.add(high);
        PlayGames.leaderboards.add(new Leaderboard("lb-time", "Fastest", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER));
        MRGSLeaderBoards boards = start("client-lb").getLeaderBoards();

        // Boards is needed here because a leaderboard-list callback cannot share All's erased
        // onSuccess(List).
        List<MRGSLeaderboard> list = (List<MRGSLeaderboard>) run(new Boards(), r -> boards.getList(true, r)).value;
        // isAscending follows the score order: larger-is-better gives false, smaller-is-better
        // true.
        assertFalse(list.get(0).isAscending());
        assertTrue(list.get(1).isAscending());

        // submitScore answers with the submitted score as a long.
        assertEquals(350L, run(r -> boards.submitScore("lb-high", 350, r)).value);
        // Submitting 200 afterwards, this time by leaderboard object, does not replace 350: the
        // player's raw score below is still 350.
        run(r -> boards.submitScore(list.get(0), 200, r));
        MRGSScore mine = (MRGSScore) run(r -> boards.getCurrentPlayerScore("lb-high", MRGSLeaderBoards.TIME_SPAN_ALL_TIME, MRGSLeaderBoards.COLLECTION_PUBLIC, r)).value;
        // Ranked 500, 400, 350, the player is third.
        assertEquals(3, mine.getRank());
        assertEquals(350, mine.getRawScore());
        assertEquals("p-lb", mine.getPlayer().getUserId());
        assertEquals("[500, 400]", scores(run(new Scores(), r -> boards.getTopScores("lb-high", 2, 0, 2, false, r))));
        // Centred on the player, three entries give the one above, the player's 350 and the one
        // below.
        assertEquals("[400, 350, 300]", scores(run(new Scores(), r -> boards.getPlayerCenteredScores("lb-high", 2, 0, 3, false, r))));
        // The next page after those three entries holds only the last score, 100.
        assertEquals("[100]", scores(run(new Scores(), r -> boards.getMoreScores("lb-high", 3, MRGSLeaderBoards.PAGE_DIRECTION_NEXT, r))));
        assertEquals(API_ERROR, run(r -> boards.getCurrentPlayerScore("lb-time", 2, 0, r)).error.getErrorCode()); // no score yet

        run(r -> boards.show("lb-high", r));
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(2, screen.requestCode);
        // show passes the leaderboard id to the started screen as an intent extra.
        assertEquals("lb-high", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        run(boards::showAll);
        assertEquals(2, shadowOf(game).getNextStartedActivityForResult().requestCode);
        All unknown = run(r -> boards.show("lb-none", r));
        // An unknown board fails through onError(String, MRGSError), so errorId carries the
        // requested id.
        assertEquals("lb-none", unknown.errorId);
        assertEquals(API_ERROR, unknown.error.getErrorCode());
    }

    private MRGSGooglePlayGames start(String clientId) throws Exception {
        TestSdk.start(MRGSGooglePlayGamesParams.init(clientId));
        // A fresh activity per start keeps earlier tests' started intents out of this test's
        // shadow queue.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        return MRGSGooglePlayGames.getInstance();
    }

    /** The "google_games" login events the server got since request number from (the marker flushes the queue). */
    private static long logins(int from, String marker) throws Exception {
        // The marker is a login whose request is awaited, so the count is taken once it has
        // reached the server.
        MRGSSocial.onLogin("marker-" + marker);
        TestSdk.server().await("marker-" + marker, 5000);
        List<ServerStub.Request> requests = TestSdk.server().requests();
        // Only requests after index from count, and only social logins naming the google_games
        // network.
        return requests.subList(from, requests.size()).stream()
                .filter(r -> r.query.contains("socialLogin") && r.body.contains("\"google_games\"")).count();
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSAchievement> list(MRGSAchievements a) throws Exception {
        return (List<MRGSAchievement>) run(r -> a.getList(true, r)).value;
    }

    @SuppressWarnings("unchecked")
    private static String scores(Got result) {
        return ((List<MRGSScore>) result.value).stream().map(MRGSScore::getDisplayScore).toList().toString();
    }

    private static All run(Consumer<All> call) throws Exception {
        return run(new All(), call);
    }

    /**
     * The call is made first, then the SDK is idled until either field is set; the result object
     * is returned so callers read value, error or errorId.
     */
    private static <T extends Got> T run(T result, Consumer<T> call) throws Exception {
        call.accept(result);
        TestSdk.idleUntil(() -> result.value != null || result.error != null);
        return result;
    }

    /**
     * Fields are volatile so values written by a callback are seen by the test thread polling
     * them.
     */
    private static class Got {
        volatile Object value;
        volatile MRGSError error;
        volatile String errorId;

        public void onError(MRGSError e) { error = e; }
        public void onError(String id, MRGSError e) { errorId = id; error = e; }
    }

    private static class All extends Got implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSAchievements.MRGSAchievementCallback, MRGSAchievements.MRGSAchievementListCallback,
            MRGSAchievements.MRGSShowAchievementsCallback, MRGSLeaderBoards.MRGSShowLeaderboardCallback,
            MRGSLeaderBoards.MRGSSubmitScoreCallback, MRGSLeaderBoards.MRGSGetScoreCallback {
        public void onSuccess(MRGSCredentials v) { value = v; }
        public void onSuccess(MRGSUser v) { value = v; }
        public void onSuccess(Bitmap v) { value = v; }
        public void onSuccess(String v) { value = v; }
        public void onSuccess(List<MRGSAchievement> v) { value = v; }
        /**
         * The no-argument success stores true so it differs from the null that means no answer
         * yet.
         */
        public void onSuccess() { value = true; }
        /**
         * The id sent with a submitted score is dropped; only the score is kept.
         */
        public void onSuccess(String id, long v) { value = v; }
        public void onSuccess(MRGSScore v) { value = v; }
    }

    private static class Boards extends Got implements MRGSLeaderBoards.MRGSLeaderboardListCallback {
        public void onSuccess(List<MRGSLeaderboard> v) { value = v; }
    }

    private static class Scores extends Got implements MRGSLeaderBoards.MRGSGetScoreListCallback {
        public void onSuccess(List<MRGSScore> v) { value = v; }
    }
}
