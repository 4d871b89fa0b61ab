/*
 * Runs a remote-driven TV guide screen with three linked lists: channels, days and the programs of
 * the chosen channel and day. Channels arrive from TaskGetChannels; a successful load builds or
 * refreshes the channel list, creates or re-points a GuideLoader, and posts loadGuideRunnable,
 * which asks the loader for the selected day's time range. The loader reports through onLoadStart
 * and onGuideLoaded, non-empty results pass through TaskProgramGuideUpdate, and
 * onItemPropertiesUpdated fills the program list and then updateCurrentProgram fills the info
 * line. curChannelId and calendar hold the current selection; every async callback compares
 * against them and drops results for another channel or day. Number keys dial a channel by access
 * number, and playback of advisory-flagged content is gated by a PIN dialog.
 */
package com.caltaren.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.ChannelListAdapter;
import com.caltaren.app.adapter.DateListAdapter;
import com.caltaren.app.adapter.ProgramListAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.container.guidelist.ProgramList;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.container.optionsMenu.ITvGuideOptionsMenu;
import com.caltaren.app.container.optionsMenu.TvGuideOptionsMenu;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.task.TaskGetGuide;
import com.caltaren.app.task.TaskProgramGuideUpdate;
import com.caltaren.app.task.tvload.GuideLoader;
import com.caltaren.app.task.tvload.ITVLoader;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.Logger;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.app.utils.updater.AppUpdater;
import com.caltaren.app.utils.updater.ISilentUpdateStatusListener;
import com.caltaren.brtvbox.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the program adapter's paging and live-change callbacks, the options menu, the
 * property-update task, the guide loader and the silent updater listeners, so all async results
 * land back on this activity.
 */
