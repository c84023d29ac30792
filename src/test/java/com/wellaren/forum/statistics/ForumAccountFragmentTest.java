/*
 * Checks the account screen as MainActivity shows it, against the forum server that AppTest starts
 * for each test. The tests cover which layouts the theme picks and how loading the config and
 * signing in shape the account and forum cards. They check which screen each row and the search
 * open, with which extras, and the sign-out dialog's two answers. They also check that refreshes
 * do not overlap. Changes made to app.appConfig or module.url before startApp show on the screen
 * it builds.
 */
package com.wellaren.forum.statistics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.h2oliver.security.R;
import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForumAccountFragmentTest extends AppTest {
    @Test
    public void opensTheSettingsModuleInTheThemesLayouts() {
        // MainActivity puts the account fragment into android.R.id.content, so it is looked up
        // there.
        Fragment fragment = startApp().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof ForumAccountFragment);
        // The settings' starting module has id 1, which every screen opened from here also
        // carries.
        assertEquals(1L, fragment.getArguments().getLong("ARG_MODULE_ID"));
        // With the settings' own theme, the root view gets the dark layout's background, which
        // differs from the light one checked below.
        assertEquals(0xFF212121, ((ColorDrawable) fragment.getView().getBackground()).getColor());

        app.appConfig.theme.PrimaryBgColor = "LIGHT";
        // A fresh MainActivity builds a new account screen under the changed theme.
        fragment = startApp().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(0xFFEEEEEE, ((ColorDrawable) fragment.getView().getBackground()).getColor());
    }

    @Test
    public void loadsTheConfigAndSignsInWithSavedCredentials() throws Exception {
        // With the forum down, the config request throws in initModule and MainActivity logs it.
        // config stays null and no sign-in is tried.
        server.stop();
        MainActivity activity = startApp();
        assertNull(module.config);

        saveCredentials("alice", "wonderland");
        // Restarts the forum on the same port so that the refresh below reaches it.
        startForum();
        // The refresh menu item reloads the module, and the assertions show that it signs in with
        // the credentials saved above.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("1", module.config.signUpEnabled);
        assertEquals("alice", module.user.userName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_account).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
        // Once loading ends, both cards show and the progress view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void signedOutCardsOfferSignInAndSignUp() {
        MainActivity activity = startApp();
        assertEquals(asList("Account", "Sign in", "Sign up"), shown(activity, R.id.card_account));
        // Signed out, the header shows the dark default avatar, whose resource uri appears in the
        // controller's text.
        assertTrue(avatar(activity).contains("uri=res:/" + R.drawable.default_avatar_dark + ","));
        assertEquals(asList("Forum", "Statistics"), shown(activity, R.id.card_forum));
    }

    @Test
    public void signedInCardsOfferTheUsersRows() {
        saveCredentials("alice", "wonderland");
        MainActivity activity = startApp();
        assertEquals(asList("alice", "Messages", "Conversations", "Profile", "Sign out"),
                shown(activity, R.id.card_account));
        // Signed in, the header loads the user's avatar from the forum.
        assertTrue(avatar(activity).contains("uri=http://127.0.0.1:18765/avatars/alice.png,"));
        assertEquals(asList("Forum", "People", "Statistics"), shown(activity, R.id.card_forum));
    }

    @Test
    public void aRefusedSignInLeavesTheCardsSignedOut() {
        // The forum refuses this password, so loadUser leaves user null and the cards look as if
        // nothing were saved.
        saveCredentials("alice", "queen");
        MainActivity activity = startApp();
        assertEquals(asList("Account", "Sign in", "Sign up"), shown(activity, R.id.card_account));
        assertEquals(asList("Forum", "Statistics"), shown(activity, R.id.card_forum));
    }

    @Test
    public void aRestrictedForumOffersNoPeople() {
        // The changed url points the module at another forum on the same server, and with it the
        // account card has no Sign up row.
        module.url = module.url.replace("community", "crowded");
        MainActivity activity = startApp();
        assertEquals(asList("Account", "Sign in"), shown(activity, R.id.card_account));
        assertEquals(asList("Forum", "Statistics"), shown(activity, R.id.card_forum));
    }

    @Test
    public void rowTapsOpenTheirScreens() {
        MainActivity activity = startApp();
        tap(activity, R.id.card_account, "Sign in");
        // Sign in and Sign up are started for a result, with request codes 3 and 7, the two codes
        // MainActivity refreshes on.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertOpened(ForumSignInActivity.class, signIn.intent);
        assertEquals(3, signIn.requestCode);
        tap(activity, R.id.card_account, "Sign up");
        IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertOpened(ForumSignUpActivity.class, signUp.intent);
        assertEquals(7, signUp.requestCode);

        // The sign-in screen saves the credentials; its result refreshes the app.
        saveCredentials("alice", "wonderland");
        // Delivers the sign-in result to MainActivity, whose refresh signs in with the credentials
        // just saved; settle waits for the rebuilt screen.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        settle();
        tap(activity, R.id.card_account, "Messages");
        // Each row starts its screen, and assertOpened checks that the intent carries the module
        // id.
        assertOpened(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity());
        tap(activity, R.id.card_account, "Conversations");
        assertOpened(ForumConversationActivity.class, shadowOf(app).getNextStartedActivity());
        tap(activity, R.id.card_forum, "People");
        assertOpened(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity());
        tap(activity, R.id.card_forum, "Statistics");
        assertOpened(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity());
        tap(activity, R.id.card_account, "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertOpened(ForumProfileActivity.class, profile);
        // The profile intent also carries the signed-in user's name and id.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutAsksThenSignsOutHereAndAtTheForum() throws Exception {
        saveCredentials("alice", "wonderland");
        MainActivity activity = startApp();
        tap(activity, R.id.card_account, "Sign out");
        // The negative button cancels: the module stays signed in and the saved credentials stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("alice", module.user.userName);
        assertEquals("alice", app.credentialStore.getUserName(module));

        tap(activity, R.id.card_account, "Sign out");
        // The positive button signs out, both in the module and at the forum, and removes both
        // saved credentials.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(asList("Account", "Sign in", "Sign up"), shown(activity, R.id.card_account));
        assertNull(app.credentialStore.getUserName(module));
        assertNull(app.credentialStore.getPassword(module));
        // Online counts the guests and the members signed in: alice is no longer one of them.
        assertEquals(Long.valueOf(1204), app.forumDataStore.getStatistics(1L).data.totalOnline);
    }

    @Test
    public void refreshReloadsOneLoadAtATime() throws Exception {
        // A Mockito spy records the store's calls. It is put into app before startApp so that the
        // screen uses it.
        app.forumDataStore = spy(app.forumDataStore);
        MainActivity activity = startApp();
        // Forgets the first load's calls, so only the refreshes are counted.
        clearInvocations(app.forumDataStore);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A second refresh while the first is still pending starts no second load, so loadUser
        // runs once.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        verify(app.forumDataStore, times(1)).loadUser(1L);

        // A result handed to the fragment itself also reloads the module, which gives the second
        // loadUser.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        settle();
        verify(app.forumDataStore, times(2)).loadUser(1L);
    }

    @Test
    public void searchShowsWithIconsByTheBarColourAndOpensTheSearch() {
        MainActivity activity = startApp();
        Menu menu = optionsMenu(activity);
        MenuItem search = menu.findItem(R.id.menu_search);
        // The search item shows for guests on the settings' forum, and under the settings' bar
        // colour both icons are the white ones.
        assertTrue(search.isVisible());
        assertIcon(R.drawable.ic_search_white_24dp, search);
        assertIcon(R.drawable.ic_refresh_white_24dp, menu.findItem(R.id.menu_refresh));
        ((SearchView) search.getActionView()).setQuery("passwords", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertOpened(ForumSearchActivity.class, intent);
        assertEquals("passwords", intent.getStringExtra("ARG_SEARCH_QUERY"));

        app.appConfig.theme.ActionBarBgColor = "#FFFFFF";
        // The menu is built afresh, so the white bar colour now picks the black icons.
        menu = optionsMenu(activity);
        assertIcon(R.drawable.ic_search_black_24dp, menu.findItem(R.id.menu_search));
        assertIcon(R.drawable.ic_refresh_black_24dp, menu.findItem(R.id.menu_refresh));

        // The crowded forum lets no guest search.
        module.url = module.url.replace("community", "crowded");
        // startApp loads the changed forum's config first, so the menu built afterwards follows
        // it.
        assertFalse(optionsMenu(startApp()).findItem(R.id.menu_search).isVisible());
    }

    private static void assertIcon(int drawable, MenuItem item) {
        // Robolectric's shadow drawable records the resource id the icon was created from.
        assertEquals(drawable, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    private static void assertOpened(Class<?> screen, Intent intent) {
        // Compares the started component's class name with the expected screen. The module id must
        // be 1, where 0 would mean the extra is missing.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    private static String avatar(MainActivity activity) {
        View card = activity.findViewById(R.id.card_account);
        // The header's image view, whose controller's toString includes the uri being shown.
        return ((SimpleDraweeView) card.findViewById(R.id.card_header_ico)).getController().toString();
    }
}
