/*
 * Shows the details panel for an on-demand program and decides what the Watch button does. create
 * packs the item and image types into arguments, and onActivityCreated reads them, finds the views
 * and then calls fillInfo. When the item reports more than one episode, fillInfo starts
 * TaskGetSeries and shows a progress view. The result then arrives in onSeriesLoaded or
 * onLoadError: a list of two or more programs makes Watch open an episode dialog, and any other
 * result makes Watch play the item directly. The favorite button switches between the add and
 * delete tasks, and onFavUpdated passes the new state on to a TtkActivity or FavActivity host.
 */
package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.TtkActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.SeriesAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class TeletekaProgramDetailsFragment extends BaseDetailsFragment implements TaskGetSeries.IGetSeries {

    private TextView channelNameView;
    private TextView programDateView;
    private TextView durationView;

    private View watchProgress;

    private DateFormat dateFormat;

    private Dialog seriesDialog;
    private SeriesAdapter seriesAdapter;


    /**
     * Read from the arguments in onActivityCreated. When set, left D-pad moves from the buttons,
     * the more button and the first screenshot point back at the same view, so they do not jump to
     * the left panel.
     */
    private boolean fullscreenOptimized;

    /**
     * The item travels as its toString() form under KEY_PROGRAM_KEY. The image types written
     * here match the defaults read back in onActivityCreated.
     */
    public static TeletekaProgramDetailsFragment create(ContentService.OnDemandItem previewItem, boolean fullscreenOptimized){
        Bundle args = new Bundle();
        TeletekaProgramDetailsFragment fragment = new TeletekaProgramDetailsFragment();
        args.putString(KEY_PROGRAM_KEY, previewItem.toString());
        args.putInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT);
        args.putInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT);
        args.putBoolean(KEY_FULLSCREEN_OPTIMIZED, fullscreenOptimized);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView  = inflater.inflate(R.layout.fragment_program_details, container, false);
        TypefaceTools.setAppDefaultTypeface(rootView);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every view lookup and the date format must be set before fillInfo runs at the end of
        // this method, because fillInfo writes to programDateView, durationView and watchProgress.
        fullscreenOptimized = getArguments().getBoolean(KEY_FULLSCREEN_OPTIMIZED);
        mPreviewType = getArguments().getInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT);
        mScreenshotType = getArguments().getInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_ARCPLUS_FULL_SCREENSHOT);
        dateFormat = new SimpleDateFormat("d MMMM, HH:mm");
        channelNameView = getView().findViewById(R.id.tv_channel_name);
        // mItem must already be available here, since its channel id is needed to look up the
        // channel name.
        String channelName = DatabaseHelper.getInstance().getChannelName(mItem.recentAirTime.channelID, JsonService.ContentType.ArcPlus);
        channelNameView.setText(channelName);
        // A null or empty channel name hides the divider, so no separator is left next to an empty
        // label.
        if(channelName == null || channelName.equals("")){
            View divider = getView().findViewById(R.id.v_channel_divider);
            divider.setVisibility(View.GONE);
        }
        programDateView = getView().findViewById(R.id.tv_program_date);
        durationView = getView().findViewById(R.id.tv_program_duration);
        watchProgress = getView().findViewById(R.id.pb_watch);
        mOnFavButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current bookmarked flag picks the task, so each click asks for the opposite
                // state.
                if(mItem.bookmarked)
                    new TaskDeleteFavorites(
                            TeletekaProgramDetailsFragment.this,
                            JsonService.ContentType.ArcPlus,
                            mItem).execute();
                else new TaskAddToFavorite(
                        TeletekaProgramDetailsFragment.this,
                        JsonService.ContentType.ArcPlus,
                        mItem).execute();
            }
        };
        fillInfo();
        if(fullscreenOptimized)
            optimizeForFullscreen();
    }

    @Override
    protected void initCover() {
        // The image type here is the fixed screenshot constant, not mPreviewType read from the
        // arguments.
        TVApp.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_ARCPLUS_SCREENSHOT, View.VISIBLE,this);
    }

    @Override
    protected void onPanelMoreInitialized(boolean hasMoreButton){
        super.onPanelMoreInitialized(hasMoreButton);

        // The rest of this method wires D-pad focus. Up from the more button goes to Rate. Down
        // goes to the screenshot strip only when there is more than one screenshot; otherwise it
        // points at the more button itself, so pressing down does nothing.
        if(hasMoreButton){

            mIvPanelMore.setNextFocusUpId(R.id.b_rate);
            if(mLlScreenshots.getChildCount() > 1) {
                mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);
                for(int i = 0; i < mLlScreenshots.getChildCount(); i++){
                    mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);
                }
            }
            else
                mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
            mIvPanelMore.setNextFocusLeftId(fullscreenOptimized ? R.id.iv_panel_more : R.id.lv_panel_left);
            mBRate.setNextFocusDownId(R.id.iv_panel_more);
        }
        else {
            // With no more button, Rate takes the place of the more button as the view above the
            // screenshots.
            if(mLlScreenshots.getChildCount() > 1) {
                mBRate.setNextFocusDownId(R.id.vg_screenshots);
                for(int i = 0; i < mLlScreenshots.getChildCount(); i++){
                    mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.b_rate);
                }
            }
            else
                mBRate.setNextFocusDownId(R.id.b_rate);
        }
        // The first screenshot gets a fixed id so that it can point left focus at itself in
        // fullscreen mode.
        if(mLlScreenshots.getChildCount() > 0) {
            mLlScreenshots.getChildAt(0).setId(R.id.first_screenshot);
            mLlScreenshots.getChildAt(0).setNextFocusLeftId(fullscreenOptimized ? R.id.first_screenshot : R.id.lv_panel_left);
        }

    }
    @Override
    protected void fillInfo(){
        super.fillInfo();

        programDateView.setText(dateFormat.format(mItem.recentAirTime.startTime));
        int h = 0;
        int m = 0;
        // length is split as seconds here: for example, 5430 gives h = 5430 / 3600 = 1 and m =
        // (5430 / 60) % 60 = 90 % 60 = 30, shown as "01:30".
        h = mItem.length / 3600;
        m = (mItem.length / 60) % 60;
        durationView.setText(String.format("%02d:%02d",h, m));
        // The Watch label is cleared and the progress view shown until onSeriesLoaded or
        // onLoadError restores a label.
        if(mItem.episodesCount > 1){
            mBWatch.setText(null);
            watchProgress.setVisibility(View.VISIBLE);
            TaskGetSeries task = new TaskGetSeries(this, JsonService.ContentType.ArcPlus, mItem.id, 0, 1);
            task.execute();
        }
        else{
            bindWatchToPlayback();
        }
    }

    /**
     * Sets the Watch click to play mItem. If the fragment is no longer attached when clicked, the
     * click is ignored.
     */
    private void bindWatchToPlayback(){
        mBWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if(activity != null){
                    PlayProgramUtil.playTtkProgram(activity, mItem);
                }
            }
        });
    }

    @Override
    protected void onFavUpdated(){
        // Hosts other than TtkActivity and FavActivity are not told about the change.
        Activity activity = getActivity();
        if(activity != null){
            if(activity instanceof TtkActivity) {
                ((TtkActivity)activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
            }
            else if(activity instanceof FavActivity){
                ((FavActivity)activity).updateItemFavStatus(mItem.id, mItem.bookmarked);
            }
        }
    }

    @Override
    public void onLoadError(int statusCode) {
        // Episodes that fail to load leave the item a series, but Watch plays it directly.
        if(getActivity() == null)
            return;
        bindWatchToPlayback();
        mBWatch.setText(getString(R.string.button_watch));
        watchProgress.setVisibility(View.GONE);
    }
    @Override
    public void onCanceled(){

    }

    /**
     * Each button's left focus points at itself, so left presses stay on the button.
     */
    public void optimizeForFullscreen(){
        mBWatch.setNextFocusLeftId(R.id.b_watch);
        mBFav.setNextFocusLeftId(R.id.b_fav);
        mBRate.setNextFocusLeftId(R.id.b_rate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the episode dialog exists, its adapter re-reads bookmark data each time the
        // fragment resumes.
        if(seriesDialog != null && seriesAdapter != null)
            seriesAdapter.updateBookmarkData();
    }

    @Override
    public void onSeriesLoaded(List<ContentService.ProgramGuideItem> programs) {
        // A callback that arrives after the fragment has detached is dropped, because getString
        // and the Dialog both need the activity.
        if(getActivity() == null)
            return;
        // An episode dialog is built only when the server returns at least two programs.
        if(programs != null && programs.size() > 1){
            mBWatch.setText(getString(R.string.button_episodes));
            watchProgress.setVisibility(View.GONE);
            seriesDialog = new Dialog(getActivity());
            seriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seriesDialog.setContentView(R.layout.dialog_series);
            seriesAdapter = new SeriesAdapter(getActivity());
            seriesAdapter.setPrograms(programs);
            final GuideList seriesList = seriesDialog.findViewById(R.id.guidelist);
            seriesList.setAdapter(seriesAdapter);
            // A click in the list closes the dialog and plays the program at the list's current
            // index.
            seriesList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seriesDialog.dismiss();
                    Activity activity = getActivity();
                    if(activity != null)
                        PlayProgramUtil.playTtkProgram(activity, seriesAdapter.getItem(seriesList.getCurItemIndex()));
                }
            });
            mBWatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getActivity() == null)
                        return;
                    seriesDialog.show();
                }
            });
        }
        else{
            // An empty, null or single-entry result turns the item back into a single program, and
            // Watch plays it directly.
            mItem.episodesCount = 1;

            bindWatchToPlayback();
            mBWatch.setText(getString(R.string.button_watch));
            watchProgress.setVisibility(View.GONE);
        }
    }
}
