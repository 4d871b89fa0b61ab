/*
 * Shows radio channels as a grid of covers. In onPostCreate, after the menu is set up, a
 * TaskGetChannels for the Radio content type loads the list and calls back into this activity.
 * onChannelsLoaded builds the adapter from that list, which is also kept for playback, then swaps
 * the progress view for the grid or the no-radio view. Selecting a cover updates the title and
 * counter, and clicking it plays the channel when its advisory check passes.
 */
package com.caltaren.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.RadioCoversAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.ItemRadioCover;
import com.caltaren.app.container.genres.CoversGridView;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.List;

public class RadioActivity extends MenuActivity implements TaskGetChannels.ILoadChannelsTask {

    /**
     * Size of the loaded list, used as the counter's total.
     */
    private int channelCount;
    private List<ContentService.Channel> channels;
    private CoversGridView coversGrid;
    private RadioCoversAdapter coversAdapter;
    private View progressView;
    private View noRadioView;
    private TextView pathParentView;
    private TextView counterView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        coversGrid = findViewById(R.id.grid_radio_covers);
        progressView = findViewById(R.id.pb_covers);
        noRadioView = findViewById(R.id.tv_no_radio);
        pathParentView = findViewById(R.id.tv_path_parent);
        counterView = findViewById(R.id.tv_items_counter);
        coversGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the selected channel's name and a 1-based counter, e.g. position 2 of 12
                // gives "3/12", then forwards the selection to the grid itself.
                pathParentView.setText(coversAdapter.getItem(position).name);
                counterView.setText(position + 1 + "/" + channelCount);
                coversGrid.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        coversGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only a cover that passes checkAdvisory plays; the player gets the item id as the
                // channel id, the position and the full channel list.
                if (coversAdapter.getItem(position).checkAdvisory()) {
                    PlayProgramUtil.playRadioChannel(RadioActivity.this, (int) coversAdapter.getItemId(position), position, channels);
                }
            }
        });
        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Marks radio in the menu and sends right-focus from the menu to the grid; an open menu is
        // closed with radio selected.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_RADIO, true);
        mMenu.setNextFocusRightId(R.id.grid_radio_covers);
        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_RADIO);
            mMenu.closeMenu();
        }
        TaskGetChannels getChannelsTask = new TaskGetChannels(this, JsonService.ContentType.Radio);
        getChannelsTask.setListener(this);
        getChannelsTask.execute((Void) null);
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        // Focus moves to the grid once the menu has closed.
        coversGrid.requestFocus();
    }

    /*
     * TASK LOAD CHANNELS LISTENER
     */

    @Override
    public void onChannelsLoadStart() {
        AnimationTools.showProgress(true, coversGrid, progressView, false);
    }

    @Override
    public void onChannelsLoaded(final List<ContentService.Channel> list, final int avaible) {
        channels = list;
        channelCount = list.size();
        coversAdapter = new RadioCoversAdapter(RadioActivity.this);
        coversAdapter.setChannels(channels);
        coversGrid.setAdapter(coversAdapter);
        coversAdapter.notifyDataSetChanged();
        // If the progress view is still showing, it is replaced by the no-radio view for an empty
        // list or by the grid otherwise. If not, the grid takes focus 400 ms later with the first
        // item selected.
        if (progressView.getVisibility() == View.VISIBLE) {
            if (channelCount == 0) {
                AnimationTools.showProgress(false, noRadioView, progressView);
            } else {
                AnimationTools.showProgress(false, coversGrid, progressView, true);
            }
        } else {
            coversGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    coversGrid.requestFocus();
                    coversGrid.setSelection(0);
                    ItemRadioCover item = (ItemRadioCover) coversGrid.getSelectedView();
                    if (item != null) {
                        // The selection callback is raised by hand for position 0, and only when a
                        // view is actually selected.
                        coversGrid.onItemSelected(coversGrid, coversGrid.getSelectedView(), 0, 0);
                    }
                }
            }, 400);
        }
    }

    @Override
    public void onLoadError(final int errorType) {
        // Errors and cancellation hide the progress and bring the grid back without loading
        // anything.
        AnimationTools.showProgress(false, coversGrid, progressView, false);
    }

    @Override
    public void onCanceled() {
        AnimationTools.showProgress(false, coversGrid, progressView, false);
    }

}
