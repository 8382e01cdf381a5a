// Stand-in for Facebook's Graph API, the service behind GraphRequest: the users, friendships and
// game requests a run sets up, the tokens the cloud issued (CloudGameLoginHandler.init signs in
// `player`), and each Graph answer computed from them.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class FacebookGraph {
    /** The user the cloud signs in; with none the cloud refuses CloudGameLoginHandler.init. */
    public static volatile String player;

    private record User(String id, String firstName, String lastName, String picture, boolean plays) {
        JSONObject json(boolean withInstalled) throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("name", firstName + " " + lastName)
                    .put("first_name", firstName).put("last_name", lastName)
                    .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            return withInstalled ? json.put("installed", plays) : json;
        }
    }

    private record Request(String id, User from, User to, String message) {
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("message", message)
                    .put("from", new JSONObject().put("id", from.id).put("name", from.firstName + " " + from.lastName))
                    .put("to", new JSONObject().put("id", to.id).put("name", to.firstName + " " + to.lastName));
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Set<String>> friends = new HashMap<>();
    private static final Map<String, Request> requests = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static int lastRequestId = 1000;

    private FacebookGraph() {
    }

    public static synchronized void reset() {
        player = null;
        users.clear();
        friends.clear();
        requests.clear();
        tokens.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** plays: the user has the game (the friends edge's "installed"). */
    public static synchronized void addUser(String id, String firstName, String lastName, String pictureUrl, boolean plays) {
        users.put(id, new User(id, firstName, lastName, pictureUrl, plays));
    }

    public static synchronized void befriend(String a, String b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    /** Friends of userId who have the game (plays) or not. */
    public static synchronized List<String> friends(String userId, boolean plays) {
        List<String> result = new ArrayList<>();
        for (String id : friends.getOrDefault(userId, Set.of())) {
            if (users.get(id).plays == plays) {
                result.add(id);
            }
        }
        return result;
    }

    /** Sends a game request to each recipient; returns the request id (each recipient sees id_recipient). */
    public static synchronized String send(String from, List<String> to, String message) {
        String id = String.valueOf(++lastRequestId);
        for (String recipient : to) {
            requests.put(id + "_" + recipient, new Request(id + "_" + recipient, users.get(from), users.get(recipient), message));
        }
        return id;
    }

    /** Messages of the game requests userId has received. */
    public static synchronized List<String> received(String userId) {
        List<String> result = new ArrayList<>();
        for (Request r : requests.values()) {
            if (r.to.id.equals(userId)) {
                result.add(r.message);
            }
        }
        return result;
    }

    /** A new token for the cloud's player, or null when the cloud has none. */
    public static synchronized AccessToken signIn() {
        if (player == null || !users.containsKey(player)) {
            return null;
        }
        // Gaming (graph.fb.gg) tokens start with "GG".
        String token = "GG" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, player);
        return new AccessToken(token, player, Set.of("gaming_profile", "user_friends"),
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
    }

    /**
     * Unlike the Graph API, params is ignored. A user node always comes back with name,
     * first_name, last_name and picture, where the API sends only the fields asked for, and only
     * id and name when none are asked for. The picture edge always answers with JSON, where the
     * API redirects to the image unless redirect=false is given.
     */
    static synchronized GraphResponse answer(String token, String path, Bundle params, HttpMethod method) {
        String me = token != null ? tokens.get(token) : null;
        if (token != null && me == null) {
            return error(190, "OAuthException", "Invalid OAuth access token.");
        }
        String[] parts = path.replaceFirst("^/", "").split("/");
        String node = parts[0].equals("me") ? me : parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        if (node == null) {
            return error(2500, "OAuthException", "An active access token must be used to query information about the current user.");
        }
        try {
            if (method == HttpMethod.DELETE) {
                Request request = requests.get(node);
                if (request == null || !request.to.id.equals(me)) {
                    return error(100, "GraphMethodException", "Unsupported delete request.");
                }
                requests.remove(node);
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            User user = users.get(node);
            if (user == null) {
                return error(100, "GraphMethodException", "Object with ID '" + node + "' does not exist.");
            }
            if (edge.equals("picture")) {
                return new GraphResponse(new JSONObject().put("data", new JSONObject().put("url", user.picture)
                        .put("is_silhouette", user.picture == null)), null);
            }
            if (me == null) {
                return error(104, "OAuthException", "An access token is required to request this resource.");
            }
            if (edge.isEmpty()) {
                return new GraphResponse(user.json(false), null);
            }
            JSONArray data = new JSONArray();
            // Every friend is listed, each flagged with installed, whereas the Graph API's friends
            // edge lists only friends who also use the app.
            if (edge.equals("friends") && node.equals(me)) {
                for (String id : friends.getOrDefault(me, Set.of())) {
                    data.put(users.get(id).json(true));
                }
            } else if (edge.equals("apprequests") && node.equals(me)) {
                for (Request r : requests.values()) {
                    if (r.to.id.equals(me)) {
                        data.put(r.json());
                    }
                }
            } else {
                return error(100, "GraphMethodException", "Unsupported get request.");
            }
            return new GraphResponse(new JSONObject().put("data", data), null);
        } catch (JSONException e) {
            return error(1, "JSONException", e.getMessage());
        }
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, type, message));
    }
}
