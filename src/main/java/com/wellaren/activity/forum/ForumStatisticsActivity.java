/*
 * Shows the statistics screen in its own activity. Like MainActivity, it colours the action bar
 * from the theme. On a first start it adds a ForumStatisticsFragment to the content view, passing
 * the starting intent's extras on unchanged.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.statistics.ForumStatisticsFragment;

/**
 * Hosts the statistics screen, with the intent's extras as its arguments.
 */
public final class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(app.appConfig.theme.ActionBarBgColor)));
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            // The account screen's intent carries ARG_MODULE_ID, which thus reaches the fragment
            // as an argument.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
