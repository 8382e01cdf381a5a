/*
 * Abstract user API whose only shown instance is an MRGSUsersImpl, made lazily by getInstance. The
 * id, login, cheat-report and data methods are all implemented there.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user.
 */
public abstract class MRGSUsers {
    private static volatile MRGSUsers instance;

    @NonNull
    public static MRGSUsers getInstance() {
        // Double-checked locking: the volatile field plus a second check under the lock mean that
        // concurrent first calls create just one instance.
        if (instance == null) {
            synchronized (MRGSUsers.class) {
                if (instance == null) {
                    instance = new MRGSUsersImpl();
                }
            }
        }
        return instance;
    }

    public abstract String getCurrentUserId();

    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void setUserId(String userId);

    public abstract MRGSUser getCurrentUser();

    public abstract void logoutCurrentUser();

    public abstract String generateUserIdentifier();

    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, String comment);

    public abstract void sendUserJsonData(String json);

    public abstract void setEmail(String email);
}
