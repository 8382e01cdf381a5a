/*
 * Fetches the MyGames profile for an access token from the MRGS auth endpoint and hands it to the
 * callback as an MRGSUser. The constructor fixes the URL. getUser then runs executeRequest on a
 * background thread, which POSTs that URL and returns either the body or an error, then takes the
 * nested user map and parses it with ParseUtils.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class UserRequest {

    private final String path;

    public UserRequest(@NonNull String mrgsId,
            @NonNull String accessToken,
            @NonNull String hostId,
            boolean isTestDevice) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final String devMode = isTestDevice ? "&dev_env=1" : "";
        final String host = "&host=" + hostId;
        // The token goes into the query string as given, e.g.
        // ...mygamesauth.php?mrgs_id=<id>&access_token=<token>, then &dev_env=1 on test devices
        // and &host=<hostId>.
        this.path = String.format("%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s%s",
                service.getHost().getMRGSHost(),
                mrgsId,
                accessToken,
                devMode,
                host);
    }

    public void getUser(MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            final MRGSPair<String, MRGSError> result = executeRequest();
            // An empty body means executeRequest produced an error instead, which the else branch
            // reports.
            if (!MRGSStringUtils.isEmpty(result.first)) {
                final MRGSMap response = MRGSJson.mapWithString(result.first);
                MRGSMap data = response != null ? response : new MRGSMap();
                data = data.get("user", new MRGSMap());
                // A reply without a non-empty user map, including a body that is not JSON at all,
                // is reported as an API error rather than passed on as an empty user.
                if (data == null || data.isEmpty()) {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));
                } else {
                    callback.onSuccess(ParseUtils.parseUser(data));
                }
            } else if (result.second != null) {
                callback.onError(result.second);
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        if (MRGSDevice.getInstance().getReachability() > 0) {
            try {
                final MRGSRestClient request = createRequest();
                request.Execute(MRGSRestClient.RequestMethod.POST);
                // Only HTTP 200 with a non-empty, error-free body yields the body; timeouts, other
                // status codes, thrown exceptions and a lack of connection each become an error.
                if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final String result = request.getResponse();
                    if (MRGSStringUtils.isEmpty(result)) {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                    final Optional<MRGSError> error = tryParseAsError(result);
                    return error.isPresent()
                            ? new MRGSPair<>(null, error.get())
                            : new MRGSPair<>(result, null);
                } else {
                    if (request.isTimeout()) {
                        return new MRGSPair<>(null, AuthErrors.timeoutError());
                    } else {
                        return new MRGSPair<>(null, new MRGSError(request.getResponseCode(), "HTTP Response error"));
                    }
                }
            } catch (Throwable throwable) {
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
            final String error = String.valueOf(response.get("error"));
            // Unlike the token request, an "error" field here is a plain API error, not a
            // not-logged-in error.
            return Optional.of(AuthErrors.apiError(error));
        }
        return Optional.empty();
    }
}
