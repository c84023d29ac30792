/*
 * Stand-in for the forum server that the app talks to, which can't be had here: a small HTTP
 * server on this machine that answers the app's calls from the forums in stubs/forum/forum-data.json
 * and from who has signed in since it started. Nothing is canned: every answer is computed.
 *
 *   GET  /forums/{forum}/config      the forum's settings
 *   POST /forums/{forum}/signin      {userName, password} -> {userName, userId, avatarUrl}
 *   POST /forums/{forum}/signout     {userName}
 *   GET  /forums/{forum}/statistics  figures counted from the forum's data
 *
 * An error answers with its status and {message}.
 */
package forumserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ForumServer {
    private final Map<String, Forum> forums;
    private final HttpServer server;

    private ForumServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/forum/forum-data.json"))) {
            forums = new Gson().fromJson(reader, new TypeToken<Map<String, Forum>>() { }.getType());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forums/", this::handle);
        server.start();
    }

    /** Starts a server on this machine at the port, with the data file's forums as they stand. */
    public static ForumServer start(int port) throws IOException {
        return new ForumServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Forum forum = parts.length == 4 ? forums.get(parts[2]) : null;
        if (forum == null) {
            send(exchange, 404, error("No forum at " + exchange.getRequestURI().getPath()));
            return;
        }
        JsonObject request = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        synchronized (forum) {
            String action = exchange.getRequestMethod() + " " + parts[3];
            switch (action) {
                case "GET config":
                    send(exchange, 200, new Gson().toJsonTree(forum.settings));
                    break;
                case "POST signin":
                    Member member = forum.member(request.get("userName").getAsString());
                    if (member == null || !member.password.equals(request.get("password").getAsString())) {
                        send(exchange, 401, error("Wrong user name or password"));
                    } else {
                        forum.online.add(member.userName);
                        JsonObject user = new JsonObject();
                        user.addProperty("userName", member.userName);
                        user.addProperty("userId", member.userId);
                        user.addProperty("avatarUrl", member.avatarUrl);
                        send(exchange, 200, user);
                    }
                    break;
                case "POST signout":
                    if (forum.online.remove(request.get("userName").getAsString())) {
                        send(exchange, 200, new JsonObject());
                    } else {
                        send(exchange, 400, error("Not signed in"));
                    }
                    break;
                case "GET statistics":
                    send(exchange, 200, forum.statistics());
                    break;
                default:
                    send(exchange, 404, error("No such call: " + action));
            }
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static final class Forum {
        Map<String, String> settings;
        List<Member> members;
        List<ForumThread> threads;
        long guestsOnline;
        final transient Set<String> online = new HashSet<String>();

        Member member(String userName) {
            for (Member member : members) {
                if (member.userName.equals(userName)) {
                    return member;
                }
            }
            return null;
        }

        /** Online counts the guests and the members signed in; active members are those with a post. */
        JsonObject statistics() {
            Set<String> posters = new HashSet<String>();
            long posts = 0;
            for (ForumThread thread : threads) {
                posts += thread.posts.size();
                posters.addAll(thread.posts);
            }
            JsonObject statistics = new JsonObject();
            statistics.addProperty("totalThreads", threads.size());
            statistics.addProperty("totalPosts", posts);
            statistics.addProperty("totalMembers", members.size());
            statistics.addProperty("activeMembers", posters.size());
            statistics.addProperty("totalOnline", guestsOnline + online.size());
            statistics.addProperty("guestOnline", guestsOnline);
            return statistics;
        }
    }

    static final class Member {
        String userId;
        String userName;
        String password;
        String avatarUrl;
    }

    /** A thread, with the name of each post's author. */
    static final class ForumThread {
        String title;
        List<String> posts;
    }
}
