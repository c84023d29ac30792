package com.wellaren.activity.forum;

import android.app.Activity;

/**
 * The forum's messages screen lies outside this part of the app: it is registered so that the account
 * screen can start it.
 */
public final class ForumMessageActivity extends Activity {
}
