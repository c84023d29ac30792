/*
 * Shows one forum module's statistics as a list card and loads them off the main thread.
 * onActivityCreated reads the module id, hides both the card and the empty view, and starts a
 * LoadStatisticsTask; the refresh menu item and an activity result with request code 111 start new
 * ones. The task fetches statistics from the application's forum data store and turns each
 * non-null count into a formatted row. It then shows a StatisticsCard or the empty view and fades
 * out the progress bar. The theme's PrimaryBgColor value "DARK" selects dark layouts and title
 * colors; any other value selects light ones.
 */
package com.wellaren.forum.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.manager.ForumDataStore.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.task.BackgroundTask.TaskStatus;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.h2oliver.security.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * Application context, set in onCreate; the inner card, row and task classes read it for the
     * data store, the theme and toasts, so it must be set before any of them runs.
     */
    protected ApplicationContext context;

    private CardViewNative statisticsCard;
    private TextView emptyView;
    /**
     * Read from the fragment arguments in onActivityCreated and passed to every data store call
     * for this screen.
     */
    protected long moduleId;
    private ForumModule forumModule;

    /**
     * Most recent load; onOptionsItemSelected checks it so a refresh does not start while this
     * task is not yet FINISHED.
     */
    private LoadStatisticsTask loadTask;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init Fragment level's variable(s) here
        setHasOptionsMenu(true);
        // The cast works only if the app's Application class is ApplicationContext; every later
        // theme and data store lookup depends on this field.
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Any PrimaryBgColor other than exactly "DARK" falls back to the light layout; the same
        // check recurs in the card header and row layout.
        if (context.appConfig.theme.PrimaryBgColor.equals("DARK"))
        {
            // Inflated with a null parent, so the root view's layout params are not taken from the
            // container.
            rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else
            rootView = inflater.inflate(R.layout.forum_statistics_light, null);
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getLong returns 0 when the key is absent, so a missing argument silently queries module
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = context.forumDataStore.getModule(moduleId);
        // Both views are found through the activity rather than the fragment's own root, and start
        // hidden until the first load decides which one to show.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Load statistics
        loadTask = new LoadStatisticsTask();
        // The first load starts here, after the views exist, because onPostExecute writes to
        // statisticsCard and emptyView.
        loadTask.execute();

    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            // Get items
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);


            // Refresh icon
            int color = Color.parseColor(context.appConfig.theme.ActionBarBgColor);
            int contrastColor = ColorUtils.getContrastColor(color);
            if (contrastColor == Color.WHITE) {
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Only perform the following if this isn't already refreshing.
                if (loadTask != null
                        && loadTask.status != TaskStatus.FINISHED) {
                    break;
                }

                // Reload statistics
                loadTask = new LoadStatisticsTask();
                loadTask.execute();

                break;
        }

        // Falls through to the superclass for every item, including the handled refresh.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A card that lists one row per StatisticItem. The items must be assigned before the rows are
     * built, because the loop in initChildren() reads them.
     */
    public final class StatisticsCard extends CardWithList {
        /**
         * Package-visible so onPostExecute can assign the rows' source before calling init(); a
         * null list would make initChildren throw.
         */
        List<StatisticItem> items;
        private List<CardWithList.ListObject> rows;

        @Override
        protected final CardHeader initCardHeader() {
            StatisticsCardHeader cardHeaderInfo = new StatisticsCardHeader(mContext);
            // The card title is the same localized string for every module; the header has no
            // per-module text.
            cardHeaderInfo.mTitle = getString(R.string.statistics);
            return cardHeaderInfo;
        }

        @Override
        protected final void initCard() {
            setClickable(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Builds a new row list from items on each call, keeping the same order; an empty
            // items list gives a card with no rows, but onPostExecute never builds a card in that
            // case.
            this.rows = new ArrayList<CardWithList.ListObject>();
            for (StatisticItem item : items) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;
                // Every row gets the same list icon; only the label and value differ.
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                this.rows.add(row);
            }
            return this.rows;
        }

        public final class StatisticsCardHeader extends CardHeader {
            /**
             * Optional header image; when it is null or empty, the image view is hidden instead of
             * loading an image.
             */
            public String iconUrl;

            public StatisticsCardHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    //Set icon
                    SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        if (TextUtils.isEmpty(iconUrl)) {
                            ico.setVisibility(View.GONE);
                        } else {
                            try {
                                // Loads the icon through Fresco; passing the old controller lets
                                // the view reuse it, and animated images do not start on their
                                // own. Parse or build errors are logged and leave the view
                                // unchanged.
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(
                                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()
                                        );

                                ico.setController(builder.setAutoPlayAnimations(false)
                                        .setOldController(ico.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    //Set title
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);

                        // The title color follows the same "DARK" theme check as the layouts, so
                        // header text matches the inflated row layout.
                        if (context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }


                }
            }


        }

        public final class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(Card parent) {
                super(parent);

                // Tapping a row shows its full value in a long toast, which matters when
                // setupChildView has shortened it.
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject cardRow) {
                        StatisticsRow r = (StatisticsRow) cardRow;
                        Toast.makeText(context, r.value, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }


        @Override
        public final View setupChildView(CardWithList.ListObject cardRow, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRow row = (StatisticsRow) cardRow;

            label.setText(row.label);

            // Values longer than 20 characters are cut to their first 19 and followed by "...": a
            // 25-character value shows as 22 characters, while one of exactly 20 is shown in full.
            if (row.value.length() > 20) {
                value.setText(row.value.substring(0, 19) + "...");
            } else {
                value.setText(row.value);
            }

            icon.setImageResource(row.iconRes);
            // Tints the shared icon with a fixed semi-transparent color (alpha 200 of 255),
            // whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return convertView;
        }

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public final int getChildLayoutId() {
            // Row layouts follow the same theme check as the fragment root, so rows match the
            // screen background.
            if (context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }
    }

    private final class LoadStatisticsTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
            // Shows the progress bar before the load; if the view is gone, the exception is logged
            // rather than thrown.
            try {
                ((ProgressBar) getView().findViewById(R.id.progress))
                        .setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The only step off the main thread; its result goes unchanged to onPostExecute as an
            // Object.
            return loadStatistics();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unchecked cast; loadStatistics is the only producer and returns either this type or
            // null.
            ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;

            // Skip if the fragment is no longer attached.
            if (!isAdded()) {
                return;
            }
            // If it was a success, show the statistics, otherwise display a toast
            // message.
            if (serviceResult == null || !serviceResult.success || serviceResult.data == null) {
                // Hide Statistics
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                    Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
                }
            } else {
                // Render a card holder
                DecimalFormat myFormatter = new DecimalFormat();

                List<StatisticItem> items = new ArrayList<StatisticItem>();

                // The six counts are checked in a fixed order, and null ones are skipped: if only
                // totalPosts and totalOnline are set, the card has two rows, posts then online.
                if (serviceResult.data.totalThreads != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = myFormatter.format(serviceResult.data.totalThreads);
                    items.add(item);
                }

                if (serviceResult.data.totalPosts != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = myFormatter.format(serviceResult.data.totalPosts);
                    items.add(item);
                }

                if (serviceResult.data.totalMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = myFormatter.format(serviceResult.data.totalMembers);
                    items.add(item);
                }

                if (serviceResult.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = myFormatter.format(serviceResult.data.activeMembers);
                    items.add(item);
                }

                if (serviceResult.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = myFormatter.format(serviceResult.data.totalOnline);
                    items.add(item);
                }

                if (serviceResult.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = myFormatter.format(serviceResult.data.guestOnline);
                    items.add(item);
                }

                // A successful response with every count null still shows the empty view instead
                // of an empty card.
                if (items.size() > 0) {
                    StatisticsCard card = new StatisticsCard(context);
                    // items is assigned before init() because init builds the rows from it.
                    card.items = items;
                    card.init();

                    // The first load attaches the card; later refreshes replace the card already
                    // shown in the same view.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }

                    // Show card
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Fade out the progress bar
            try {
                // The fade runs only while the fragment view exists; lookup or animation errors
                // are logged so they never prevent the result from being shown.
                if (getView() != null) {
                    final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    final Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // Animating alone does not change a view's visibility, so the listener sets
                    // the bar to GONE once the fade ends.
                    animationFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                    progressBar.startAnimation(animationFadeOut);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

        private ServiceResult<ForumStatistics> loadStatistics() {
            // Initialise the module first if needed
            ServiceResult<ForumStatistics> serviceResult = null;
            try {
                // A module whose statistics field is still null is initialised through the data
                // store before statistics are requested.
                if (forumModule.statistics == null) {
                    context.forumDataStore.initModule(moduleId);
                }
                serviceResult = context.forumDataStore.getStatistics(moduleId);

            } catch (Exception ex) {
                // Any exception from the data store is logged and turned into a null result, which
                // onPostExecute shows as the empty view with no toast.
                ErrorLogger.log(ex);
            }
            return serviceResult;
        }

    }

    /**
     * Holds the progress bar the fade was started on and hides it at the end; the start and repeat
     * callbacks do nothing.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; other results are left to the superclass alone.
        if (requestCode == 111) {
            // Reload statistics
            loadTask = new LoadStatisticsTask();
            // Unlike the menu path, this starts a new task without checking whether one is still
            // running.
            loadTask.execute();
        }
    }

}
