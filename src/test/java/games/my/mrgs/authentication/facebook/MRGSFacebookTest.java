/*
 * Tests Facebook login and social calls against a fake FacebookGraph holding users, friendships,
 * the current player and game requests. setUp rebuilds the same graph each time: player 10 with
 * friends 11 and 12, where 12 does not play, and 13 a stranger. login restarts the SDK on the
 * Facebook cloud platform and logs in from a fresh activity; Box takes any of the callbacks, and
 * get waits for its result or error. Avatars point at the stub server, so loading them goes
 * through it.
 */
package games.my.mrgs.authentication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookGraph;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSFacebookTest {

    @Before
    public void setUp() throws Exception {
        // The graph is static, so it is reset before the users are added again.
        FacebookGraph.reset();
        user("10", "Ann", "Cloud", true);
        user("11", "Bob", "Friend", true);
        // The last argument marks whether a user plays; Cid does not.
        user("12", "Cid", "Newcomer", false);
        user("13", "Dee", "Stranger", true);
        FacebookGraph.befriend("10", "11");
        FacebookGraph.befriend("10", "12");
        FacebookGraph.player = "10";
    }

    @Test
    public void loginGivesCredentials() throws Exception {
        user("20", "Eve", "Loginova", true);
        FacebookGraph.player = "20";
        MRGSCredentials credentials = login();

        assertEquals("facebook", credentials.getSocialId());
        assertEquals("20", credentials.getUserId());
        assertEquals("Eve Loginova", credentials.getUser().getFullName());
        // The credentials reuse the Facebook SDK's current token.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), credentials.getAccessToken().getAccessToken());
        assertTrue(MRGSFacebook.getInstance().isLoggedIn());
        assertNotNull(TestSdk.server().await("Eve Loginova", 5000));
    }

    @Test
    public void aRefusedInitEndsInAnErrorAndALaterLoginStillTriesAgain() throws Exception {
        // With no player the init is refused and login ends in an API_ERROR carrying the
        // wait-timeout text.
        FacebookGraph.player = null;
        MRGSError error = login();
        assertEquals(MRGSAuthenticationError.API_ERROR.code, error.getErrorCode());
        assertEquals("Cannot receive response in 180 s.", error.getErrorText());

        // A second login on the same instance, without restarting the SDK, tries again and
        // succeeds.
        FacebookGraph.player = "10";
        Box box = new Box();
        MRGSFacebook.getInstance().login(Robolectric.buildActivity(Activity.class).setup().get(), box);
        assertEquals("10", box.<MRGSCredentials>get().getUserId());
    }

    @Test
    public void currentUserAvatarFriendsAndUsersById() throws Exception {
        login();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        Box user = new Box();
        facebook.getCurrentUser(user);
        assertEquals("Ann Cloud", user.<MRGSUser>get().getFullName());

        Box avatar = new Box();
        // Asked for 32 by 24, the avatar comes back 24 high.
        facebook.getUserAvatar(user.get(), 32, 24, avatar);
        assertEquals(24, avatar.<Bitmap>get().getHeight());

        Box friends = new Box();
        facebook.getFriends(friends);
        // Friends include 12 even though 12 does not play.
        assertEquals(Arrays.asList("11", "12"), ids(friends.get()));

        Box byId = new Box();
        // Of 12 and 13 only the friend 12 is returned; the stranger is left out.
        facebook.getUsersWithId(Arrays.asList("12", "13"), byId);
        assertEquals(Arrays.asList("12"), ids(byId.get()));

        Box stranger = new Box();
        // A single lookup by id does return the stranger.
        facebook.getUserWithId("13", stranger);
        assertEquals("Dee Stranger", stranger.<MRGSUser>get().getFullName());
    }

    @Test
    public void gameRequestsAreSentListedAndDeleted() throws Exception {
        // The id the player sees for Bob's request is the sent id with the recipient suffix, as
        // the listing below shows.
        String fromBob = FacebookGraph.send("11", Arrays.asList("10"), "Help me") + "_10";
        login();
        MRGSFacebook facebook = MRGSFacebook.getInstance();

        Box sent = new Box();
        // The only recipient is 12, the friend who does not play, and the message reaches that
        // user.
        facebook.sendGameRequest("Invite", "Join me", true, sent);
        // Box packs the request id and the recipients into one list, so index 1 holds the
        // recipients.
        assertEquals(Arrays.asList("12"), sent.<List<?>>get().get(1));
        assertEquals(Arrays.asList("Join me"), FacebookGraph.received("12"));

        Box listed = new Box();
        facebook.getGameRequests(listed);
        MRGSList requests = listed.get();
        assertEquals(1, requests.size());
        assertEquals(fromBob, ((MRGSMap) requests.get(0)).get("id"));
        assertEquals("Help me", ((MRGSMap) requests.get(0)).get("message"));

        Box deleted = new Box();
        facebook.deleteGameRequest(fromBob, deleted);
        assertEquals("deleted", deleted.get());
        Box again = new Box();
        // Deleting the same request twice fails the second time with API_ERROR, and nothing is
        // left for player 10.
        facebook.deleteGameRequest(fromBob, again);
        assertEquals(MRGSAuthenticationError.API_ERROR.code, again.<MRGSError>get().getErrorCode());
        assertTrue(FacebookGraph.received("10").isEmpty());
    }

    @Test
    public void aRequestNoFriendCanGetIsCanceled() throws Exception {
        // Player 13 has no friends, so the request has no one to go to and ends as USER_CANCELED.
        FacebookGraph.player = "13";
        login();
        Box sent = new Box();
        MRGSFacebook.getInstance().sendGameRequest("Invite", "Join me", false, sent);
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, sent.<MRGSError>get().getErrorCode());
    }

    @Test
    public void outsideTheCloudThereIsNoFacebookLogin() throws Exception {
        // On the plain Android platform getInstance throws instead of giving a Facebook login.
        start(MRGSPlatform.ANDROID);
        assertThrows(IllegalStateException.class, MRGSFacebook::getInstance);
    }

    private static void user(String id, String first, String last, boolean plays) throws Exception {
        // Avatar URLs point at the stub server's avatar page for the user's id.
        FacebookGraph.addUser(id, first, last, TestSdk.server().url() + "pub/mygamesavatar.php?user_id=" + id, plays);
    }

    private static void start(MRGSPlatform platform) throws Exception {
        // Resets the SDK first, so each start configures the platform and Facebook params anew.
        TestSdk.reset();
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", platform);
        params.setHost(TestSdk.server().url());
        MRGService.service(TestSdk.context(), params, MRGSFacebookAuthParams.init("fb-app"));
    }

    /** Starts the SDK in the cloud and logs in from a game's activity: the credentials or the error. */
    private static <T> T login() throws Exception {
        // Every login restarts the SDK on the Facebook cloud platform.
        start(MRGSPlatform.FACEBOOK_CLOUD);
        Box box = new Box();
        MRGSFacebook.getInstance().login(Robolectric.buildActivity(Activity.class).setup().get(), box);
        return box.get();
    }

    private static List<String> ids(List<MRGSUser> users) {
        return users.stream().map(MRGSUser::getUserId).collect(Collectors.toList());
    }

    /** Takes any of the area's callbacks; get() waits for the answer (or the error). */
    private static final class Box implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSSocial.FriendsCallback, MRGSSocial.GameRequestCallback, MRGSSocial.GameRequestResultCallback,
            MRGSSocial.GameRequestDeleteCallback {
        private final AtomicReference<Object> result = new AtomicReference<>();

        public void onSuccess(MRGSCredentials credentials) { result.set(credentials); }
        public void onSuccess(MRGSUser user) { result.set(user); }
        public void onSuccess(Bitmap avatar) { result.set(avatar); }
        public void onSuccess(List<MRGSUser> users) { result.set(users); }
        public void onSuccess(MRGSList requests) { result.set(requests); }
        /**
         * Request id and recipients are packed together so one result field holds both.
         */
        public void onSuccess(String requestId, List<String> recipients) { result.set(Arrays.asList(requestId, recipients)); }
        /**
         * A successful delete has no value, so the marker string stands for it.
         */
        public void onSuccess() { result.set("deleted"); }
        public void onError(MRGSError error) { result.set(error); }

        @SuppressWarnings("unchecked")
        <T> T get() throws InterruptedException {
            // Waits until any callback has stored a result, then casts it to whatever the caller
            // expects.
            TestSdk.idleUntil(() -> result.get() != null);
            return (T) result.get();
        }
    }
}
