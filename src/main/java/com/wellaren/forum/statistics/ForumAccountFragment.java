/*
 * Shows a forum module's account screen as two card lists, one of account actions and one of forum
 * links, and opens other forum activities from their rows and from the search box. onCreate sets
 * app, and onActivityCreated reads the module id, fetches the session, hides both cards and starts
 * LoadAccountTask. That task loads any missing config and user into the session, then rebuilds
 * both cards from the session's state and fades out the progress bar. The refresh menu item and
 * request code 111 run the same load again, and signing out clears the user and credentials,
 * starts SignOutTask and asks MainActivity to refresh.
 */
package com.wellaren.forum.statistics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.h2oliver.security.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐户等相关内容
 */

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener

{
    /**
     * Set in onCreate and read by nearly every later method for the theme, data store and
     * credential store, so onCreate must run before the view or menu is built.
     */
    protected ApplicationContext app;
    /**
     * Read from the fragment arguments in onActivityCreated and passed on as the ARG_MODULE_ID
     * extra to every activity this fragment starts.
     */
    protected long moduleId;
    /**
     * Fetched by moduleId in onActivityCreated. The cards, the menu and the load task read sign-in
     * state, user and config from it, so they depend on that call having run first.
     */
    private ForumModule session;
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * The last load task started. The refresh item starts a new one only when this is null or its
     * status is FINISHED, so repeated taps do not stack loads.
     */
    private LoadAccountTask loadTask;
    //  搜索窗口
    private SearchView searchView;
    /**
     * Kept so onQueryTextSubmit can collapse the search view. It stays null until
     * onCreateOptionsMenu runs.
     */
    protected MenuItem searchItem = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, and neither search nor
        // refresh appears.
        setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext; any other class
        // throws ClassCastException here.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view;
        // Only the exact string "DARK" picks the dark layout. Any other value, "dark" included,
        // gives the light one, and a null value throws.
        if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }
        return view;

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with an arguments bundle. A null bundle throws on the next
        // line, and a missing ARG_MODULE_ID key yields 0.
        Bundle bundle = getArguments();
        moduleId = bundle.getLong("ARG_MODULE_ID");
        session = app.forumDataStore.getModule(moduleId);
        // Both cards are looked up in the activity's view hierarchy rather than the fragment's own
        // view, so their ids must be unique within the host activity.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until LoadAccountTask.onPostExecute has built and attached their
        // contents.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();

    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        // Any failure while setting up the menu, such as a null session or an unparsable action
        // bar colour, is logged here instead of crashing. Items it did not reach keep the state
        // they were inflated with.
        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // Get the search menu.
            searchItem = menu.findItem(R.id.menu_search);
            // Search shows only when the module allows guest search or the user is signed in, and
            // only when the host is MainActivity. With any other host the item is hidden even for
            // a signed-in user.
            if ((session.isGuestSearchEnabled() || session.isSignedIn())
                    && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);

                // Hook up the search view.
                searchView = (SearchView) searchItem.getActionView();
                // This inner try lets a failure in search view setup still reach the icon
                // colouring below.
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(this.getString(R.string.search_hint));
                    // 可以进行搜索查询
                    SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        // Searchable metadata is looked up for the host activity's component. If
                        // the activity declares none, the view receives null info.
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    // Routes query submit and close events back to this fragment's SearchView
                    // callbacks.
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);

                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // Icons follow the action bar's contrast colour: when it is white, as on a dark
                // bar, the white icons are used, and otherwise the black ones. These icons are set
                // only when search is visible, so in the other branch the refresh item keeps its
                // inflated icon.
                if (ColorUtils.getContrastColor(Color.parseColor(app.appConfig.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }


    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none has run yet or the previous one has finished; a
                // tap during a running load does nothing.
                if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;

        }
        // The superclass result is returned even after a refresh, so this method never reports the
        // item as consumed by itself.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Card listing the account actions that suit the session's current sign-in state. Its header
     * shows the user's name and avatar, and each row is an AccountItem whose action string decides
     * what a click opens.
     */
    public final class AccountCard extends CardWithList {
        private List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(mContext);
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
                header.mTitle = session.user.userName;
                header.avatarUrl = session.user.avatarUrl;
            } else {
                header.mTitle = getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void initCard() {
            // The card as a whole takes no clicks; each row handles its own through the listener
            // set in AccountItem.
            setClickable(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // The list is rebuilt on every init, and the order of appends is the display order.
            // Signed out with signUpEnabled "1" gives Sign in, Sign up. Signed in with messages on
            // and conversations off gives Messages, Profile, Sign out.
            items = new ArrayList<CardWithList.ListObject>();
            //sign in
            if (!session.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            //sign up
            if (!session.isSignedIn() && (session.config != null && session.config.signUpEnabled != null
                    && session.config.signUpEnabled.equals("1"))) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            //message
            if (session.isSignedIn() && (session.isMessageEnabled())) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            //conversation
            if (session.isSignedIn() && (session.isConversationEnabled())) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            //profile
            if (session.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            //sign out
            if (session.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardItem, View view) {
            // The child layout must contain row_label, row_value and icon, or the calls below
            // throw on a null view.
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            AccountItem cardInfo = (AccountItem) cardItem;
            labelView.setText(cardInfo.label);
            // initChildren() never sets value, so the value column shows empty text.
            valueView.setText(cardInfo.value);
            iconView.setImageResource(cardInfo.iconRes);
            // Every icon gets the same fixed ARGB tint, alpha 200 of 255, whatever drawable it
            // shows.
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same "DARK" theme test as onCreateView, so the rows match the fragment's
            // layout.
            if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header that shows an avatar and a themed title. When avatarUrl is empty it shows the
         * bundled default avatar for the current theme.
         */
        public final class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView header_ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (header_ico != null) {
                        try {
                            // A null or empty URL loads the bundled default avatar for the theme;
                            // anything else is parsed as a URI and loaded through Fresco.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(header_ico.getController())
                                            .build();
                                    header_ico.setController(controller);
                                } else {
                                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(header_ico.getController())
                                            .build();
                                    header_ico.setController(controller);
                                }
                            } else {
                                Uri uri = Uri.parse(avatarUrl);
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(header_ico.getController())
                                        .build();
                                header_ico.setController(controller);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        // The title colour follows the same "DARK" rule, using the theme's title
                        // colour resource.
                        if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(app.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One row of the account card. label, value and iconRes feed setupChildView, and action
         * selects the branch in the click listener.
         */
        public final class AccountItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public AccountItem(Card parentCard) {
                super(parentCard);
                // Each item gets its own listener, which reads the clicked item's action at click
                // time. An action that matches no branch does nothing.
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject item) {
                        AccountItem thisItem = (AccountItem) item;
                        // These action strings must match the ones assigned in initChildren(),
                        // because an action with no matching branch does nothing on click.
                        if (thisItem.action.equals("MESSAGE")) {
                            Intent myIntent = new Intent(app, ForumMessageActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        } else if (thisItem.action.equals("CONVERSATION")) {
                            Intent myIntent = new Intent(app, ForumConversationActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        } else if (thisItem.action.equals("SETTINGS")) {
                            Intent myIntent = new Intent(app, ForumSettingsActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        } else if (thisItem.action.equals("PEOPLE")) {
                            Intent myIntent = new Intent(app, ForumPeopleActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        } else if (thisItem.action.equals("PROFILE")) {
                            // Profile is checked again at click time, so nothing opens if the
                            // session was signed out after the card was built. The extras carry
                            // the user's name and id.
                            if (session.isSignedIn()) {
                                Intent myIntent = new Intent(app, ForumProfileActivity.class);
                                myIntent.putExtra("ARG_MODULE_ID", moduleId);
                                myIntent.putExtra("ARG_USER_NAME", session.user.userName);
                                myIntent.putExtra("ARG_USER_ID", session.user.userId);
                                getActivity().startActivity(myIntent);
                            }
                        } else if (thisItem.action.equals("SIGNIN")) {
                            Intent myIntent = new Intent(app, ForumSignInActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity, so the result with request code 3 goes
                            // to the host activity's onActivityResult rather than straight to this
                            // fragment's.
                            getActivity().startActivityForResult(myIntent, 3);
                        } else if (thisItem.action.equals("SIGNUP")) {
                            Intent myIntent = new Intent(app, ForumSignUpActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(myIntent, 7);
                        } else if (thisItem.action.equals("SIGNOUT")) {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and both stored credentials are
                                            // cleared on the UI side before SignOutTask starts, so
                                            // the session reads as signed out immediately.
                                            session.user = null;
                                            app.credentialStore.setUserName(session, null);
                                            app.credentialStore.setPassword(session, null);
                                            new SignOutTask().execute();

                                            // The cast assumes the host is MainActivity. refresh
                                            // is called right after SignOutTask is started,
                                            // without waiting for it to finish.
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.refresh();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; other codes are handled by the superclass call
        // alone.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Card of forum-wide links built from the session's config and sign-in state. Its rows are
     * ForumInfoItems that open the people or statistics screens.
     */
    public final class ForumInfoCard extends CardWithList {
        private List<CardWithList.ListObject> items;

        public ForumInfoCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            ForumInfoHeader header = new ForumInfoHeader(mContext);
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void initCard() {
            setClickable(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();
            //people
            if (session.config != null && !session.isRestricted()
                    && ((session.config.peopleForGuests != null && session.config.peopleForGuests.equals("1"))
                    || session.isSignedIn())) {
                ForumInfoItem item = new ForumInfoItem(this);
                item.label = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            //statistics
            ForumInfoItem item = new ForumInfoItem(this);
            item.label = getString(R.string.statistics);
            item.action = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);


            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject cardItem, View view) {
            TextView labelView = (TextView) view.findViewById(R.id.row_label);
            TextView valueView = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            ForumInfoItem cardInfo = (ForumInfoItem) cardItem;
            labelView.setText(cardInfo.label);
            valueView.setText(cardInfo.value);
            iconView.setImageResource(cardInfo.iconRes);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        public final class ForumInfoHeader extends CardHeader {
            /**
             * Read by setupInnerViewElements; when it is empty the icon view is hidden rather than
             * given a default image.
             */
            public String avatarUrl;

            public ForumInfoHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView header_ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (header_ico != null) {
                        // GONE removes the icon from the layout entirely, so the title takes its
                        // space.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            header_ico.setVisibility(View.GONE);
                        } else {
                            try {
                                Uri uri = Uri.parse(avatarUrl);
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(header_ico.getController())
                                        .build();
                                header_ico.setController(controller);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (app.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(app.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class ForumInfoItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ForumInfoItem(Card parentCard) {
                super(parentCard);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject item) {
                        // Only STATISTICS and PEOPLE are handled; both pass the module id to the
                        // activity they open.
                        ForumInfoItem thisItem = (ForumInfoItem) item;
                        if (thisItem.action.equals("STATISTICS")) {
                            Intent myIntent = new Intent(app, ForumStatisticsActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        } else if (thisItem.action.equals("PEOPLE")) {
                            Intent myIntent = new Intent(app, ForumPeopleActivity.class);
                            myIntent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(myIntent);
                        }
                    }
                });
            }
        }

    }

    @Override
    public final boolean onClose() {
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }


    /**
     * Loads whatever config or user the session lacks, then rebuilds both cards and fades out the
     * progress bar. onPreExecute shows the bar before doInBackground runs loadAccount.
     */
    private final class LoadAccountTask extends BackgroundTask {
        @Override
        protected final void onPostExecute(Object result) {
            // The fragment may have been detached while loading. Without this check, getString and
            // getActivity inside the card code would fail.
            if (isAdded()) {
                // Account
                AccountCard accountSection = new AccountCard(app);
                // init runs initCardHeader, initCard and initChildren, so the rows reflect the
                // session's state at this moment.
                accountSection.init();
                // The first run attaches the card. Later runs, such as a refresh or a result, go
                // through replaceCard on the existing card view.
                if (accountCard.getCard() == null) {
                    accountCard.setCard(accountSection);
                } else {
                    accountCard.replaceCard(accountSection);
                }
                accountCard.setVisibility(View.VISIBLE);

                // ForumInfo
                ForumInfoCard forumInfoSection = new ForumInfoCard(app);
                forumInfoSection.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(forumInfoSection);
                } else {
                    forumCard.replaceCard(forumInfoSection);
                }
                forumCard.setVisibility(View.VISIBLE);

                // The bar fades out, and ProgressHider sets it to GONE when the animation ends so
                // it no longer takes space. Failures are logged.
                try {
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOutAnimation.setAnimationListener(new ProgressHider(progressBar));
                        progressBar.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

        @Override
        protected final Object doInBackground() {
            // The Boolean result from loadAccount is not read by onPostExecute. The cards show
            // whatever state the session holds after the attempt, even a failed one.
            return loadAccount();
        }

        @Override
        protected final void onCancelled() {

        }

        private LoadAccountTask() {

        }

        /**
         * Loads the config only when it is missing, and the user only when it is missing. Before
         * loading the user, stored credentials are copied into the data store if it has none.
         * Returns false if any step throws.
         */
        private Boolean loadAccount() {
            Boolean result = true;
            try {
                if (session.config == null) {
                    app.forumDataStore.loadConfig(moduleId);
                }

                if (session.user == null) {
                    // The credential store is read only when the data store holds no credentials,
                    // so those already in memory take precedence over stored ones.
                    if (!app.forumDataStore.hasCredentials()) {
                        String userName = app.credentialStore.getUserName(session);
                        String password = app.credentialStore.getPassword(session);
                        app.forumDataStore.setCredentials(userName, password);
                    }
                    app.forumDataStore.loadUser(moduleId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                result = false;
            }

            return result;
        }

        @Override
        protected final void onPreExecute() {
            // getView can be null if the view is not created yet; the resulting exception is
            // logged and the bar stays as it was.
            try {
                ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Signs the module out through the data store, then clears the data store's in-memory user
     * name and password.
     */
    private final class SignOutTask extends BackgroundTask {
        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Only the isAdded check runs after sign-out; no UI is updated here.
                if (!isAdded()) return;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return;
            }

        }

        @Override
        protected final Object doInBackground() {
            // The data store's credentials are cleared after the signOut call, so the next load
            // can refill them only from the credential store.
            signedOut = app.forumDataStore.signOut(moduleId);
            app.forumDataStore.userName = null;
            app.forumDataStore.password = null;
            return null;
        }

        @Override
        protected final void onCancelled() {

        }

        private boolean signedOut;

        private SignOutTask() {

        }

        @Override
        protected final void onPreExecute() {

        }
    }

    /**
     * Animation listener that hides the given progress bar once a fade-out animation finishes.
     */
    final class ProgressHider implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHider(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the bar no longer takes layout space after the fade.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    }
}
