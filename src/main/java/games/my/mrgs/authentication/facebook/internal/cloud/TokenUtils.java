/*
 * Converts a Facebook SDK AccessToken into the module's Token value.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;

import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;

public class TokenUtils {

  @NonNull
  public static Token from(@NonNull final AccessToken accessToken) {
    String token = accessToken.getToken();
    // The expiry Date is in milliseconds; integer division truncates it to whole seconds, so
    // 1700000000999 ms gives 1700000000.
    long expirationDate = accessToken.getExpires().getTime() / 1000;
    ArrayList<String> grantedScopes = new ArrayList<>(accessToken.getPermissions());
    return new Token(token, expirationDate, grantedScopes);
  }
}
