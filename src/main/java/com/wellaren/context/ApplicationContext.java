/*
 * Builds the app-wide state once, when the process starts: Fresco, the settings read from the raw
 * resource, the module store built from them, and the credential store. Activities reach these
 * public fields by casting getApplicationContext().
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.h2oliver.security.R;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumDataStore;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ApplicationContext extends Application {
    public AppConfig appConfig;
    public ForumDataStore forumDataStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // The settings are read before the stores, which need appConfig.modules. A settings file
        // Gson can't parse throws here and stops the start.
        appConfig = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.settings),
                StandardCharsets.UTF_8), AppConfig.class);
        forumDataStore = new ForumDataStore(appConfig.modules);
        // MODE_PRIVATE keeps the "credentials" preferences file to this app.
        credentialStore = new CredentialStore(getSharedPreferences("credentials", MODE_PRIVATE));
    }
}
