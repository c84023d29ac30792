/*
 * Keeps the settings' forum modules by id and talks to each module's forum over HTTP. What comes
 * back is stored on the module itself: its config, its signed-in user and its statistics. Every
 * request goes through call, which joins the module's url and a path, sends an optional JSON body,
 * and turns the status and body into a ServiceResult. The credential fields are shared by the
 * calls, so they must be set before initModule for a sign-in to happen. The network methods throw
 * IOException when a forum can't be reached, except signOut, which logs it and returns false.
 */
package com.wellaren.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum modules of the app's settings and the calls to their forums: HTTP with JSON bodies,
 * one request a call. A forum refuses a call with a status of 400 or above and a message; a forum
 * that cannot be reached throws.
 */
public final class ForumDataStore {
    /** The credentials that the next sign-in uses. */
    public String userName;
    /**
     * Kept in memory only. hasCredentials needs both this and userName to be non-empty.
     */
    public String password;

    /**
     * Keyed by module id; if two modules in the settings share an id, the later one wins. An
     * unknown id gives null here, and the methods below then fail with a NullPointerException.
     */
    private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    private final Gson gson = new Gson();

    public ForumDataStore(List<ForumModule> moduleList) {
        for (ForumModule module : moduleList) {
            modules.put(module.id, module);
        }
    }

    public ForumModule getModule(long moduleId) {
        return modules.get(moduleId);
    }

    public boolean hasCredentials() {
        // TextUtils.isEmpty treats null and "" alike, so clearing either field stops loadUser from
        // signing in.
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Loads what a module needs before its screens use it: its config and its user. */
    public void initModule(long moduleId) throws IOException {
        // Config comes first: if it throws, loadUser never runs and the module keeps the user it
        // had.
        loadConfig(moduleId);
        loadUser(moduleId);
    }

    /** Fetches the forum's config; a refusal leaves none. */
    public void loadConfig(long moduleId) throws IOException {
        // On a refusal, call leaves data null, so config becomes null and every flag check on the
        // module answers false.
        getModule(moduleId).config = call(moduleId, "GET", "/config", null, ForumModule.Config.class).data;
    }

    /** Signs in with the credentials; without them, or when the forum refuses, it stays signed out. */
    public void loadUser(long moduleId) throws IOException {
        ForumModule module = getModule(moduleId);
        // Cleared before the request, so missing credentials, a refusal or an unreachable forum
        // all leave the module signed out.
        module.user = null;
        if (hasCredentials()) {
            JsonObject body = new JsonObject();
            body.addProperty("userName", userName);
            body.addProperty("password", password);
            module.user = call(moduleId, "POST", "/signin", body, ForumModule.User.class).data;
        }
    }

    /** Signs the credentials' user out at the forum; returns whether the forum accepted it. */
    public boolean signOut(long moduleId) {
        // Cleared locally before the request, so the module counts as signed out even when the
        // forum can't be reached or refuses.
        getModule(moduleId).user = null;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("userName", userName);
            // The answer's body is parsed as a plain JsonObject and ignored; only the status
            // decides the result.
            return call(moduleId, "POST", "/signout", body, JsonObject.class).success;
        } catch (IOException e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException {
        ServiceResult<ForumStatistics> result = call(moduleId, "GET", "/statistics", null, ForumStatistics.class);
        // A refused request keeps the statistics loaded before, and the caller still gets the
        // forum's message.
        if (result.success) {
            getModule(moduleId).statistics = result.data;
        }
        return result;
    }

    private <T> ServiceResult<T> call(long moduleId, String method, String path, JsonObject body, Class<T> type)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getModule(moduleId).url + path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // setDoOutput is needed before a body can be written. Closing the writer finishes
                // the body, which must happen before getResponseCode reads the answer.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                    writer.write(body.toString());
                }
            }
            ServiceResult<T> result = new ServiceResult<T>();
            // Any status under 400 counts as success: 200 and 204 do, while 400 and 503 do not.
            result.success = connection.getResponseCode() < 400;
            // For statuses of 400 and above, HttpURLConnection's getInputStream throws, so the
            // error body is read from getErrorStream instead.
            try (Reader reader = new InputStreamReader(result.success ? connection.getInputStream()
                    : connection.getErrorStream(), StandardCharsets.UTF_8)) {
                if (result.success) {
                    result.data = gson.fromJson(reader, type);
                } else {
                    // The error body is read as a ServiceResult only to take its message field, so
                    // a refusal's text arrives only when the body is JSON with a message key.
                    result.message = gson.fromJson(reader, ServiceResult.class).message;
                }
            }
            return result;
        } finally {
            // Runs whether the exchange succeeded, was refused or threw, so no connection is left
            // open.
            connection.disconnect();
        }
    }

    /**
     * A forum's answer: on success its data, else the forum's message.
     */
    public static final class ServiceResult<T> {
        /**
         * Decided by the HTTP status alone, in call.
         */
        public boolean success;
        public String message;
        public T data;
    }
}
