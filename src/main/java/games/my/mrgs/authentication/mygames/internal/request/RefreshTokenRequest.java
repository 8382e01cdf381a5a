/*
 * Exchanges a grant with the MRGS MyGames auth endpoint for an access token and, when the reply
 * includes one, the user profile. The constructor fixes the full request URL once. getToken then
 * runs executeRequest on a background thread, which POSTs that URL and returns a pair holding
 * either the response body or an error. A usable body becomes Credentials carrying an AuthToken,
 * plus an MRGSUser parsed by ParseUtils, before the callback hears of success; each failure path
 * ends in callback.onError.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class RefreshTokenRequest {

    /**
     * Full endpoint URL including the whole query string; built in the constructor and reused by
     * each createRequest call.
     */
    private final String path;

    public RefreshTokenRequest(@NonNull String mrgsId,
            @NonNull String refreshToken,
            @NonNull String hostId,
            boolean isTestDevice) {
        // Plain refresh: the query carries refresh_token=<token>.
        this(mrgsId, "refresh_token", refreshToken, hostId, isTestDevice);
    }

    /**
     * The same exchange for another grant: "code" trades the login page's one-time code for the
     * first token.
     */
    public RefreshTokenRequest(@NonNull String mrgsId,
            @NonNull String grant,
            @NonNull String value,
            @NonNull String hostId,
            boolean isTestDevice) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final String devMode = isTestDevice ? "&dev_env=1" : "";
        final String host = "&host=" + hostId;
        // Grant and value become one query pair, so for grant "code" the URL reads
        // ...mygamesauth.php?mrgs_id=<id>&code=<value>, then &dev_env=1 on test devices and always
        // &host=<hostId>.
        this.path = String.format("%spub/mygamesauth.php?mrgs_id=%s&%s=%s%s%s",
                service.getHost().getMRGSHost(),
                mrgsId,
                grant,
                value,
                devMode,
                host);
    }

    public void getToken(MRGSLoginCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            final MRGSPair<String, MRGSError> result = executeRequest();
            // executeRequest returns either a non-empty body with a null error or a null body with
            // an error, so only one of the two blocks below runs and the callback is called once.
            if (!MRGSStringUtils.isEmpty(result.first)) {
                final MRGSMap response = MRGSJson.mapWithString(result.first);
                final MRGSMap data = response != null ? response : new MRGSMap();
                final String accessToken = data.get("access_token", "");
                final String refreshToken = data.get("refresh_token", "");
                // All three fields must be present: a missing expires_in defaults to 0 and fails
                // the check below, just as an empty token does.
                final Integer expiresIn = data.get("expires_in", 0);
                if (MRGSStringUtils.isNotEmpty(accessToken)
                        && MRGSStringUtils.isNotEmpty(refreshToken)
                        && expiresIn > 0) {
                    // The refresh token is kept as the token secret, and the expiry is absolute:
                    // with expires_in 3600 it is MRGS.timeUnix() + 3600.
                    final AuthToken authToken = AuthToken.builder("mygames")
                            .withAccessToken(accessToken)
                            .withTokenSecret(refreshToken)
                            .withExpirationDate(MRGS.timeUnix() + expiresIn)
                            .build();
                    final Credentials credentials = new Credentials("mygames");
                    credentials.setAccessToken(authToken);
                    // Attaches a user only if the response has a non-empty user map; otherwise the
                    // credentials go out with the token alone.
                    updateUser(credentials, data);
                    callback.onSuccess(credentials);
                } else {
                    callback.onError(AuthErrors.apiError("Can not obtain token"));
                }
            }
            if (result.second != null) {
                callback.onError(result.second);
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        // Reachability above zero counts as online; otherwise no request is sent and a no-internet
        // error is returned.
        if (MRGSDevice.getInstance().getReachability() > 0) {
            try {
                final MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);
                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final String result = request.getResponse();
                    if (MRGSStringUtils.isEmpty(result)) {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                    // An HTTP 200 body can still carry an "error" field, which is reported as a
                    // not-logged-in error instead of a payload.
                    final Optional<MRGSError> error = tryParseAsError(result);
                    return error.isPresent()
                            ? new MRGSPair<>(null, error.get())
                            : new MRGSPair<>(result, null);
                } else {
                    // Non-200 replies split into a timeout error and a generic error carrying the
                    // HTTP status code.
                    if (request.isTimeout()) {
                        return new MRGSPair<>(null, AuthErrors.timeoutError());
                    } else {
                        return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
                    }
                }
            } catch (Throwable throwable) {
                // Any throwable from building, sending or reading the request becomes an API error
                // with its message, so the background task does not throw.
                return new MRGSPair<>(null, AuthErrors.apiError(throwable.getMessage()));
            }
        }
        return new MRGSPair<>(null, AuthErrors.noInternetConnection());
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient request = new MRGSRestClient(path);
        // Connection and socket timeouts are both 30000 ms.
        request.setConnectionTimeout(30000);
        request.setSocketTimeout(30000);
        return request;
    }

    private Optional<MRGSError> tryParseAsError(String data) {
        final MRGSMap response = MRGSJson.mapWithString(data);
        if (response != null && response.containsKey("error")) {
            // The server refused the token: the session is over.
            return Optional.of(new MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code, String.valueOf(response.get("error"))));
        }
        return Optional.empty();
    }

    private void updateUser(@NonNull Credentials credentials, @NonNull MRGSMap response) {
        final MRGSMap data = response.get("user", new MRGSMap());
        if (data != null && !data.isEmpty()) {
            final MRGSUser user = ParseUtils.parseUser(data);
            credentials.setUser(user);
        }
    }
}
