/*
 * Robolectric tests of MRGSUsers against the stub server, each run after a fresh TestSdk.start.
 * They check that a login survives a restart until logout, and that a stored user file counts only
 * when written with the key from MRGSDefine. They check that cheater reports and user JSON data
 * reach the server with their fields. They also check that an email set while logged out is held
 * back until a user id is set.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.stub.ServerStub;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSUsersTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
    }

    @Test
    public void loginIsKeptAcrossARestartUntilLogout() throws Exception {
        MRGSUsers.getInstance().setUserId("player-kept");
        assertEquals("player-kept", MRGSUsers.getInstance().getCurrentUserId());
        ServerStub.Request login = TestSdk.server().await("action=userLogin", 5000);
        assertNotNull(login);

        // A second start must restore the user from what was stored, and a start after logout must
        // find no user.
        TestSdk.start();
        assertEquals("player-kept", MRGSUsers.getInstance().getCurrentUser().getUserId());

        MRGSUsers.getInstance().logoutCurrentUser();
        TestSdk.start();
        assertNull(MRGSUsers.getInstance().getCurrentUserId());
    }

    @Test
    public void aUserFileWithAnotherKeyIsNoUser() throws Exception {
        byte[] data = MRGS.encode("{\"userId\":\"x\"}".getBytes(), "other key".getBytes());
        // Overwrites the stored user file in the pastboard directory. A file encoded with any
        // other key must read as no user.
        MRGSFileManager.writeFile(data, MRGSFileManager.getPastboardPath() + "mrgsuser.properties");
        assertNull(MRGSUsers.getInstance().getCurrentUserId());

        data = MRGS.encode("{\"userId\":\"x\"}".getBytes(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(data, MRGSFileManager.getPastboardPath() + "mrgsuser.properties");
        assertEquals("x", MRGSUsers.getInstance().getCurrentUserId());
    }

    @Test
    public void cheaterReachesTheServer() throws Exception {
        MRGSUsers.getInstance().markUserAsCheater(5, 3, "speed-hack");
        // The second call has no comment argument. Its request is picked out by want 9 and must
        // not carry a comment key.
        MRGSUsers.getInstance().markUserAsCheater(9, 2);

        JSONObject params = new JSONObject(TestSdk.server().await("speed-hack", 5000).body).getJSONObject("params");
        assertEquals(5, params.getInt("want"));
        assertEquals(3, params.getInt("have"));
        JSONObject noComment = new JSONObject(TestSdk.server().await("\"want\":9", 5000).body).getJSONObject("params");
        assertEquals(false, noComment.has("comment"));
    }

    @Test
    public void jsonDataReachesTheServerWithTheUser() throws Exception {
        MRGSUsers.getInstance().setUserId("player-json");
        MRGSUsers.getInstance().sendUserJsonData("{\"level\":12}");

        // The user JSON travels as an escaped string inside the body, hence the escaped quote in
        // the search text. It must come back unchanged under jsonDada.
        ServerStub.Request request = TestSdk.server().await("level\\\":12", 5000);
        assertEquals("userJsonData", request.params().get("action"));
        JSONObject body = new JSONObject(request.body);
        assertEquals("player-json", body.getString("userId"));
        assertEquals("{\"level\":12}", body.getString("jsonDada"));
    }

    @Test
    public void emailWaitsForTheLogin() throws Exception {
        MRGSUsers.getInstance().logoutCurrentUser();
        MRGSUsers.getInstance().setEmail("held@example.org");
        // A short wait that finds no match shows the email was not sent while no user was logged
        // in.
        assertNull(TestSdk.server().await("held@example.org", 200));

        MRGSUsers.getInstance().setUserId("player-mail");
        // Polls with short waits until the held email is sent after login. That request must go to
        // the email path and carry the new user id and this device's id.
        TestSdk.idleUntil(() -> {
            try {
                return TestSdk.server().await("held@example.org", 10) != null;
            } catch (Exception e) {
                return false;
            }
        });
        ServerStub.Request request = TestSdk.server().await("held@example.org", 10);
        assertEquals("/test-app/email/add/", request.path);
        JSONObject body = new JSONObject(request.body);
        assertEquals("player-mail", body.getString("userId"));
        assertEquals(TestSdk.deviceId(), body.getString("deviceId"));
    }
}
