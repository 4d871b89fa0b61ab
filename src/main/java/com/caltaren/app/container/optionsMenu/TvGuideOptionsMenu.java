/*
 * Builds the TV guide option bar of three spinners (genres, channels and block), chained left to
 * right for D-pad navigation. onFinishInflate wires all three and starts an asynchronous
 * TaskGetGenres. The genre spinner gets its adapter from this menu only when the task reports back
 * through onGenresLoaded, which also restores the saved genre filter. Choosing a genre whose id
 * differs from the saved filter id stores it in settings and then notifies the ITvGuideOptionsMenu
 * listener; the channels and block spinners only animate their arrows. closeSpinners and
 * isAnySpinnerOpen cover all three spinners.
 */
package com.caltaren.app.container.optionsMenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.spinner.BaseSpinnerAdapter;
import com.caltaren.app.adapter.spinner.TvGenresSpinnerAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.task.genres.ILoadGenresTask;
import com.caltaren.app.task.genres.TaskGetGenres;
import com.caltaren.brtvbox.R;

import java.util.List;

public class TvGuideOptionsMenu extends LinearLayout implements ILoadGenresTask
{
    private Context context;

    /**
     * Each option has a group, title, spinner and arrow. The groups share the same child ids, so
     * every lookup is scoped to its own group.
     */
    private View genresOption;
    private View channelsOption;
    private View blockOption;

    private TextView genresTitle;
    private TextView channelsTitle;
    private TextView blockTitle;

    private SpinnerWithArrow genresSpinner;
    private SpinnerWithArrow channelsSpinner;
    private SpinnerWithArrow blockSpinner;

    private View genresArrow;
    private View channelsArrow;
    private View blockArrow;

    /**
     * Null until set. A changed genre is still saved to settings when no listener is registered.
     */
    private ITvGuideOptionsMenu listener;

    public void setOnOptionSelectedListener(ITvGuideOptionsMenu listener)
    {
        this.listener = listener;
    }

    public TvGuideOptionsMenu(Context context) {
        super(context);
        setContext(context);
    }

    public TvGuideOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public TvGuideOptionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.genresOption = findViewById(R.id.vg_option_genres);
        this.genresTitle = genresOption.findViewById(R.id.tv_spinner_title);
        this.genresTitle.setText(context.getString(R.string.option_genres));
        this.genresSpinner = genresOption.findViewById(R.id.spinner);
        this.genresArrow = genresOption.findViewById(R.id.iv_spinner_arrow);

        // The task is started before the genre spinner is configured, and its result arrives later
        // through onGenresLoaded. Until then, or if the load fails or is canceled, this menu has
        // set no adapter on the genre spinner.
        TaskGetGenres task = new TaskGetGenres(context, JsonService.ContentGenreType.TVGenreType);
        task.setOnGenresLoadedListener(this);
        task.execute((Void) null);

