/*
 * One forum module from the settings, plus what ForumDataStore loads for it. The is checks turn
 * the forum's string flags into booleans and treat an unloaded config as all off.
 */
package com.wellaren.data.forum;

/**
 * A forum module of the app's settings, its id and its forum's address, and what has been loaded
 * from that forum.
 */
public final class ForumModule {
    public long id;
    public String url;
    public Config config;
    /** The signed-in user, null when signed out. */
    public User user;
    public ForumStatistics statistics;

    public boolean isSignedIn() {
        // user is the only sign-in state: ForumDataStore sets it on sign-in and clears it on
        // sign-out or when a load starts.
        return user != null;
    }

    public boolean isGuestSearchEnabled() {
        // Only the exact string "1" turns a flag on; "0", "true", null or a missing config all
        // give false.
        return config != null && "1".equals(config.guestSearchEnabled);
    }

    public boolean isMessageEnabled() {
        return config != null && "1".equals(config.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return config != null && "1".equals(config.conversationEnabled);
    }

    public boolean isRestricted() {
        return config != null && "1".equals(config.restricted);
    }

    /**
     * The forum's settings, each "1" for on and "0" for off.
     */
    public static final class Config {
        /**
         * signUpEnabled and peopleForGuests have no check method here.
         */
        public String signUpEnabled;
        public String peopleForGuests;
        public String guestSearchEnabled;
        public String messageEnabled;
        public String conversationEnabled;
        public String restricted;
    }

    public static final class User {
        public String userName;
        public String userId;
        public String avatarUrl;
    }
}
