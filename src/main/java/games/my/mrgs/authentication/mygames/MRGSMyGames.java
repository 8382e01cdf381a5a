/*
 * Public entry point for MyGames login: getInstance lazily builds one MyGamesWrapper and hands
 * that same object to every caller.
 */
package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

/**
 * MyGames login. Configured with MRGSMyGamesAuthParams passed to MRGService.service; until then
 * every call answers that the service is not available.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    @NonNull
    public static MRGSMyGames getInstance() {
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                // The field is read again under the lock so that two threads which both saw null
                // build only one wrapper; because the field is volatile, the finished object is
                // visible to the read that takes no lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }

        return localInstance;
    }

    private static volatile MRGSMyGames instance;

    /**
     * Hides the MyGames brand on the login page. Call it before MRGService.service.
     */
    public abstract void setHideBrandOccurrences(boolean hide);
}
