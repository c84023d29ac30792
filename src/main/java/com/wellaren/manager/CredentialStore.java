/*
 * Saves and reads a user name and a password per forum module, in one SharedPreferences file,
 * using a pair of keys per module id.
 */
package com.wellaren.manager;

import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumModule;

/**
 * The credentials saved for each forum module, in the app's preferences; null clears one.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getUserName(ForumModule module) {
        // Keys join the module id and a suffix; module 1 uses "1.userName" and "1.password". A get
        // returns null when nothing is saved.
        return preferences.getString(module.id + ".userName", null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString(module.id + ".password", null);
    }

    public void setUserName(ForumModule module, String userName) {
        // apply updates the in-memory values at once and writes to disk later, so a get straight
        // after sees the new value. Putting null removes the key.
        preferences.edit().putString(module.id + ".userName", userName).apply();
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString(module.id + ".password", password).apply();
    }
}