        // Going right, focus moves from genres to channels to block; going left, it moves back.
        // Each end and the up and down directions point to the spinner itself, so focus never
        // leaves the bar from its edges.
        this.genresSpinner.setId(R.id.s_genres);
        this.genresSpinner.setNextFocusRightId(R.id.s_channels);
        this.genresSpinner.setNextFocusLeftId(R.id.s_genres);
        this.genresSpinner.setNextFocusUpId(R.id.s_genres);
        this.genresSpinner.setNextFocusDownId(R.id.s_genres);
        this.genresSpinner.setArrow(genresArrow);
        this.genresSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);
        this.genresSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    genresArrow.animate().rotation(90f);
                return false;
            }
        });
        this.genresSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                genresArrow.animate().rotation(0f);
                // Ids are compared, not positions, so re-selecting the genre that is already saved
                // neither writes settings nor notifies. For example, with saved id 5, choosing id
                // 5 does nothing, while choosing id 8 saves 8 and fires onGenreSelected.
                if (TVApp.getSettings().getGenreFilterId() != id)
                {
                    // The long item id is narrowed to int for storage. The save comes before the
                    // callback, so the listener runs after the new id is written.
                    TVApp.getSettings().saveInt(Settings.KEY_TV_GENRE_FILTER_ID, (int) id);
                    if (listener != null) listener.onGenreSelected();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                genresArrow.animate().rotation(0f);
            }
        });

        // Channels and block are set up like genres but use fixed string-array adapters and
        // restore no saved selection.
        this.channelsOption = findViewById(R.id.vg_option_channels);
        this.channelsTitle = channelsOption.findViewById(R.id.tv_spinner_title);
        this.channelsTitle.setText(context.getString(R.string.option_channels));
        this.channelsSpinner = channelsOption.findViewById(R.id.spinner);

        this.channelsSpinner.setId(R.id.s_channels);
        this.channelsSpinner.setNextFocusRightId(R.id.s_blocks);
        this.channelsSpinner.setNextFocusLeftId(R.id.s_genres);
        this.channelsSpinner.setNextFocusUpId(R.id.s_channels);
        this.channelsSpinner.setNextFocusDownId(R.id.s_channels);

        BaseSpinnerAdapter channelsAdapter = new BaseSpinnerAdapter(context, R.array.channels);
        channelsSpinner.setAdapter(channelsAdapter);

        this.channelsArrow = channelsOption.findViewById(R.id.iv_spinner_arrow);
        this.channelsSpinner.setArrow(channelsArrow);
        this.channelsSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);
        this.channelsSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    channelsArrow.animate().rotation(90f);
                return false;
            }
        });
        // Channel selections are neither stored nor reported; only the arrow resets.
        this.channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                channelsArrow.animate().rotation(0f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                channelsArrow.animate().rotation(0f);
            }
        });

        this.blockOption = findViewById(R.id.vg_option_block);
        this.blockTitle = blockOption.findViewById(R.id.tv_spinner_title);
        this.blockTitle.setText(context.getString(R.string.option_block));
        this.blockSpinner = blockOption.findViewById(R.id.spinner);

        this.blockSpinner.setId(R.id.s_blocks);
        this.blockSpinner.setNextFocusRightId(R.id.s_blocks);
        this.blockSpinner.setNextFocusLeftId(R.id.s_channels);
        this.blockSpinner.setNextFocusUpId(R.id.s_blocks);
        this.blockSpinner.setNextFocusDownId(R.id.s_blocks);

        BaseSpinnerAdapter blockAdapter = new BaseSpinnerAdapter(context, R.array.blocks);
        blockSpinner.setAdapter(blockAdapter);

        this.blockArrow = blockOption.findViewById(R.id.iv_spinner_arrow);
        this.blockSpinner.setArrow(blockArrow);
        this.blockSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);
        this.blockSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    blockArrow.animate().rotation(90f);
                return false;
            }
        });
        // Block selections are neither stored nor reported; only the arrow resets.
        this.blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                blockArrow.animate().rotation(0f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                blockArrow.animate().rotation(0f);
            }
        });
    }

    /**
     * Focus always lands on the genres spinner at the left end of the chain, whatever direction it
     * comes from, and success is reported regardless.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        genresSpinner.requestFocus();
        return true;
    }

    /**
     * Each spinner is checked on its own, so onClose runs only on spinners that are open.
     */
    public void closeSpinners()
    {
        if (genresSpinner.isOpened()) genresSpinner.onClose();
        if (channelsSpinner.isOpened()) channelsSpinner.onClose();
        if (blockSpinner.isOpened()) blockSpinner.onClose();
    }

    public boolean isAnySpinnerOpen()
    {
        // Stops at the first open spinner.
        return genresSpinner.isOpened() || channelsSpinner.isOpened() || blockSpinner.isOpened();
    }

    /**
     * Replaces the genre adapter with one built from the loaded list, then searches linearly for
     * the position whose item id equals the saved filter id. With saved id 7 and ids 0, 3, 7 at
     * positions 0 to 2, position 2 is selected. If nothing matches, setSelection is skipped and
     * the spinner keeps its default position.
     */
    @Override
    public void onGenresLoaded(List<ContentService.ContentGenre> genres)
    {
        TvGenresSpinnerAdapter adapter = new TvGenresSpinnerAdapter(context);
        adapter.setGenres(genres);
        this.genresSpinner.setAdapter(adapter);

        int savedGenreId = TVApp.getSettings().getGenreFilterId();
        for (int i = 0; i < adapter.getCount(); ++i)
        {
            if (savedGenreId == adapter.getItemId(i))
            {
                this.genresSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * A failed load shows nothing and is not retried, leaving the genre spinner without this
     * menu's adapter.
     */
    @Override
    public void onLoadError(int errorId) {}

    /**
     * A canceled load has the same result as a failed one.
     */
    @Override
    public void onCanceled() {}

}
