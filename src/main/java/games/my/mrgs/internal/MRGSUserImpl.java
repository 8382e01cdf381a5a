/*
 * An immutable user snapshot built from a server map by from, and read through getUserId and
 * toString.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

final class MRGSUserImpl implements MRGSUser {
    private final String userId;
    private final int loginTime;
    private final int registerTime;

    private MRGSUserImpl(String userId, int loginTime, int registerTime) {
        this.userId = userId;
        this.loginTime = loginTime;
        this.registerTime = registerTime;
    }

    @NonNull
    static MRGSUser from(@NonNull MRGSMap map) {
        // loginTime and registerTime are read as ints with 0 as the default, and userId with null
        // as the default.
        return new MRGSUserImpl(map.get("userId", null), map.get("loginTime", 0), map.get("registerTime", 0));
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{userId='" + userId + "', loginTime=" + loginTime + ", registerTime=" + registerTime + '}';
    }
}
