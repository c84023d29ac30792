package com.wellaren.activity.forum;

import android.app.Activity;

/**
 * The forum's sign-in screen lies outside this part of the app: it is registered so that the account
 * screen can start it.
 */
public final class ForumSignInActivity extends Activity {
}
