/*
 * Starts the app and shows the configured forum module's account screen. onCreate takes the shared
 * ApplicationContext and colours the action bar from the theme. refresh then loads the module's
 * config and user on the shared background thread. Once that is done, it puts a fresh
 * ForumAccountFragment for the module into the content view. A sign-in or sign-up result runs
 * refresh again, so the account screen is rebuilt from whatever the module then holds.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.statistics.ForumAccountFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;

/**
 * The launcher: shows the account screen of the forum module that the app's settings name.
 */
public final class MainActivity extends AppCompatActivity {
    private ApplicationContext app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException on a string it can't read, so
        // ActionBarBgColor must be a colour such as "#FFFFFF".
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(app.appConfig.theme.ActionBarBgColor)));
        refresh();
    }

    /**
     * Initialises the module off the main thread, then shows a new account screen for it, whose
     * options menu is then built on the module's config and user.
     */
    public void refresh() {
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                try {
                    // A failure such as an unreachable forum is only logged, and the screen is
                    // still shown with the module as the failed load left it.
                    app.forumDataStore.initModule(app.appConfig.forumModuleId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The task can finish after the activity is gone, and a fragment transaction on a
                // destroyed activity would fail.
                if (isDestroyed()) {
                    return;
                }
                Bundle arguments = new Bundle();
                arguments.putLong("ARG_MODULE_ID", app.appConfig.forumModuleId);
                ForumAccountFragment fragment = new ForumAccountFragment();
                fragment.setArguments(arguments);
                // replace keeps a single account fragment however often refresh runs.
                // commitAllowingStateLoss lets the commit happen after the activity's state was
                // saved, where commit would throw.
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                        .commitAllowingStateLoss();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account screen starts sign-in (3) and sign-up (7) on this activity.
        if (requestCode == 3 || requestCode == 7) {
            refresh();
        }
    }
}
