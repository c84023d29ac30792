/*
 * Gson fills these public fields from the settings JSON by matching field names, so Theme's
 * capitalised names must match the keys.
 */
package com.wellaren.context;

import com.wellaren.data.forum.ForumModule;

import java.util.List;

/**
 * The app's settings, read from res/raw/settings.json.
 */
public final class AppConfig {
    public Theme theme;
    /** The forum module that the app starts with. */
    public long forumModuleId;
    /**
     * ForumDataStore is built from these modules, and forumModuleId must be one of their ids.
     */
    public List<ForumModule> modules;

    public static final class Theme {
        /** "DARK" for the dark layouts, any other value for the light ones. */
        public String PrimaryBgColor;
        /**
         * Read by Color.parseColor, so it must be a colour string such as "#FFFFFF".
         */
        public String ActionBarBgColor;
    }
}
