/*
 * Checks the forum statistics screen end to end: each test starts the app, opens
 * ForumStatisticsActivity and reads what its statistics card shows, while the local forum server
 * answers from its data. Swapping the forum name inside module.url picks which forum is asked for,
 * including one that doesn't exist, and stopping the server makes the forum unreachable. Loads
 * finish in the background, so settle() comes before any check of what a refresh did.
 */
package com.wellaren.forum.statistics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import com.h2oliver.security.R;
import com.wellaren.AppTest;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForumStatisticsFragmentTest extends AppTest {
    @Test
    public void showsTheFiguresThatTheForumCounts() {
        ForumStatisticsActivity activity = openStatistics(startApp());
        // Online counts guests plus signed-in members, so with nobody signed in both online
        // figures equal the guest count, 1,204. Active members (2 of 3) are the distinct authors
        // of the 4 posts.
        assertEquals(asList("Statistics", "Threads 2", "Posts 4", "Members 3", "Active members 2", "Online 1,204",
                "Guests online 1,204"), shown(activity, R.id.card_statistics_stats));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void cutsLongFiguresAndATapShowsThemWhole() {
        module.url = module.url.replace("community", "crowded");
        ForumStatisticsActivity activity = openStatistics(startApp());
        // The crowded forum's guest count, 12,345,678,901,234,567, is too long for a row, so the
        // row shows its start and an ellipsis.
        assertEquals(asList("Statistics", "Threads 0", "Posts 0", "Members 0", "Active members 0",
                "Online 12,345,678,901,234,...", "Guests online 12,345,678,901,234,..."),
                shown(activity, R.id.card_statistics_stats));
        tap(activity, R.id.card_statistics_stats, "Online");
        assertEquals("12,345,678,901,234,567", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheEmptyViewAndTheForumsMessage() {
        module.url = module.url.replace("community", "nowhere");
        ForumStatisticsActivity activity = openStatistics(startApp());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        // The toast carries the message field of the server's 404 answer.
        assertEquals("No forum at /forums/nowhere/statistics", ShadowToast.getTextOfLatestToast());

        // A forum that can't be reached has no message to show.
        server.stop();
        activity = openStatistics(startApp());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // Robolectric counts toasts per test, so 1 means only the earlier 404 message was shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshReloadsUnlessALoadRuns() throws Exception {
        ForumStatisticsActivity activity = openStatistics(startApp());
        Menu menu = optionsMenu(activity);
        assertEquals(R.drawable.ic_refresh_white_24dp,
                shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        // A white action bar calls for the dark icon, and a fresh options menu is built to pick up
        // the change.
        app.appConfig.theme.ActionBarBgColor = "#FFFFFF";
        assertEquals(R.drawable.ic_refresh_black_24dp,
                shadowOf(optionsMenu(activity).findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        // The spy keeps the store's behaviour but records its calls, so getStatistics can be
        // counted.
        app.forumDataStore = spy(app.forumDataStore);
        app.forumDataStore.setCredentials("bob", "builder");
        app.forumDataStore.loadUser(1L);
        // Drops the calls made while opening the screen and signing in, so the counts below start
        // from the refresh.
        clearInvocations(app.forumDataStore);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The second click comes before the first load has settled, so it is ignored and only one
        // getStatistics call is expected.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        verify(app.forumDataStore, times(1)).getStatistics(1L);
        // The server counts a signed-in member as online, so bob's sign-in raises Online from
        // 1,204 to 1,205.
        assertEquals("Online 1,205", shown(activity, R.id.card_statistics_stats).get(5));

        // A result handed back to the fragment reloads too; the first load has finished by now, so
        // this one runs and the count since clearInvocations reaches two.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        settle();
        verify(app.forumDataStore, times(2)).getStatistics(1L);
    }
}
