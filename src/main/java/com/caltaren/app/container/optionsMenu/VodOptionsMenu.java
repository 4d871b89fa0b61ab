/*
 * A one-option bar that lets the user pick a sort order from a spinner and passes the chosen
 * position to a registered IVodOptionsMenu. onFinishInflate finds the sort group in the inflated
 * layout, fills the spinner from a string array, restores the last saved sort index and attaches
 * listeners that turn the arrow and report selections. requestFocus, closeSpinners and
 * isAnySpinnerOpen depend on the fields set there, so they need a menu inflated from a layout.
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

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.spinner.BaseSpinnerAdapter;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.brtvbox.R;

public class VodOptionsMenu extends LinearLayout
{
    private Context context;

    private View sortOption;
    private TextView title;
    private SpinnerWithArrow spinner;
    private View arrow;

    /**
     * Null until setOnOptionSelectedListener is called, so earlier selections are not reported.
     */
    private IVodOptionsMenu listener;

    public void setOnOptionSelectedListener(IVodOptionsMenu listener)
    {
        this.listener = listener;
    }

    public VodOptionsMenu(Context context) {
        super(context);
        setContext(context);
    }

    public VodOptionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public VodOptionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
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

        this.sortOption = findViewById(R.id.vg_option_sort);
        this.title = sortOption.findViewById(R.id.tv_spinner_title);
        this.title.setText(context.getString(R.string.option_sort));
        this.spinner = sortOption.findViewById(R.id.spinner);
        this.arrow = sortOption.findViewById(R.id.iv_spinner_arrow);

        // The spinner has the shared R.id.spinner id inside its group, so it gets a unique id.
        // Every next-focus direction points back at it, which keeps D-pad focus on this one
        // spinner.
        this.spinner.setId(R.id.s_sort);
        this.spinner.setNextFocusRightId(R.id.s_sort);
        this.spinner.setNextFocusLeftId(R.id.s_sort);
        this.spinner.setNextFocusUpId(R.id.s_sort);
        this.spinner.setNextFocusDownId(R.id.s_sort);

        BaseSpinnerAdapter adapter = new BaseSpinnerAdapter(context, R.array.sort);
        spinner.setAdapter(adapter);
        // Comes after setAdapter so the saved index refers to entries of the sort array.
        spinner.setSelection(TVApp.getSettings().getLastSortIndex());
        spinner.setArrow(arrow);
        spinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_UP);

        // Returning false lets the spinner still handle the touch and open. The arrow turns to 90
        // degrees on finger lift and back to 0 on either selection callback.
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    arrow.animate().rotation(90f);
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                arrow.animate().rotation(0f);
                // Passes the position within the sort array, not the item id.
                if (listener != null) listener.onSortSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                arrow.animate().rotation(0f);
            }
        });
    }

    /**
     * Always sends focus to the spinner, whatever the direction or previous rect, and reports
     * success either way.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        spinner.requestFocus();
        return true;
    }

    public void closeSpinners()
    {
        // The isOpened check means onClose is only called on an open spinner.
        if (spinner.isOpened()) spinner.onClose();
    }

    public boolean isAnySpinnerOpen()
    {
        return spinner.isOpened();
    }

}
