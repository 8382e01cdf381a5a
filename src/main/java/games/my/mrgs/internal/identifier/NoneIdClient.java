/*
 * Acts as an id client that never yields an id: getId returns null, hasId returns false, and
 * getInfo always returns one Info with a null id and ad tracking reported as limited.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

public final class NoneIdClient implements IdClient {

    private final Info NONE = new Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public Info getInfo(@NonNull Context appContext) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

}
