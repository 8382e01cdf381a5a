/*
 * Declares social queries and game-request actions, each answering through its own callback
 * interface. A single user comes back through MRGSAuthentication.UserCallback and several users
 * through FriendsCallback. Game requests are sent, listed and deleted by id.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * The social side of a network: other users, friends and game requests. Not to be confused with
 * games.my.mrgs.MRGSSocial, which reports logins to MRGS.
 */
public interface MRGSSocial {

    void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback);

    void getUsersWithId(@NonNull List<String> userIds, @NonNull FriendsCallback callback);

    void getFriends(@NonNull FriendsCallback callback);

    /**
     * @param onlyNonApp true to offer only friends who don't play the game yet
     */
    void sendGameRequest(String title, String message, boolean onlyNonApp, @NonNull GameRequestResultCallback callback);

    /**
     * Same as the shorter overload, but also takes explicit recipient ids.
     */
    void sendGameRequest(String title, String message, boolean onlyNonApp, List<String> recipientIds, @NonNull GameRequestResultCallback callback);

    void getGameRequests(@NonNull GameRequestCallback callback);

    void deleteGameRequest(@NonNull String requestId, @NonNull GameRequestDeleteCallback callback);

    /**
     * Shared by getUsersWithId and getFriends, so both give a list of MRGSUser.
     */
    interface FriendsCallback {
        void onSuccess(@NonNull List<MRGSUser> users);

        void onError(@NonNull MRGSError error);
    }

    interface GameRequestResultCallback {
        /**
         * @param requestId  id of the sent request
         * @param recipients ids of the users it was sent to
         */
        void onSuccess(@NonNull String requestId, @NonNull List<String> recipients);

        void onError(@NonNull MRGSError error);
    }

    interface GameRequestCallback {
        /**
         * Requests come back as an MRGSList rather than as typed objects.
         */
        void onSuccess(@NonNull MRGSList gameRequests);

        void onError(@NonNull MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }
}
