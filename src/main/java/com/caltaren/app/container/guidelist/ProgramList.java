/*
 * Guide list for programmes that adds three things to GuideList. Right on the D-pad opens the
 * details panel when the current item has info. Focus changes close that panel, record the time
 * focus was gained and restyle the selection and items. An adapter observer resyncs the current
 * index and relays out. The inherited mAdapterChanged flag links the observer to the focus
 * styling: while the flag is set, onFocusChanged leaves the selection and item alphas alone.
 */
package com.caltaren.app.container.guidelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.caltaren.app.activity.TvGuideActivity;
import com.caltaren.app.adapter.ProgramListAdapter;
import com.caltaren.brtvbox.R;

public class ProgramList extends GuideList {

    public ProgramList(final Context context) {
        super(context);
    }

    public ProgramList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramList(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The cast throws ClassCastException if the inherited adapter is anything other than a
     * ProgramListAdapter.
     */
    private ProgramListAdapter getAdapter() {
        return (ProgramListAdapter) mAdapter;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // Right is reported as handled even when the current item has no info, so the key
            // never reaches GuideList's own handling.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getAdapter().hasInfo(mCurItemIndex))
                    getActivity().openDetailsFragment();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        // The guide list's own styling runs first and is then replaced by this list's below.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Uptime is used rather than wall-clock time, so the stored focus time is not affected
            // by changes to the system clock.
            getActivity().closeDetailsFragment();
            mGainFocusTime = SystemClock.uptimeMillis();
        }

        // Skipped after an adapter change, because the observer below set mAdapterChanged and the
        // items may not yet match the new data.
        if (!mAdapterChanged) {
            final int selRes = gainFocus ? R.color.bg_selection_focus : R.color.bg_selection_nofocus;
            // Focused items are fully opaque; unfocused ones are drawn at half opacity.
            final float alpha = gainFocus ? 1f : .5f;

            mSelection.setBackgroundColor(getResources().getColor(selRes));
            notifyOnItemViewChangedListener(null, gainFocus);

            for (final ListElement elem : mItems) {
                elem.view.findViewById(R.id.vg_guide_item).setAlpha(alpha);
            }
        }
    }

    private TvGuideActivity getActivity() {
        return (TvGuideActivity) mContext;
    }

    /**
     * Freezing takes effect at once. Unfreezing waits 200 ms on the view's message queue and then
     * also clears the frozen and scroll-direction flags.
     */
    public void freezeAnimations(final boolean freeze) {
        if (freeze) {
            mRequestAnimationFreeze = freeze;
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRequestAnimationFreeze = false;
                    mIsAnimationFrozen = false;
                    mIsScrollingDown = false;
                    mIsScrollingUp = false;
                }
            }, 200l);
        }
    }

    /**
     * Both callbacks do the same work: flag the change, take the current index from the adapter's
     * selected programme and request a new layout.
     */
    public DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mAdapterChanged = true;
            mCurItemIndex = getAdapter().getSelectedProgramPosition();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mAdapterChanged = true;
            mCurItemIndex = getAdapter().getSelectedProgramPosition();
            requestLayout();
        }
    };

}
