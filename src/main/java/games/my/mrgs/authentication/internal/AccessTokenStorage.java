/*
 * Keeps one access token in an encrypted file under the MRGS auth directory, named per instance.
 * Saving writes the token as JSON, Base64-encodes it and encrypts it with the salt given at
 * creation. Reading reverses these steps, and if that yields nothing it retries the same bytes as
 * an older Parcel-based layout. Failures in either direction are only logged and end as a no-op or
 * a null token, never as an exception.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessTokenStorage {

    @NonNull
    public static AccessTokenStorage createMyGamesStorage(String salt) {
        return new AccessTokenStorage(salt, "mygames.dat");
    }

    @NonNull
    private final String encryptString;
    @NonNull
    private final String fileName;

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    private File getTokenFile() {
        File mrgs = new File(MRGSFileManager.getAuthPath());

        return new File(mrgs, fileName);
    }

    //region Encrypted storage
    public void save(@NonNull MRGSAccessToken token) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (String grantedScope : token.getGrantedScopes()) {
                jsonArray.put(grantedScope);
            }

            final JSONObject tokenObj = new JSONObject();
            tokenObj.put("social_id", token.getSocialId());
            tokenObj.put("access_token", token.getAccessToken());
            tokenObj.put("refresh_token", token.getTokenSecret());
            tokenObj.put("expired_time", token.getExpirationDate());
            tokenObj.put("granted_scopes", jsonArray);

            // Order matters: Base64 without line wraps first, then encryption with the salt bytes.
            // load() undoes these steps in reverse order.
            final byte[] encrypted = MRGS.encode(Base64.encode(tokenObj.toString().getBytes(), Base64.NO_WRAP), encryptString.getBytes());
            MRGSFileManager.writeFile(encrypted, getTokenFile());
        } catch (Exception ex) {
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + ex);
        }
    }

    @Nullable
    public MRGSAccessToken readToken(@NonNull String socialId) {
        // The JSON format is tried first. Only when it yields null is the file reread in the
        // Parcel layout, so files stored in that layout still load.
        MRGSAccessToken accessToken = load();
        if (accessToken == null) {//handle moving from legacy storing
            accessToken = load(socialId);
        }
        return accessToken;
    }

    @Nullable
    private MRGSAccessToken load() {
        final byte[] bytes = MRGSFileManager.readFile(getTokenFile());
        if (bytes == null) {
            return null;
        }

        final byte[] decrypted = MRGS.decode(bytes, encryptString.getBytes(), false);
        if (decrypted == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        // The JSON text is the Base64-decoded payload. An empty result is treated like a
        // decryption failure.
        final String json = new String(Base64.decode(decrypted, Base64.NO_WRAP));
        if (MRGSStringUtils.isEmpty(json)) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        try {
            final JSONObject tokenObj = new JSONObject(json);
            final ArrayList<String> grantedScopes = new ArrayList<>();
            final JSONArray jsonArray = tokenObj.optJSONArray("granted_scopes");
            // Scope entries that read as empty strings are dropped, so a missing entry never
            // becomes an empty scope.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (MRGSStringUtils.isNotEmpty(jsonArray.optString(i))) {
                        grantedScopes.add(jsonArray.optString(i));
                    }
                }
            }

            // A missing "access_token" makes getString throw. A missing "social_id" becomes "",
            // which build() rejects. Both cases end in the catch and return null. A missing
            // "refresh_token" is a token saved without a secret.
            return AuthToken.builder(tokenObj.optString("social_id"))
                    .withAccessToken(tokenObj.getString("access_token"))
                    .withTokenSecret(tokenObj.optString("refresh_token", null))
                    .withExpirationDate(tokenObj.optLong("expired_time"))
                    .withGrantedScopes(grantedScopes)
                    .build();
        } catch (Exception ex) {
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + ex);
            return null;
        }
    }
    //endregion


    //region Legacy storage
    @Nullable
    public MRGSAccessToken load(@NonNull String socialId) {
        final byte[] bytes = MRGSFileManager.readFile(getTokenFile());
        if (bytes == null) {
            return null;
        }
        // The legacy path decrypts the same file with the same salt but skips Base64 and JSON,
        // because the decrypted bytes are a marshalled Parcel.
        final byte[] token = MRGS.decode(bytes, encryptString.getBytes(), false);
        // need to check here as we do in the decrypt above
        if (token == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }
        try {
            final TokenData tokenData = MRGSParcelableUtil.unmarshall(token, TokenData.CREATOR);
            // The legacy layout holds no social id, so the caller's socialId is used instead.
            return AuthToken.builder(socialId)
                    .withAccessToken(tokenData.accessToken)
                    .withTokenSecret(tokenData.tokenSecret)
                    .withExpirationDate(tokenData.expirationDate)
                    .withGrantedScopes(tokenData.grantedScopes)
                    .build();
        } catch (Exception ex) {
            MRGSLog.error(ex);
            return null;
        }
    }
    //endregion


    public void clear() {
        // The result of delete() is ignored. When the file is missing there is nothing to clear.
        getTokenFile().delete();
    }


    /**
     * Read-only view of the legacy Parcel layout, used only when loading. Its writeToParcel writes
     * nothing.
     */
    private static final class TokenData implements Parcelable {
        private final String accessToken;
        private final String tokenSecret;
        private final long expirationDate;

        private final ArrayList<String> grantedScopes;


        private TokenData(Parcel source) {
            // Fields must be read in the stored order: access token, secret, expiration, an unused
            // int, then the scope list. Changing the order shifts every later read.
            accessToken = source.readString();
            tokenSecret = source.readString();
            expirationDate = source.readLong();
            source.readInt(); // int field that is read and discarded
            grantedScopes = source.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
            @Override
            public TokenData createFromParcel(Parcel source) {
                return new TokenData(source);
            }

            @Override
            public TokenData[] newArray(int size) {
                return new TokenData[size];
            }
        };
    }
}