public class TvGuideActivity extends DetailsContainingActivity
        implements
        ProgramListAdapter.ILoadNextPage,
        ProgramListAdapter.OnLiveProgramChangedListener,
        ITvGuideOptionsMenu,
        TaskProgramGuideUpdate.IProgramGuideUpdateTask,
        ITVLoader,
        ISilentUpdateStatusListener {

    private final String logTag = TvGuideActivity.class.getSimpleName();

    /**
     * Marker event with no data; when it is posted while this activity is registered (between
     * onStart and onStop), onEvent stops the guide loader.
     */
    public static class EBStopGuideLoader {
    }

    /**
     * Static, so it lasts for the whole process across activity instances; once true, onCreate
     * skips the version check. It is set right after the check starts and again in
     * updaterFinished.
     */
    public static boolean mIsUpdateChecked = false;

    private ProgramList programList;
    private ChannelListAdapter channelAdapter;
    private DateListAdapter dateAdapter;

    private GuideList channelList;
    private GuideList dateList;
    private ProgramListAdapter programAdapter;
    private View noProgramsView;
    private TextView noChannelsText;

    private View channelProgress;
    private View programProgress;
    private View infoLine;
    private TextView channelNameText;
    private TextView programNameText;
    private TextView programSpanText;
    private View arrowView;

    private String curChannelName;
    /**
     * Id of the selected channel. needsGuideReload compares it with the adapter's channel, and the
     * loader callbacks compare it with the reported channel to discard stale results.
     */
    private int curChannelId;

    /**
     * Selected day and time of day. It is assigned only in onChannelsLoaded and resetDate, and it
     * is read by the date and program listeners, needsGuideReload and every loader callback.
     */
    private Calendar calendar;

    private DecelerateInterpolator slideInterpolator = new DecelerateInterpolator(TVApp.DECELERATION_TENSION);
    private TvGuideOptionsMenu optionsMenu;
    private View optionsMenuFrame;
    private View nextPageTopProgress, nextPageBottomProgress;

    private GuideLoader guideLoader;

    /**
     * Midnight timestamps ordered today first, then alternating future and past days; this list is
     * handed to GuideLoader when it is constructed.
     */
    private List<Long> dayTimestamps;

    /**
     * Created on the thread that builds the activity, so every delayed guide load, end-of-program
     * refresh and dial timeout runs on the UI thread.
     */
    private Handler handler = new Handler();

    private View channelDialView;
    private TextView channelDialText;

    /**
     * Fires when the program now airing ends, so the guide reloads and the live item moves on.
     * Keeping it separate from loadGuideRunnable means removeCallbacks on it cancels only that
     * timer, not a pending channel or date reload.
     */
    private Runnable refreshProgramRunnable = new Runnable() {
        @Override
        public void run() {
            loadGuideRunnable.run();
        }
    };

    /**
     * Shared by the delayed selection loads and immediate loads. The progress animation starts
     * only if the spinner is not already visible, so repeated posts don't restart it.
     */
    private Runnable loadGuideRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.v();

            if (programProgress.getVisibility() != View.VISIBLE) {
                AnimationTools.showProgress(true, programList, programProgress);
            }
            loadGuide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String ssid = TVApp.getSettings().getSsid();
        // A null or empty session id triggers relogin, but the layout is still set up below.
        if (ssid == null || (ssid != null && ssid.equals(""))) {
            relogin();
        }
        setContentView(R.layout.activity_tv_guide);

        channelList = findViewById(R.id.vg_channels);
        channelList.setNeedFilterDpadLeft(true);
        dateList = findViewById(R.id.vg_dates);
        programList = findViewById(R.id.vg_programs);
        programList.setNeedFilterDpadRight(true);
        noProgramsView = findViewById(R.id.tv_no_programs);
        noChannelsText = findViewById(R.id.no_channels);
        channelProgress = findViewById(R.id.pb_channels);
        programProgress = findViewById(R.id.pb_programs);
        infoLine = findViewById(R.id.vg_info_line);
        channelNameText = findViewById(R.id.tv_path_parent);
        programNameText = findViewById(R.id.tv_path_child);
        arrowView = findViewById(R.id.iv_arrow_1);
        programSpanText = findViewById(R.id.tv_program_span);
        programSpanText.setVisibility(View.VISIBLE);

        channelAdapter = new ChannelListAdapter(this);
        dateAdapter = new DateListAdapter(this);
        programAdapter = new ProgramListAdapter(this);
        // The activity receives live-program changes, which refresh the info line, and page-load
        // start and end, which drive the top and bottom spinners.
        programAdapter.setOnLiveProgramChangeListener(this);
        programAdapter.setOnNextPageLoadListener(this);

        channelDialView = findViewById(R.id.vg_channel_dial);
        channelDialText = findViewById(R.id.tv_channel_dial);
        nextPageTopProgress = findViewById(R.id.pb_next_page_top);
        nextPageBottomProgress = findViewById(R.id.pb_next_page_bottom);
        optionsMenu = findViewById(R.id.menu);
        optionsMenu.setOnOptionSelectedListener(this);
        optionsMenuFrame = findViewById(R.id.panel_menu);

        // The date list must be built before channels load: it sets the adapter's min and max
        // dates and fills dayTimestamps, which onChannelsLoaded passes to a new GuideLoader.
        setupDateList();
        loadChannels();

        // The version check runs at most once per process and only when the new-version
        // notification setting is on.
        if (!mIsUpdateChecked && TVApp.getSettings().isNotifyNewVersion()) {
            new AppUpdater(this, new Handler()).checkVersion(this);
            mIsUpdateChecked = true;
        }

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
        TypefaceTools.setLightTypeface(infoLine);

        // The flag is cleared before the dialog is shown, so the tour offer appears once whether
        // the user skips it, dismisses it or watches it. The positive button plays a fixed demo
        // stream.
        if (TVApp.getSettings().isNeedShowTour()){
            TVApp.getSettings().setNeedShowTour(false);
            new AlertDialog.Builder(this)
                     .setTitle(R.string.Welcome)
                     .setMessage(R.string.welcome_tour_massage)
                     .setNegativeButton(R.string.welcome_tour_skip, null)
                     .setPositiveButton(R.string.welcome_tour_see, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     PlayProgramUtil.playUrl(TvGuideActivity.this, "http://203.0.113.10:8088/demo/brtmenu.ism/brtmenu.m3u8");
                                 }
                             })
                     .create()
                     .show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Marks the TV entry as the current menu item, sends right-key focus from the menu to the
        // channel list, and leaves the menu closed.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TV, true);
        mMenu.setNextFocusRightId(R.id.vg_channels);
        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_TV);
        }
        mMenu.closeMenu();
    }

    /**
     * True when the adapter holds another channel's data or another day's data than the selection.
     * For the same channel, moving from 14:00 to 18:00 on the same day gives false, while moving
     * from the 12th to the 13th gives true.
     */
    private boolean needsGuideReload() {
        if (curChannelId != programAdapter.getCurChannelId() ||
                !DateUtils.sameDay(calendar.getTime(), new Date(programAdapter.getCurTime()))) {
            return true;
        }
        return false;
    }

    /**
     * Used on create and after a genre change. Results arrive in channelsLoadListener, and only
     * LiveTV channels are requested.
     */
    private void loadChannels() {
        noChannelsText.setVisibility(View.GONE);
        TaskGetChannels task = new TaskGetChannels(this, JsonService.ContentType.LiveTV);
        task.setListener(channelsLoadListener);
        task.execute(new Void[]{null});
    }


    /**
     * Builds the selectable day window. It runs from CALENDAR_DAYS_SPAN days before today up to
     * the day after the Saturday of the current week, with the week as the Calendar's locale
     * defines it. It sets the program adapter's date bounds, the loader's day order and the date
     * list.
     */
    private void setupDateList() {
        Calendar minCalendar;
        Calendar maxCalendar;

        Calendar curCalendar = Calendar.getInstance();
        DateUtils.resetTime(curCalendar);

        minCalendar = (Calendar) curCalendar.clone();
        minCalendar.add(Calendar.DAY_OF_YEAR, -TVApp.CALENDAR_DAYS_SPAN);
        programAdapter.setMinDate(minCalendar.getTime());

        maxCalendar = (Calendar) curCalendar.clone();
        // Setting DAY_OF_WEEK stays within the current week. If the week starts on Sunday and
        // today is Wednesday, the Saturday is three days ahead and max becomes four days ahead.
        maxCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        maxCalendar.add(Calendar.DAY_OF_YEAR, 1);
        programAdapter.setMaxDate(maxCalendar.getTime());

        // Days from min to max inclusive, computed in whole milliseconds per day. It is used only
        // as the initial list capacity.
        int datesCount = (int) ((maxCalendar.getTimeInMillis() - minCalendar.getTimeInMillis()) / 86400000L) + 1;

        dayTimestamps = new ArrayList<>(datesCount);
        long todayTs = curCalendar.getTimeInMillis();
        long minTs = minCalendar.getTimeInMillis();
        long maxTs = maxCalendar.getTimeInMillis();

        // Adds days outward from today in fixed day-length steps, future before past at each
        // distance, and skips any day outside min..max. With a span of 3 and max at today+4, the
        // order is today, +1, -1, +2, -2, +3, -3; +4 is never reached because the loop stops at
        // the span.
        dayTimestamps.add(todayTs);
        for (int i = 1; i <= TVApp.CALENDAR_DAYS_SPAN; i++) {
            long ts = todayTs + i * 86400000L;
            if (ts <= maxTs) {
                dayTimestamps.add(ts);
            }
            ts = todayTs - i * 86400000L;
            if (ts >= minTs) {
                dayTimestamps.add(ts);
            }
        }

        // Orders the date list as today up to just before max, then max, then min up to yesterday.
        // With min at today-2 and max at today+2, the result is [0, +1, +2, -2, -1], so index 0 is
        // always today.
        List<Date> dates = new ArrayList<>(datesCount);
        Calendar dayCalendar = (Calendar) curCalendar.clone();
        while (dayCalendar.before(maxCalendar)) {
            dates.add(dayCalendar.getTime());
            dayCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        dates.add(maxCalendar.getTime());

        while (minCalendar.before(curCalendar)) {
            dates.add(minCalendar.getTime());
            minCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        dateAdapter.setDateList(dates);
        dateList.setAdapter(dateAdapter);
        dateList.setOnGuideListItemSelectedListener(dateSelectedListener);
        dateList.setOnItemViewChangedListener(dateAdapter);

    }

    /**
     * First-time channel list setup. Later loads go through refreshChannelList, because
     * setInitialized below marks the list as built.
     */
    private void setupChannelList(List<ContentService.Channel> channels) {

        channelAdapter.setChannels(channels);

        channelList.setAdapter(channelAdapter);
        channelList.setFocusable(true);
        channelList.setOnGuideListItemSelectedListener(channelSelectedListener);
        channelList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the list is animating, so a click can't act on an item
                // that is only passing through.
                if (!channelList.isAnimationInProgress()) {
                    // A channel whose advisory check passes plays at once. Otherwise the PIN typed
                    // into the dialog must equal the client's UserSystemPassword; either way the
                    // dialog closes, and a mismatch only shows a toast.
                    if (channelAdapter.getItem(channelList.getCurItemIndex()).checkAdvisory()) {
                        playCurrentLive();
                    } else {
                        final Dialog pinDialog = DialogBuilder.getPinDialog(TvGuideActivity.this);
                        final EditText pinEditText = pinDialog.findViewById(R.id.et_pin);
                        pinDialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pinEditText.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword)) {
                                    playCurrentLive();
                                } else {
                                    Toast.makeText(TvGuideActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                                }
                                pinDialog.dismiss();
                            }
                        });
                        pinDialog.show();
                    }
                }
            }
        });
        channelList.setInitialized(true);

        // The stored value is a channel access number, found in the list by that number; a number
        // no channel has falls back to the first item.
        int lastChannelPosition = channelAdapter.getChannelPositionByNumber(TVApp.getSettings().getInt(Settings.KEY_LAST_CHANNEL_NUMBER));
        if (lastChannelPosition >= 0){
            channelList.resetList(lastChannelPosition);
        } else {
            channelList.resetList(0);
        }

        // The index is range-checked before reading the id, so an out-of-range selection leaves
        // curChannelId unchanged.
        if (channelList.getCurItemIndex() >= 0 && channelList.getCurItemIndex() < channelAdapter.getCount()) {
            curChannelId = (int) channelAdapter.getItemId(channelList.getCurItemIndex());
        }
    }

    /**
     * Used on reloads such as a genre change. It always selects position 0 and switches the list
     * to cyclic mode, without restoring the saved channel number.
     */
    private void refreshChannelList(List<ContentService.Channel> channels) {
        channelAdapter.setChannels(channels);
        channelList.setMode(GuideList.MODE_CYCLIC);
        channelList.resetList(0);
    }

    /**
     * Handles a channel change. It saves the access number for restore in onStart and
     * setupChannelList, cancels any pending guide load and points the loader at the new channel.
     * It then either schedules a delayed reload or reshows the data the adapter already holds.
     */
    private GuideList.OnGuideListItemSelectedListener channelSelectedListener = new GuideList.OnGuideListItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            int accessNumber = channelAdapter.getItem(position).accessNum;
            TVApp.getSettings().saveInt(Settings.KEY_LAST_CHANNEL_NUMBER, accessNumber);
            // Cancelling first and posting after LOAD_DELAY means scrolling quickly through many
            // channels issues only one guide request, for the channel where the user stops.
            handler.removeCallbacks(loadGuideRunnable);
            curChannelId = (int) channelAdapter.getItemId(position);

            // The loader exists only after the first successful channel load.
            if (guideLoader != null) {
                guideLoader.setCurChannelId(curChannelId);
            }

            curChannelName = channelAdapter.getItem(position).name;
            channelNameText.setText(curChannelName);

            if (needsGuideReload()) {
                programList.setVisibility(View.INVISIBLE);
                programNameText.setVisibility(View.INVISIBLE);
                programSpanText.setVisibility(View.INVISIBLE);
                noProgramsView.setVisibility(View.GONE);
                handler.postDelayed(loadGuideRunnable, TVApp.LOAD_DELAY);
            } else {
                // No reload is needed, so the spinner is hidden and either the existing list or
                // the empty-state view is shown, based on the adapter's count.
                programProgress.setVisibility(View.GONE);
                if (programAdapter.getCount() == 0) {
                    noProgramsView.setVisibility(View.VISIBLE);
                } else {
                    programList.setVisibility(View.VISIBLE);
                }
                programNameText.setVisibility(View.VISIBLE);
                programSpanText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Handles a day change. Only year, month and day are copied onto calendar, so the time of day
     * stays: 14:30 on the 5th becomes 14:30 on the 7th. Unlike a channel change, the program name
     * and span stay visible while loading.
     */
    private GuideList.OnGuideListItemSelectedListener dateSelectedListener = new GuideList.OnGuideListItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            handler.removeCallbacks(loadGuideRunnable);
            Date date = dateAdapter.getItem(position);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

            if (needsGuideReload()) {
                programList.setVisibility(View.INVISIBLE);
                noProgramsView.setVisibility(View.GONE);
                handler.postDelayed(loadGuideRunnable, TVApp.LOAD_DELAY);
            } else {
                programProgress.setVisibility(View.GONE);
                if (programAdapter.getCount() == 0) {
                    noProgramsView.setVisibility(View.VISIBLE);
                } else {
                    programList.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * First-time program list setup. The click handler, adapter and observer are attached once;
     * later data goes through refreshProgramList.
     */
    private void setupProgramList(List<ContentService.ProgramGuideItem> programs) {

        programList.setMode(GuideList.MODE_LINEAR);
        programList.setOnGuideListItemSelectedListener(programSelectedListener);
        programList.setOnItemViewChangedListener(programAdapter);
        programList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!programList.isAnimationInProgress()) {
                    int curPos = programList.getCurItemIndex();
                    final ContentService.ProgramGuideItem item = programAdapter.getItem(curPos);
                    // A PIN is required when the item is live and the current channel fails its
                    // advisory check, or when the item is archived and fails its own advisory
                    // check. Any other case plays directly.
                    boolean isLive = programAdapter.checkLive(curPos);
                    if ((isLive && !channelAdapter.getItem(channelList.getCurItemIndex()).checkAdvisory()) ||
                            (item.recentAirTime.archived  && !item.checkAdvisory())) {

                        final Dialog pinDialog = DialogBuilder.getPinDialog(TvGuideActivity.this);
                        final EditText pinEditText = pinDialog.findViewById(R.id.et_pin);
                        pinDialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pinEditText.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword)) {
                                    playProgram();
                                } else {
                                    Toast.makeText(TvGuideActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
                                }
                                pinDialog.dismiss();
                            }
                        });
                        pinDialog.show();
                    } else {
                        playProgram();
                    }
                }
            }
        });
        // The adapter is attached before data is set. The data-set observer is registered only
        // after the list is marked initialized, and notifyDataSetChanged then draws the first
        // data.
        programList.setAdapter(programAdapter);

        programAdapter.setPrograms(programs);
        programAdapter.calculateCurItemPosition();

        programList.setInitialized(true);
        programAdapter.registerDataSetObserver(programList.dataSetObserver);
        programAdapter.notifyDataSetChanged();

        // The next page is requested only when there is at least one program, since an empty day
        // has nothing to page from.
        if (programs.size() != 0){
            programAdapter.loadNewPage();
        }
    }

    private void refreshProgramList(List<ContentService.ProgramGuideItem> programs) {
        programAdapter.setPrograms(programs);
        // Unlike setupProgramList, this also resets the adapter's min and max dates before
        // recalculating the current item.
        programAdapter.resetMinMaxDates();
        programAdapter.calculateCurItemPosition();
        programAdapter.notifyDataSetChanged();
        if (programs.size() != 0){
            programAdapter.loadNewPage();
        }
    }

    /**
     * Requests the day around calendar from the loader, with from and to bounds derived by
     * DateUtils from its millisecond value. It does nothing until a loader exists, so the spinner
     * started by loadGuideRunnable can stay up until channels arrive.
     */
    public void loadGuide() {
        noProgramsView.setVisibility(View.GONE);

        long ts = calendar.getTimeInMillis();
        long fromDate = DateUtils.getFromTime(ts);
        long toDate = DateUtils.getToTime(ts);

        if (guideLoader != null) {
            guideLoader.requestLoadData(curChannelId, fromDate, toDate);
        }
    }

    /**
     * Focusing a program on a different day moves the date list one step, but only while that
     * program's start lies within the adapter's min and max dates. calendar then takes the
     * program's full start time, not just its day, and the adapter loads the next page around it.
     */
    private GuideList.OnGuideListItemSelectedListener programSelectedListener = new GuideList.OnGuideListItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            programAdapter.setSelectedProgramPosition(position);
            Date date = programAdapter.getItem(position).recentAirTime.startTime;
            Date curDay = calendar.getTime();

            if (!DateUtils.sameDay(date, curDay)) {
                if (date.before(curDay) && !date.before(programAdapter.getMinDate())) {
                    dateList.scrollDown(true);
                }
                if (date.after(curDay) && !date.after(programAdapter.getMaxDate())) {
                    dateList.scrollUp(true);
                }
            }
            calendar.setTime(date);
            programAdapter.setCurTime(date.getTime());
            programAdapter.loadNewPage();
        }
    };


    /**
     * Receives the results of loadChannels and switches the screen between the normal guide and
     * the no-channels state.
     */
    private TaskGetChannels.ILoadChannelsTask channelsLoadListener
            = new TaskGetChannels.ILoadChannelsTask() {

        @Override
        public void onChannelsLoadStart() {
            AnimationTools.showProgress(true, channelList, channelProgress);
        }

        @Override
        public void onChannelsLoaded(List<ContentService.Channel> channels, int loadResult) {

            // Success needs both RESULT_OK and at least one channel. Any other outcome shows both
            // empty-state views, hides both spinners and moves focus to the side menu.
            if (loadResult == BaseTask.RESULT_OK && channels.size() != 0) {

                channelList.setVisibility(View.VISIBLE);
                if (channelProgress.getVisibility() == View.VISIBLE) {
                    AnimationTools.showProgress(false, channelList, channelProgress);
                }
                dateList.setVisibility(View.VISIBLE);

                if (channelList.isInitialized()) {
                    refreshChannelList(channels);
                } else {
                    setupChannelList(channels);
                }

                Log.d(logTag, "channels count: " + channels.size());
                // The selection is re-read after setup or refresh, because refreshChannelList
                // always selects position 0 and setupChannelList restores the saved number.
                if (channelList.getCurItemIndex() >= 0 && channelList.getCurItemIndex() < channelAdapter.getCount()) {
                    curChannelId = (int) channelAdapter.getItemId(channelList.getCurItemIndex());
                    curChannelName = channelAdapter.getItem(channelList.getCurItemIndex()).name;
                    channelNameText.setText(curChannelName);
                }

                // Every successful channel load resets the selection to now, dropping any day
                // chosen before.
                calendar = Calendar.getInstance();
                // An existing loader is stopped before its channel list is swapped. A new loader
                // gets the activity as both context and ITVLoader callback, plus the day order
                // built in setupDateList.
                if (guideLoader != null) {
                    guideLoader.stopLoad();
                    guideLoader.setChannels(channels);
                } else {
                    guideLoader = new GuideLoader(TvGuideActivity.this, TvGuideActivity.this, channels, dayTimestamps);
                }

                arrowView.setVisibility(View.VISIBLE);
                // Any delayed load from a selection is dropped, and the first load is posted to
                // run as soon as possible.
                handler.removeCallbacks(loadGuideRunnable);
                handler.post(loadGuideRunnable);

                if (mMenu != null) {
                    mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }

                // Focus is requested after a 400 ms delay rather than at once.
                channelList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelList.requestFocus();
                    }
                }, 400);
            } else {

                channelList.setVisibility(View.INVISIBLE);
                programList.setVisibility(View.INVISIBLE);
                noChannelsText.setVisibility(View.VISIBLE);
                noProgramsView.setVisibility(View.VISIBLE);
                AnimationTools.showProgress(false, noProgramsView, programProgress);
                AnimationTools.showProgress(false, noChannelsText, channelProgress);
                if (mMenu != null) {
                    mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    mMenu.requestFocus();
                }
            }
        }

        @Override
        public void onLoadError(int error) {
            // Only RESULT_NO_INTERNET leads to relogin; other errors leave the screen as it is.
            if (error == BaseTask.RESULT_NO_INTERNET) {
                relogin();
            }
        }

        @Override
        public void onCanceled() {
            AnimationTools.showProgress(false, channelList, channelProgress);
            AnimationTools.showProgress(false, dateList, null);
        }

    };

    @Override
    public void onMenuOpen() {
        super.onMenuOpen();
        // The info line slides right by info_line_slide_x while the side menu opens and returns to
        // x = 0 when it closes, both with the shared deceleration curve.
        infoLine.animate().x(getResources().getDimension(R.dimen.info_line_slide_x))
                .setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(slideInterpolator);
    }

    @Override
    public void onMenuClose() {
        super.onMenuClose();
        infoLine.animate().x(0).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(slideInterpolator);
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        // Focus returns to the channel list unless the options menu is showing, which keeps its
        // own focus.
        if (optionsMenu.getVisibility() != View.VISIBLE) {
            channelList.requestFocus();
        }
    }

    /**
     * Fills the info line with the program airing now on the current channel. It uses the local
     * database first; if that has nothing, it falls back to a guide request. When that program
     * starts on the selected day, refreshProgramRunnable is scheduled for its end: a start of
     * 20:00 with a length of 45 at 20:30 gives a 15-minute delay, 900000 ms.
     */
    private void updateCurrentProgram() {

        TaskGetGuide.IGetGuideTask loadListener = new TaskGetGuide.IGetGuideTask() {

            @Override
            public void onGuideLoaded(TaskGetGuide task, int channelId, List<ContentService.ProgramGuideItem> programs) {
                // A reply for a channel the user has since left is ignored.
                if (task.getChannelId() == curChannelId) {

                    ContentService.ProgramGuideItem currentProgram = null;
                    if (programs.size() > 0) {
                        currentProgram = programs.get(0);
                    }

                    // An empty reply clears the name and span and hides the arrow, so no stale
                    // program stays shown.
                    if (currentProgram == null) {
                        programNameText.setText(null);
                        programSpanText.setText(null);
                        arrowView.setVisibility(View.INVISIBLE);
                    } else {
                        programNameText.setText(currentProgram.name);
                        programSpanText.setText(programAdapter.formProgramSpanText(currentProgram));
                        arrowView.setVisibility(View.VISIBLE);
                        programNameText.setVisibility(View.VISIBLE);
                        programSpanText.setVisibility(View.VISIBLE);
                        handler.removeCallbacks(refreshProgramRunnable);
                        if (DateUtils.sameDay(currentProgram.recentAirTime.startTime, calendar.getTime())) {
                            handler.postDelayed(refreshProgramRunnable, currentProgram.recentAirTime.startTime.getTime() +
                                    currentProgram.length * 60000L - System.currentTimeMillis());
                        }
                    }
                }
            }

            @Override
            public void onLoadError(int error) {

            }

            @Override
            public void onCanceled() {

            }
        };

        // The texts are cleared first, so the previous channel's program isn't shown while the
        // lookup or request runs.
        programNameText.setText(null);
        programSpanText.setText(null);
        long curTime = new Date().getTime();
        ContentService.ProgramGuideItem program = DatabaseHelper.getInstance().getEnclosingProgram(curChannelId, curTime);
        if (program != null) {
            programNameText.setText(program.name);
            programSpanText.setText(programAdapter.formProgramSpanText(program));
            programNameText.setVisibility(View.VISIBLE);
            programSpanText.setVisibility(View.VISIBLE);

            handler.removeCallbacks(refreshProgramRunnable);
            if (DateUtils.sameDay(program.recentAirTime.startTime, calendar.getTime())) {
                handler.postDelayed(refreshProgramRunnable, program.recentAirTime.startTime.getTime() +
                        program.length * 60000L - curTime);
            }
        } else {
            // The request covers now to now plus 120000 ms (two minutes), and the first program
            // returned is taken as the current one.
            TaskGetGuide taskGetGuide = new TaskGetGuide(this, loadListener, curTime, curTime + 120000L, curChannelId);
            taskGetGuide.execute(new Void[]{null});
        }
    }

    /**
     * A details fragment is created only when none exists or the existing one shows a different
     * program id; otherwise the existing fragment is reopened with false passed on.
     */
    public void openDetailsFragment() {

        final ContentService.ProgramGuideItem program = programAdapter.getItem(programList.getCurItemIndex());

        if (mDetailsFragment == null || (mDetailsFragment != null && mDetailsFragment.getItemId() != program.id)) {
            mDetailsFragment = TVProgramDetailsFragment.create(program, false);
            super.openDetailsFragment(true);
        } else {
            super.openDetailsFragment(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The details fragment gets the back key first. If it does not consume it, the fragment
        // closes and focus returns to the program list. Only when neither happens does the options
        // menu or default handling run.
        if (mDetailsFragment != null && mDetailsFragment.isVisible()) {
            if (!mDetailsFragment.onBackPressed()) {
                if (closeDetailsFragment()) {
                    programList.requestFocus();
                    return;
                }
            } else {
                return;
            }
        }

        // An open spinner keeps the options menu up, so back goes to default handling; otherwise a
        // visible menu is hidden along with its frame.
        if (!optionsMenu.isAnySpinnerOpen() && optionsMenu.getVisibility() == View.VISIBLE) {
            optionsMenu.setVisibility(View.INVISIBLE);
            optionsMenuFrame.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Digits typed so far; 0 means no dial is in progress.
     */
    private int channelDialNumber;
    /**
     * Runs after CHANNEL_DIAL_DELAY_MS with no further digit, or at once on Enter or D-pad center.
     * It clears the overlay, selects the dialed channel if a number was typed, and resets the
     * number.
     */
    private Runnable hideDialRunnable = new Runnable() {
        @Override
        public void run() {
            channelDialText.setText(null);
            channelDialView.setVisibility(View.GONE);
            if (channelDialNumber > 0) {
                selectChannelByNumber(channelDialNumber);
            }
            channelDialNumber = 0;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
            // Each digit is appended in decimal: 1 then 2 gives 12. Five digits overflow the cap:
            // 1234 then 5 gives 12345, clamped to 9999. A leading 0 keeps the number at 0, so no
            // overlay shows, although the timer is still restarted.
            channelDialNumber = channelDialNumber * 10 + (keyCode - KeyEvent.KEYCODE_0);
            if (channelDialNumber > 9999) {
                channelDialNumber = 9999;
            }
            if (channelDialNumber > 0) {
                showChannelDial();
            }
            handler.removeCallbacks(hideDialRunnable);
            handler.postDelayed(hideDialRunnable, TVApp.CHANNEL_DIAL_DELAY_MS);
            // Digit keys are reported as not handled, so default key handling still sees them.
            ret = false;
        } else if (channelDialNumber > 0 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            hideDialRunnable.run();
            hideChannelDial();
            ret = true;
        } else {
            // Any other key cancels a dial in progress without selecting a channel.
            hideChannelDial();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // MENU toggles the options menu, closing it through onBackPressed. It is left
                // unhandled while a details fragment is visible.
                if (mDetailsFragment == null || !mDetailsFragment.isVisible()) {
                    if (optionsMenu.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                        ret = true;
                    } else {
                        optionsMenu.setVisibility(View.VISIBLE);
                        optionsMenuFrame.setVisibility(View.VISIBLE);
                        optionsMenu.requestFocus();
                        ret = true;
                    }
                } else {
                    ret = false;
                }
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    private void showChannelDial() {
        if (channelDialView.getVisibility() != View.VISIBLE) {
            channelDialView.setVisibility(View.VISIBLE);
        }
        channelDialText.setText(String.valueOf(channelDialNumber));
    }

    /**
     * Does nothing when the current channel already has this number or no channel has it, which
     * shows as -1. The listener is called explicitly so the saved number, loader channel and guide
     * reload follow the jump.
     */
    private void selectChannelByNumber(int channelNumber) {
        if (channelAdapter.getItem(channelList.getCurItemIndex()).accessNum != channelNumber) {
            int position = channelAdapter.getChannelPositionByNumber(channelNumber);
            if (position != -1) {
                channelList.resetList(position);
                channelSelectedListener.onItemSelected(position);
            }
        }
    }

    /**
     * Unlike hideDialRunnable, this discards the typed number without selecting a channel.
     */
    private void hideChannelDial() {
        channelDialText.setText(null);
        channelDialView.setVisibility(View.GONE);
        handler.removeCallbacks(hideDialRunnable);
        channelDialNumber = 0;
    }

    /**
     * Called by the loader when a request begins. The spinner starts only if it is not already
     * showing.
     */
    @Override
    public void onLoadStart() {
        if (programProgress.getVisibility() != View.VISIBLE) {
            AnimationTools.showProgress(true, programList, programProgress);
        }
    }

    @Override
    public void onGuideLoaded(List<ContentService.ProgramGuideItem> programs,
                              int channelId,
                              long date) {
        // Results for another channel or another day than the current selection are dropped, so a
        // slow reply can't overwrite newer data.
        if (channelId == curChannelId && DateUtils.sameDay(new Date(date), calendar.getTime())) {
            if (programs == null || programs.size() == 0) {
                noProgramsView.setVisibility(View.VISIBLE);
                programList.setVisibility(View.INVISIBLE);
                if (programProgress.getVisibility() == View.VISIBLE) {
                    AnimationTools.showProgress(false, noProgramsView, programProgress);
                }
            } else {
                // Non-empty results go to TaskProgramGuideUpdate on the thread pool with a copied
                // list, covering from the reported date to DateUtils.getToTime of it. Its result
                // comes back in onItemPropertiesUpdated.
                new TaskProgramGuideUpdate(new ArrayList(programs),
                        this,
                        this,
                        channelId,
                        date,
                        DateUtils.getToTime(date)).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending guide loads are cancelled and the loader is stopped while the activity is not
        // visible. onStart restarts the loader and re-registers for events.
        handler.removeCallbacks(loadGuideRunnable);
        if (guideLoader != null) {
            guideLoader.stopLoad();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (guideLoader != null) {
            guideLoader.startLoad();
        }
        // The adapter is told to redraw on return, so items built before the activity stopped are
        // rebound.
        if (programAdapter != null) {
            programAdapter.notifyDataSetChanged();
        }
        if (channelAdapter != null) {
            int savedChannelNumber = TVApp.getSettings().getInt(Settings.KEY_LAST_CHANNEL_NUMBER);
            int curPosition = channelList.getCurItemIndex();
            // A saved number of -1 counts as none. The size check keeps curPosition inside the
            // adapter before reading its item. If another screen changed the saved channel, the
            // list jumps to it here.
            if (savedChannelNumber != -1 && channelAdapter.getCount() > curPosition && channelAdapter.getItem(curPosition).accessNum != savedChannelNumber){
                selectChannelByNumber(savedChannelNumber);
            }
        }
    }

    @Override
    public void updateItemRating(int id, double rating) {

    }

    /**
     * Only the focused program is updated, and only when its id matches; other items keep their
     * bookmark flag.
     */
    @Override
    public void updateItemFavStatus(int id, boolean bookmark) {
        ContentService.ProgramGuideItem item = programAdapter.getItem(programList.getCurItemIndex());
        if (item != null && item.id == id) {
            item.bookmarked = bookmark;
        }
    }

    @Override
    public void onItemPropertiesUpdated(int channelId, long date, boolean bookmarksLoaded, List<ContentService.ProgramGuideItem> programs) {
        // Drops stale results with the same channel and day check as onGuideLoaded. The adapter's
        // channel and time are set first, because needsGuideReload compares against them.
        if (channelId == curChannelId && DateUtils.sameDay(new Date(date), calendar.getTime())) {
            programAdapter.setCurChannelId(curChannelId);
            programAdapter.setCurTime(calendar.getTimeInMillis());

            if (programList.isInitialized()) {
                refreshProgramList(programs);
            } else {
                setupProgramList(programs);
            }

            noProgramsView.setVisibility(View.GONE);
            programList.setVisibility(View.VISIBLE);
            if (programProgress.getVisibility() == View.VISIBLE) {
                AnimationTools.showProgress(false, programList, programProgress);
            }

            // The info line is refreshed after every fill, which also reschedules the
            // end-of-program reload.
            updateCurrentProgram();
        }
    }

    public void playArchivedVideo(ContentService.ProgramGuideItem program) {
        // Programs without an archive are not played.
        if (program.recentAirTime.archived) {
            PlayProgramUtil.playTvProgram(this
                    , program, JsonService.ContentType.DVR);
        }
    }

    /**
     * Used by playCurrentLive when the database has no current program. It plays the first
     * returned program live, or falls back to the channel itself when the reply is empty.
     */
    private TaskGetGuide.IGetGuideTask programGuideListener = new TaskGetGuide.IGetGuideTask() {

        @Override
        public void onGuideLoaded(TaskGetGuide task, int channelId, List<ContentService.ProgramGuideItem> guideList) {

            if (guideList.size() > 0) {
                PlayProgramUtil.playTvProgram(TvGuideActivity.this
                        , guideList.get(0)
                        , JsonService.ContentType.LiveTV);
            } else {
                PlayProgramUtil.playTvChannel(TvGuideActivity.this, curChannelId);
            }
        }

        @Override
        public void onLoadError(int error) {

        }

        @Override
        public void onCanceled() {

        }
    };

    private void playCurrentLive() {
        long curTime = new Date().getTime();
        ContentService.ProgramGuideItem program = DatabaseHelper.getInstance().getEnclosingProgram(curChannelId, curTime);
        if (program != null) {
            PlayProgramUtil.playTvProgram(this
                    , program
                    , JsonService.ContentType.LiveTV);
        } else {
            // The window is a single millisecond, now to now + 1, so only the program enclosing
            // the current instant is asked for.
            TaskGetGuide taskGetGuide = new TaskGetGuide(this
                    , programGuideListener
                    , curTime
                    , curTime + 1
                    , curChannelId);
            taskGetGuide.execute(new Void[]{null});
        }
    }

    public void playProgram() {
        int curItemIndex = programList.getCurItemIndex();
        final ContentService.ProgramGuideItem item = programAdapter.getItem(curItemIndex);
        // A live program that is also archived lets the user choose between joining live and
        // starting from the beginning. A live-only program plays live, and anything else goes to
        // playArchivedVideo, which plays only archived items.
        if (programAdapter.checkLive(curItemIndex) && item.recentAirTime.archived) {
            DialogBuilder.showYesCancelDialog(
                    this
                    , getString(R.string.dialog_play_live_message)
                    , getString(R.string.play_live)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { //PlayLive
                            PlayProgramUtil.playTvProgram(TvGuideActivity.this
                                    , item
                                    , JsonService.ContentType.LiveTV);
                        }
                    }
                    , getString(R.string.play_from_beginning)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { //PlayArchive
                            playArchivedVideo(item);
                        }
                    }
            );
        } else {
            if (programAdapter.checkLive(curItemIndex)) {
                PlayProgramUtil.playTvProgram(this
                        , item
                        , JsonService.ContentType.LiveTV);
            } else {
                playArchivedVideo(item);
            }
        }
    }

    @Override
    public void onLiveProgramChanged() {
        updateCurrentProgram();
    }

    @Override
    public void onLoadPrevPage() {
        // The top or bottom spinner shows while the adapter fetches another page, and list
        // animations are frozen until onLoadComplete hides both spinners and unfreezes them.
        if (nextPageTopProgress != null) {
            nextPageTopProgress.setVisibility(View.VISIBLE);
        }
        programList.freezeAnimations(true);
    }

    @Override
    public void onLoadNextPage() {
        if (nextPageBottomProgress != null) {
            nextPageBottomProgress.setVisibility(View.VISIBLE);
        }
        programList.freezeAnimations(true);
    }

    @Override
    public void onLoadComplete() {
        if (nextPageTopProgress != null) {
            nextPageTopProgress.setVisibility(View.GONE);
        }
        if (nextPageBottomProgress != null) {
            nextPageBottomProgress.setVisibility(View.GONE);
        }
        programList.freezeAnimations(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Spinners are closed when the window regains focus, so none is left open after a dialog
        // or another screen.
        if (hasFocus) {
            optionsMenu.closeSpinners();
        }
    }

    @Override
    public void onGenreSelected() {
        // A genre change clears the info line and hides the lists, reloads channels for that
        // genre, and then calls onBackPressed to close the options menu.
        channelNameText.setText(null);
        arrowView.setVisibility(View.INVISIBLE);
        programNameText.setText(null);
        channelList.setVisibility(View.INVISIBLE);
        programList.setVisibility(View.INVISIBLE);
        noProgramsView.setVisibility(View.INVISIBLE);
        loadChannels();
        onBackPressed();
    }

    @Override
    public void updaterFinished() {
        mIsUpdateChecked = true;
    }

    /**
     * Jumps back to today. It rebuilds the date window around the current day, selects index 0
     * (today, which is always first in the date list) and loads right away instead of after
     * LOAD_DELAY.
     */
    public void resetDate() {
        calendar = Calendar.getInstance();
        programAdapter.setCurTime(calendar.getTimeInMillis());

        programList.setVisibility(View.INVISIBLE);
        programNameText.setVisibility(View.INVISIBLE);
        programSpanText.setVisibility(View.INVISIBLE);
        noProgramsView.setVisibility(View.GONE);

        setupDateList();
        dateList.resetList(0);
        loadGuideRunnable.run();
    }

    @Override
    protected void refreshPressed() {
        resetDate();
    }
    /**
     * Only LiveTV services are checked. A subscribed one returns; when every listed one is
     * unsubscribed, SubscriptionActivity opens once with this class name and this activity
     * finishes. With no LiveTV service listed, nothing happens.
     */
    @Override
    public void checkServiceAvailable() {
        boolean liveTvListed = false;
        for(ClientService.ClientSubscriptionService service : TVApp.getSettings().getClientSettings().clientServices) {
            if (service.serviceContentType == JsonService.ContentType.LiveTV.getValue()){
                if (isSubscribed(service)) {
                    return;
                }
                liveTvListed = true;
            }
        }
        if (liveTvListed) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra(SubscriptionActivity.KEY_CLASS, this.getClass().getName());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Follows the EventBus onEvent naming convention, so delivery happens on the thread that
     * posted EBStopGuideLoader.
     */
    public void onEvent(EBStopGuideLoader eb) {
        if (guideLoader != null) {
            guideLoader.stopLoad();
        }
    }
}
