/*
 * Shared setup for the app's Robolectric tests. Before each test it takes the running
 * ApplicationContext and the settings' starting module, then starts a ForumServer on the port of
 * that module's url; it stops the server afterwards. startApp and openStatistics build activities
 * and finish all background work through settle. shown and tap read and work cards, expecting the
 * first child to be the header and the others to be rows with row_label and row_value. optionsMenu
 * builds the action bar's menu so its items can be checked.
 */
package com.wellaren;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.Window;
import android.view.View;
import android.widget.TextView;

import com.h2oliver.security.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.task.BackgroundTask;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in Robolectric against the forum stand-in, started fresh for each test at the
 * port that the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same instance the activities read, so a test that changes its appConfig or swaps its
     * forumDataStore affects screens built afterwards.
     */
    protected ApplicationContext app;
    /**
     * The module MainActivity shows. Tests change its url, or read the config and user loaded into
     * it.
     */
    protected ForumModule module;
    protected ForumServer server;

    @Before
    public void startForum() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumDataStore.getModule(app.appConfig.forumModuleId);
        // URI.getPort gives -1 for a url with no explicit port, so the settings' url must name
        // one.
        server = ForumServer.start(URI.create(module.url).getPort());
    }

    @After
    public void stopForum() {
        server.stop();
    }

    /** Saves credentials in the app's preferences, as the sign-in screen would. */
    protected void saveCredentials(String userName, String password) {
        app.credentialStore.setUserName(module, userName);
        app.credentialStore.setPassword(module, password);
    }

    protected MainActivity startApp() {
        // setup takes the activity through create, start and resume, which queues MainActivity's
        // load on the background thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account fragment only exists once the load's task has posted its result, which
        // settle waits for.
        settle();
        return activity;
    }

    /** Opens the statistics screen as the account screen's Statistics row does. */
    protected ForumStatisticsActivity openStatistics(MainActivity main) {
        tap(main, R.id.card_forum, "Statistics");
        ForumStatisticsActivity activity = Robolectric
                .buildActivity(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /** The options menu, as the action bar has the activity and its fragments build it. */
    protected static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // onCreatePanelMenu for the options panel runs the activity's and its fragments'
        // onCreateOptionsMenu into this menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Runs every task started so far, what they post to the main thread and the animations. */
    protected static void settle() {
        // Three rounds, because a task's onPostExecute may start further tasks, which one round
        // would not wait for.
        for (int round = 0; round < 3; round++) {
            final boolean[] done = {false};
            // A no-op task queued behind every task started so far. The executor has a single
            // thread, so when this task's result arrives, every earlier doInBackground has
            // finished. Their results, posted earlier, have run first.
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    done[0] = true;
                }
            }.execute();
            // Each wait advances the main looper's clock by 50 ms, running posted results and
            // animations, and sleeps 5 ms of real time for the background thread. After 1000
            // waits, about 5 s of sleeping, the test fails.
            for (int wait = 0; !done[0]; wait++) {
                if (wait == 1000) {
                    fail("the background tasks did not finish");
                }
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** What a card shows: its title, then each row's label and value. */
    protected static List<String> shown(Activity activity, int cardId) {
        CardViewNative card = activity.findViewById(cardId);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            // Only the header child has card_header_title; every other child is read as a row. A
            // row labelled "Sign in" with an empty value gives "Sign in ", which trims to "Sign
            // in".
            TextView title = child.findViewById(R.id.card_header_title);
            if (title != null) {
                texts.add(title.getText().toString());
            } else {
                texts.add((text(child, R.id.row_label) + " " + text(child, R.id.row_value)).trim());
            }
        }
        return texts;
    }

    protected static void tap(Activity activity, int cardId, String label) {
        CardViewNative card = activity.findViewById(cardId);
        // Starts at 1 to skip the header at child 0.
        for (int i = 1; i < card.getChildCount(); i++) {
            if (text(card.getChildAt(i), R.id.row_label).equals(label)) {
                card.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    private static String text(View view, int id) {
        // The view must contain a TextView with that id, or this throws a NullPointerException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
