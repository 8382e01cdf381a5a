/*
 * Keeps the logged-in user's record (userId, loginTime, registerTime) in memory and in an encoded
 * file, and queues user-related requests to the server. setUserId checks the id, passes it to mob
 * tracking and the service, and then saves the record. If the same user logs in again it only
 * updates loginTime; otherwise it builds a fresh entry. Only when the file write succeeds does it
 * queue a userLogin request and send any email held back by setEmail. Reads of the current user
 * load the file lazily under the instance lock, and logoutCurrentUser clears memory and deletes
 * the file.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSUsersImpl extends MRGSUsers {

    /**
     * Empty means nothing is loaded yet or the user logged out; getCurrentUserInfoOptional then
     * tries the file again, so a missing file is reread on every call.
     */
    private Optional<MRGSMap> currentUserInfo = Optional.empty();
    /**
     * Email given by setEmail while no user was known; setUserId sends it after a successful save
     * and then clears it.
     */
    private String currentEmail = null;

    @Override
    public String getCurrentUserId() {
        // Gives null rather than an empty Optional when no user exists in memory or on disk.
        return getCurrentUserIdOptional().orElseGet(() -> {
            MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
            return null;
        });
    }

    @Override
    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        return getCurrentUserInfoOptional().map(map -> (String)map.get("userId"));
    }

    @Override
    public void setUserId(String userId) {
        synchronized (this) {
            // Runs under the same instance lock as setEmail, so a pending email is either picked
            // up here or sent directly by setEmail afterwards.
            if (setUserIdInternal(userId)) {
                // отправим данные на сервер
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
                sendEmail(currentEmail);
                // Cleared so that a later login does not send the same email again.
                currentEmail = null;
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    /**
     * Returns false for an empty id or a failed write; the tracking dispatch and the customer id
     * are set before the save, whatever its outcome.
     */
    boolean setUserIdInternal(String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        MRGSMobTrackingDispatcher.dispatchUserId(userId);
        ((MRGServiceImpl)MRGService.getInstance()).setCustomerUserId(userId);

        // The "" fallback never equals a non-empty userId, so when no user is stored a new entry
        // is always created.
        String oldUserId = getCurrentUserIdOptional().orElse("");
        // For example, if user "a" logs in again, registerTime is kept and loginTime is refreshed;
        // if "b" logs in, the whole record is replaced with new times.
        if (oldUserId.equals(userId)) {
            currentUserInfo.ifPresent(map -> map.setObject("loginTime", MRGS.timeUnix()));
        } else {
            currentUserInfo = Optional.of(createUserEntry(userId));
        }

        // сохраняем данные о пользователе в pastboard
        return saveUsersInfo(currentUserInfo);
    }

    @NonNull
    private MRGSMap createUserEntry(String userId) {
        MRGSLog.function();
        MRGSMap userMap = new MRGSMap();
        userMap.addObject("userId", userId);
        userMap.addObject("loginTime", MRGS.timeUnix());
        userMap.addObject("registerTime", MRGS.timeUnix());
        return userMap;
    }

    /**
     * Returns false when the map is absent, when the write fails, or when archiving or encoding
     * throws.
     */
    synchronized boolean saveUsersInfo(Optional<MRGSMap> usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        try {
            MRGSArchive archive = MRGSArchive.archiveWithObject(usersInfo.get());
            // The archive bytes are encoded with a key from MRGSDefine; loadUserInfo decodes with
            // the same key, so both must change together.
            byte[] dataForWrite = MRGS.encode(archive.encodeObject(), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            return MRGSFileManager.writeFile(dataForWrite, getUserInfoPath());
        } catch (Exception e) {
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Builds a request whose GET part holds action=userLogin and whose POST part holds the user
     * map under "user", queues it, then starts loading server data.
     */
    private void sendUserInfo(MRGSMap userInfo){
        MRGSLog.function();

        MRGSMap params = new MRGSMap();
        MRGSMap actionMap = new MRGSMap("action", "userLogin");
        params.addObject("GET", actionMap);
        MRGSMap usersArray = new MRGSMap();
        usersArray.addObject("user", userInfo);
        params.addObject("POST", usersArray);
        MRGSTransferManager.addToSendingBuffer(params);
        MRGSServerData.getInstance().loadData();
    }

    @Override
    public MRGSUser getCurrentUser() {
        MRGSMap userMap = getCurrentUserInfoOptional().orElse(null);
        if (userMap == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MRGSUserImpl.from(userMap);
    }

    @NonNull
    private Optional<MRGSMap> getCurrentUserInfoOptional() {
        // The unlocked check keeps the common path lock-free; the second check inside the lock
        // stops two threads from both loading the file.
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    @NonNull
    Optional<MRGSMap> loadUserInfo() {
        try {
            byte[] dataFromFile = MRGSFileManager.readFile(getUserInfoPath());

            if (dataFromFile == null) {
                return Optional.empty();
            }

            byte[] dataDecoded = MRGS.decode(dataFromFile, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            if (dataDecoded == null) {
                return Optional.empty();
            }

            MRGSArchive archive = MRGSArchive.archiveWithData(dataDecoded);
            return Optional.ofNullable((MRGSMap) archive.decodeObject());
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        synchronized (this) {
            // Both steps run under the lock that guards reloading, so a concurrent reader cannot
            // reload the file between clearing memory and deleting it.
            currentUserInfo = Optional.empty();
            resetUserInfo();
        }
    }

    private boolean resetUserInfo() {
        File file = new File(getUserInfoPath());
        return file.delete();
    }

    @Override
    public String generateUserIdentifier() {
        // Hashes a random UUID, so each call gives a new identifier that is neither stored nor
        // tied to the current user.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        this.markUserAsCheater(want, have, null);
    }

    @Override
    public void markUserAsCheater(final int want, final int have,final String comment) {
        MRGSMap params = new MRGSMap();

        MRGSMap paramsParams = new MRGSMap();
        paramsParams.addObject("want", want);
        paramsParams.addObject("have", have);
        // A null comment is left out of the request; want and have are always sent under POST
        // "params".
        if (comment != null) {
            paramsParams.addObject("comment", comment);
        }

        params.put("GET", new MRGSMap("action", "userCheater"));
        params.put("POST", new MRGSMap("params", paramsParams));

        MRGSTransferManager.addToSendingBuffer(params);
    }

    @Override
    public void sendUserJsonData(String json) {
        // Null or empty JSON is dropped without sending anything.
        if (MRGSStringUtils.isEmpty(json)) {
            return;
        }

        MRGSMap params = new MRGSMap();
        MRGSMap paramsParams = new MRGSMap();

        // With no current user, the data is still queued with an empty userId.
        paramsParams.addObject("userId", getCurrentUserIdOptional().orElse(""));
        paramsParams.addObject("jsonDada", json);

        params.put("GET", new MRGSMap("action", "userJsonData"));
        params.put("POST", paramsParams);
        MRGSTransferManager.addToSendingBuffer(params);
    }


    @Override
    public synchronized void setEmail(String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }

        // getCurrentUserId may load the user from the file. Only the last email set before login
        // is kept. The lock is setUserId's, so a login either sends this email or comes after it.
        if (MRGSStringUtils.isNotEmpty(getCurrentUserId())) {
            sendEmail(email);
        } else {
            MRGSLog.vp("User email saved to send after login");
            currentEmail = email;
        }
    }

    /**
     * Fixed file under the pasteboard directory, shared by save, load and logout.
     */
    String getUserInfoPath() {
        return MRGSFileManager.getPastboardPath() + "mrgsuser.properties";
    }

    /**
     * The device id arrives in a callback, and the userId is read only when that callback runs, so
     * it reflects the user at that moment.
     */
    private void sendEmail(String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        MRGSLog.vp("Sending user email");

        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            try {
                JSONObject entry = new JSONObject();
                entry.put("email", email);
                entry.put("userId", getCurrentUserId());
                entry.put("deviceId", deviceId);
                // The endpoint comes from the service host and the application id; the request is
                // queued through TransferManager, not MRGSTransferManager.
                String uri = ((MRGServiceImpl)MRGService.getInstance()).getHost().makeEndpoint(MRGSApplication.getInstance().getAppId(), "email/add/");
                HttpRequest req = new HttpRequest.Builder()
                        .url(uri)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, entry.toString()))
                        .build();
                TransferManager.addRequestToBuffer(req);
            } catch (JSONException e) {
                MRGSLog.d("MRGSUsers can't send email: " + e.getMessage());
            }
        });
    }
}
