/*
 * Shows adapter items as a vertical list whose selected item stays centred over a fixed highlight
 * view (the first child) while the other items slide past it under D-pad up and down. onLayout
 * works in two passes after each adapter change: the first measures the viewport and item height,
 * picks linear or cyclic mode and clears old views; the second runs populateItems, which fills the
 * list outward from the centre. scrollUp and scrollDown each add one view at the leading edge,
 * shift every child by one item height (animated, or instantly once key presses come fast enough),
 * then move the view at the trailing edge into the recycle bin. mItems pairs each child with its
 * adapter position, and the top and bottom index and offset fields track the two edges. Listeners
 * hear of selection and highlight changes.
 */
package com.caltaren.app.container.guidelist;

import android.animation.Animator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.caltaren.app.adapter.ProgramListAdapter;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Its first child must exist by the first layout pass that has an adapter: that child is the
 * highlight, and its measured height is used as the height of every item.
 */
public class GuideList extends FrameLayout {

    public static final int ITEMS_TO_EDGE = 3;

    private final String TAG = GuideList.class.getSimpleName();

    /**
     * Number of consecutive held-key scrolls after which steps move views at once instead of
     * animating.
     */
    private final int mScrollBatchSize = 5;
    /**
     * Once a scroll settles, mBottomOffset is the y of the lowest child and mBottomItemIndex is
     * that child's adapter position. populateItems sets both, and every scroll keeps this true.
     */
    private int mBottomOffset, mBottomItemIndex = 0; // bottom offset of a bottom view in a children list
    /**
     * Mirror of the bottom pair: the y and adapter position of the highest child once a scroll
     * settles.
     */
    private int mTopOffset, mTopItemIndex = 0; // upper offset of a top view in a children list
    protected Context mContext;

    /**
     * Taken in the adapter-change layout pass; every item position and the recycle size are
     * derived from these two values.
     */
    private int viewportHeight, itemHeight;
    protected BaseAdapter mAdapter;
    /**
     * Starts true so the first layout with an adapter builds the list. While it is true, onLayout
     * rebuilds all item views and onFocusChanged skips restyling.
     */
    protected boolean mAdapterChanged = true;
    /**
     * One entry per item view, in insertion order rather than screen order; lookups go by adapter
     * position. The highlight view is not in this list.
     */
    protected List<ListElement> mItems; // references to children

    private OnItemViewChangedListener mItemViewChangedListener;

    /**
     * Counts consecutive scrolls that found the held flag set. A scroll without the flag resets
     * the count to 0.
     */
    private int mScrollDownCount = 0, mScrollUpCount = 0;
    // can be used by descendants for freezing animation and not performing it again
    protected boolean mRequestAnimationFreeze;
    /**
     * Once set, presses are swallowed when the adapter is a ProgramListAdapter. This class only
     * ever sets it.
     */
    protected boolean mIsAnimationFrozen;

    /**
     * Set when an animated step starts and cleared by a message posted at its end. Keys arriving
     * meanwhile never start another step.
     */
    protected boolean mIsScrollingDown, mIsScrollingUp;
    /**
     * Set by a repeat faster than mAnimationDuration or by a press during an animated step. The
     * next scroll consumes it, and a runnable clears it one second after a step.
     */
    private boolean mKeyHeldDown, mKeyHeldUp;

    // mIsLinearMode is a flag indicating whether list needs to be scrolled in linear mode or not
    // linear mode is used for short lists, otherwise cyclic array used
    private boolean mIsLinearMode = false;

    /**
     * Adapter count cached in the adapter-change pass; wrap-around and end checks use this value,
     * not the live count.
     */
    protected int mAdapterItemsCount;
    private OnGuideListItemSelectedListener mOnItemSelectedListener;

    public static final int MODE_LINEAR = 1;
    public static final int MODE_CYCLIC = 2;

    /**
     * Adapter position of the centred item. resetList sets it, and each scroll moves it by one.
     */
    protected int mCurItemIndex = 0;
    private boolean mFilterDpadLeft;
    private boolean mFilterDpadRight;

    private RecycleBin recycleBin;
    /**
     * The highlight child sitting behind the centre item; its background follows focus.
     */
    protected View mSelection;
    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.5f);

    /**
     * Wall-clock time of the previous key-down. A gap shorter than mAnimationDuration counts as a
     * held key, e.g. presses 150 ms apart.
     */
    private long mLastKeyTime = 0;
    /**
     * Uptime of the last focus gain, used to drop left and right keys for 500 ms after it.
     */
    protected long mGainFocusTime;
    /**
     * Length in ms of one animated step; it is also the repeat threshold used in onKeyDown.
     */
    private final long mAnimationDuration = 200;

    // scheduler for delayed tasks
    Handler mHandler = new Handler();
    private boolean mInitialized = false;

    public void setInitialized(boolean isInitialized) {
        mInitialized = isInitialized;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setOnGuideListItemSelectedListener(OnGuideListItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemViewChangedListener(OnItemViewChangedListener listener) {
        mItemViewChangedListener = listener;
    }

    public int getCurItemIndex() {
        return mCurItemIndex;
    }

    public interface OnGuideListItemSelectedListener {
        public void onItemSelected(int position);
    }

    public interface OnItemViewChangedListener {
        public void onItemSelectionChange(View view, int position, boolean isSelected);
    }

    public interface OnGuideListItemSelectListener {
        public void onItemSelect(int id);
    }

    /**
     * An out-of-range position is turned into 0 later by populateItems. Setting the flag makes the
     * next layouts throw away every item view and rebuild around this position.
     */
    public void resetList(int position) {
        // simple reset
        mCurItemIndex = position;
        // blank everything in next onLayout() call
        mAdapterChanged = true;
        requestLayout();
    }

    /**
     * Stays true briefly after the last frame, until the posted flag reset runs.
     */
    public boolean isAnimationInProgress() {
        return mIsScrollingDown || mIsScrollingUp;
    }

    /**
     * Unknown values are ignored. Cyclic mode can still turn into linear at the next
     * adapter-change layout if the items do not exceed the viewport by at least one item height.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_LINEAR:
                mIsLinearMode = true;
                break;
            case MODE_CYCLIC:
                mIsLinearMode = false;
                break;
        }
    }

    public GuideList(Context context) {
        super(context);
        init(context);
    }

    public GuideList(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GuideList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setVerticalFadingEdgeEnabled(true);
        setHorizontalFadingEdgeEnabled(true);
        // Fade length in pixels. The getters below force the strengths and the enabled state.
        setFadingEdgeLength(100);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key code and time are checked, so both the down and the up events are
        // swallowed. Example: focus gained at uptime 10000 and right pressed at 10300 gives 300 <
        // 500, so the key is dropped.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && mFilterDpadRight
                && SystemClock.uptimeMillis() - mGainFocusTime < 500)
                || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && mFilterDpadLeft
                && SystemClock.uptimeMillis() - mGainFocusTime < 500)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setNeedFilterDpadLeft(boolean need) {
        mFilterDpadLeft = need;
    }

    public void setNeedFilterDpadRight(boolean need) {
        mFilterDpadRight = need;
    }

    @Override
    public int getHorizontalFadingEdgeLength() {
        return 100;
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        // View.draw clamps fade strengths to the range 0..1, so 100 gives full strength.
        return 100;
    }

    @Override
    public boolean isVerticalFadingEdgeEnabled() {
        return true;
    }

    public void setAdapter(BaseAdapter adapter) {
        // Stops the old adapter's changes from triggering relayouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        // A null adapter is not accepted here, because the observer is registered on it directly.
        mAdapter.registerDataSetObserver(mDataSetObserver);
        // set flag for populating the list with adapter's views
        mAdapterChanged = true;
        // schedule layout procedure
        requestLayout();
    }

    /**
     * Any data change rebuilds all item views on the next layout passes and keeps mCurItemIndex.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mAdapterChanged = true;
            requestLayout();
        }
    };

    boolean mIsPopulating;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // this method is executed several times, but we want it to work only once
        if (mIsPopulating) {
            // Second pass: FrameLayout lays out the existing children first, then the item views
            // are added and placed with setY. A further layout is posted so the views just added
            // get measured and laid out.
            super.onLayout(changed, left, top, right, bottom);
            populateItems(); // now our children are retrieved, so we can arrange 'em
            requestLayoutLater();
            mIsPopulating = false;
            // Clearing both flags ends the rebuild, so later passes take the plain FrameLayout
            // branch.
            mAdapterChanged = false;
        } else if (mAdapter != null) {
            // at first we need to make sure our adapter is there
            if (mAdapterChanged) {
                // flag indicating that the items are ready to be populated on the next layout pass
                mIsPopulating = true;
                // let's get the viewport first to find out how many items can we place therein
                viewportHeight = getMeasuredHeight();
                // Item views are appended with addView, so child 0 stays the highlight across
                // rebuilds.
                mSelection = getChildAt(0);
                itemHeight = mSelection.getMeasuredHeight();
                mAdapterItemsCount = mAdapter.getCount();
                // With an empty adapter the highlight is hidden and the list cannot take focus;
                // populateItems then adds nothing.
                mSelection.setVisibility(mAdapterItemsCount == 0 ? View.INVISIBLE : View.VISIBLE);
                setFocusable(mAdapterItemsCount != 0);
                int allItemsHeight = mAdapterItemsCount * itemHeight;
                // Example: items of 100 in a 500 viewport. Five items give 500 < 600, so linear.
                // Six give 600, not less, so the current mode stays. The OR keeps an already
                // linear mode.
                mIsLinearMode = mIsLinearMode || (allItemsHeight < viewportHeight + itemHeight);
                // On rebuilds the bin and list are reused and the current item views move into the
                // bin. On the first pass both are sized from the viewport, and that size is not
                // recalculated later.
                if (mItems != null && recycleBin != null) {
                    clearItems();
                } else {
                    int recycleSize = calculateRecycleSize();
                    recycleBin = new RecycleBin(recycleSize);
                    mItems = new ArrayList<>(recycleSize);
                }
                // Population waits for the next pass. mIsPopulating sends that pass to the
                // populate branch.
                requestLayoutLater();
            } else {
                super.onLayout(changed, left, top, right, bottom);
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    /**
     * Request layout in the next UI cycle
     */
    private void requestLayoutLater() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    private void clearItems() {
        // Each item view leaves the hierarchy and goes to the bin, where later getView calls can
        // reuse it as convertView.
        for (ListElement element : mItems) {
            removeView(element.view);
            recycleBin.recycle(element.view);
        }
        mItems.clear();
    }

    private int calculateRecycleSize() {
        // size of recycle is calculated from the items that fit between the center and an edge,
        // doubled for both halves, plus extra room for items scrolling in and out

        if (itemHeight > viewportHeight) {
            // The item is taller than the viewport, so only the centre item is kept.
            return 1;
        } else {
            // Items fitting between the centre and one edge, doubled for both halves, plus two for
            // views sliding in and out. Example: viewport 500, item 100 gives (250 - 50) / 100 + 1
            // = 3, and 3 * 2 + 2 = 8.
            int visible = (viewportHeight / 2 - itemHeight / 2) / itemHeight + 1;
            return visible * 2 + 2;
        }
    }

    private void populateItems() {
        if (mAdapterItemsCount == 0) {
            return;
        }

        // Catches a stale position after the data shrank or a bad resetList argument.
        if (mCurItemIndex >= mAdapterItemsCount || mCurItemIndex < 0) {
            mCurItemIndex = 0;
        }
        final boolean hasFocus = hasFocus();
        // first, place an item from middle
        mSelection.setVisibility(View.VISIBLE);
        // The ProgramList and SeriesList subclasses get a plain colour; other lists get drawables.
        if (this instanceof ProgramList || this instanceof SeriesList) {
            mSelection.setBackgroundColor(hasFocus() ? getResources().getColor(R.color.bg_selection_focus) : getResources().getColor(R.color.bg_selection_nofocus));
        } else {
            mSelection.setBackgroundResource(hasFocus ? R.drawable.tv_selected_focus : R.drawable.guide_item_nofocus);
        }
        // The centre item goes first, with a view from the bin passed to the adapter as
        // convertView.
        View v = mAdapter.getView(mCurItemIndex, recycleBin.obtainView(), this);
        // Top of the centred item. Example: 500 / 2 - 100 / 2 = 200.
        int indent = viewportHeight / 2 - itemHeight / 2;
        v.setY(indent);
        // Item content is dimmed to half alpha while the list has no focus.
        v.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1f : 0.5f);
        if (hasFocus) {
            // Only the centre item is reported as selected, and only when the list has focus.
            notifyOnItemViewChangedListener(v, true);
        }
        addView(v);

        mItems.add(new ListElement(v, mCurItemIndex));

        // place bottom items
        mBottomItemIndex = mCurItemIndex;
        mBottomOffset = indent;
        // Fills downward while the next item would still start its bottom edge inside the
        // viewport. Example: indent 200, item 100, viewport 500 places items at 300 and 400, then
        // stops because 500 is not < 500.
        while (mBottomOffset + itemHeight < viewportHeight) {
            // In cyclic mode, setting the index to -1 lets the increment below wrap from the last
            // position to 0; e.g. with 10 items, centre 8 is followed by 9, then 0.
            if (mBottomItemIndex == mAdapterItemsCount - 1) {
                if (mIsLinearMode) {
                    break;
                } else {
                    // to make it cyclic
                    mBottomItemIndex = -1;
                }
            }
            mBottomOffset += itemHeight;
            mBottomItemIndex++;
            v = mAdapter.getView(mBottomItemIndex, recycleBin.obtainView(), this);
            v.setY(mBottomOffset);
            v.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1f : 0.5f);
            addView(v);
            mItems.add(new ListElement(v, mBottomItemIndex));
        }

        // place top items
        mTopOffset = indent;
        if (mIsLinearMode) {
            mTopItemIndex = mCurItemIndex;
        } else {
            // Starting at the count lets the first decrement turn centre 0 into count - 1 in
            // cyclic mode.
            mTopItemIndex = mCurItemIndex;
            if (mTopItemIndex - 1 < 0) {
                mTopItemIndex = mAdapterItemsCount;
            }
        }
        // Fills upward until an item reaches or passes the top edge. Example: 200 gives 100, then
        // 0, then stops; with indent 250 it gives 150, 50, -50, leaving one item partly above the
        // edge.
        while (mTopOffset > 0) {
            if (mTopItemIndex == 0) {
                if (mIsLinearMode) {
                    break;
                } else {
                    // just to make it cyclic
                    mTopItemIndex = mAdapterItemsCount;
                }
            }
            mTopOffset -= itemHeight;
            mTopItemIndex--;
            v = mAdapter.getView(mTopItemIndex, recycleBin.obtainView(), this);
            v.setY(mTopOffset);
            addView(v);
            v.findViewById(R.id.vg_guide_item).setAlpha(hasFocus ? 1f : 0.5f);
            mItems.add(new ListElement(v, mTopItemIndex));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // No items exist before the first adapter-change pass, so the key goes unhandled.
        if (mItems == null) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long timeElapsed = System.currentTimeMillis() - mLastKeyTime;
            Log.d(TAG, "time elapsed: " + timeElapsed);
            mLastKeyTime = System.currentTimeMillis();
            switch (keyCode) {
                // Up selects the previous position, which slides the content down, hence
                // scrollDown.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mAdapter instanceof ProgramListAdapter && mIsAnimationFrozen) {
                        return true;
                    }
                    // A press during a downward step only marks the key held. It also cancels the
                    // pending reset so the repeat count survives; no new step starts.
                    if (mIsScrollingDown) {
                        mKeyHeldDown = true;
                        mHandler.removeCallbacks(mResetScrollDownRunnable);
                    } else {
                        if (timeElapsed < mAnimationDuration) {
                            mKeyHeldDown = true;
                        }
                        if (!mIsScrollingUp) {
                            // In linear mode the first position cannot move further up.
                            if (mIsLinearMode && mCurItemIndex == 0) {
                                // don't do anything when we're on the top of the list in linear mode
                            } else {
                                scrollDown();
                            }
                        }
                    }
                    return true;
                // Down selects the next position, which slides the content up, hence scrollUp.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mAdapter instanceof ProgramListAdapter && mIsAnimationFrozen) {
                        return true;
                    }
                    if (mIsScrollingUp) {
                        mKeyHeldUp = true;
                        mHandler.removeCallbacks(mResetScrollUpRunnable);
                    } else {
                        if (timeElapsed < mAnimationDuration) {
                            mKeyHeldUp = true;
                        }
                        if (!mIsScrollingDown) {
                            // In linear mode the last position cannot move further down.
                            if (mIsLinearMode && mCurItemIndex == mAdapterItemsCount - 1) {
                                // don't do anything when we're on the bottom of the list in linear mode
                            } else {
                                scrollUp();
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void scrollUp() {
        scrollUp(false);
    }

    protected void scrollDown() {
        scrollDown(false);
    }

    /**
     * Moves the selection to the next position: a view is added below the lowest one, every child
     * shifts up by one item height, then the top view is dropped. When isUnderScroll is true, no
     * listener is called.
     */
    public void scrollUp(boolean isUnderScroll) {
        View view, toAnimate;
        float headPosition;
        if (mKeyHeldUp) {
            mScrollUpCount++;
            mKeyHeldUp = false;
        } else {
            mScrollUpCount = 0;
        }
        if (mIsLinearMode) {
            // for linear mode
            if (mBottomOffset + itemHeight < viewportHeight || mBottomItemIndex == mAdapterItemsCount - 1) {
                mBottomOffset -= itemHeight;
            } else {
                // put tail item here
                headPosition = findViewByIndex(mBottomItemIndex).getY();
                int newIndex = mBottomItemIndex + 1;
                View newView = mAdapter.getView(newIndex, recycleBin.obtainView(), this);
                if (hasFocus()) {
                    newView.findViewById(R.id.vg_guide_item).setAlpha(1f);
                }
                newView.setY(headPosition + itemHeight);
                addView(newView);
                mItems.add(new ListElement(newView, newIndex));
                // we should update only after head element's view will be defined
                mBottomItemIndex = newIndex;
            }
        } else {
            // for cyclic mode
            headPosition = findViewByIndex(mBottomItemIndex).getY();
            // Wraps around, e.g. with 10 items, 9 is followed by 0.
            int newIndex = (mBottomItemIndex + 1) % mAdapterItemsCount; // next index
            view = mAdapter.getView(newIndex, recycleBin.obtainView(), this);
            view.findViewById(R.id.vg_guide_item).setAlpha(hasFocus() ? 1f : 0.5f);
            view.setY(headPosition + itemHeight);
            addView(view);
            mItems.add(new ListElement(view, newIndex));
            mBottomItemIndex = newIndex;
        }

        // this is a preparation for getting the following element view down
        View currentListItem = findViewByIndex(mCurItemIndex);
        // notify it's going to start animation with txt become a grey color
        if (!isUnderScroll) {
            notifyOnItemViewChangedListener(currentListItem, false);
        }
        if (mIsLinearMode) {
            mCurItemIndex++;
        } else {
            mCurItemIndex = (mCurItemIndex + 1) % mAdapterItemsCount; // next index
        }
        View nextItem = findViewByIndex(mCurItemIndex);

        // The counts 1 to 4 animate and the fifth moves instantly. Decrementing back to 4 makes
        // each further held scroll instant as well, until a scroll without the held flag resets
        // the count.
        if (mScrollUpCount == mScrollBatchSize) {
            // we'll reach the end and moving N items at once to avoid animation burst
            mScrollUpCount--;

            if (mRequestAnimationFreeze) {
                mIsAnimationFrozen = true;
                mRequestAnimationFreeze = false;
            }

            // Instant move: every child jumps up by one item height with no animation.
            for (int i = 0; i < mItems.size(); i++) {
                // we need to align elements by moving them vertically
                toAnimate = mItems.get(i).view;
                toAnimate.setY(toAnimate.getY() - itemHeight);
            }

            if (mIsLinearMode) {
                // Linear mode keeps one view above the top edge. While the top offset is still 0
                // or more, only the offset moves; after that, each step drops the top view.
                if (mTopOffset < 0) {
                    View oldView = detachItemByIndex(mTopItemIndex);
                    mTopItemIndex = mTopItemIndex + 1;
                    removeView(oldView);
                    recycleBin.recycle(oldView);
                } else {
                    mTopOffset -= itemHeight;
                }
            } else {
                // Cyclic mode drops the top view on every step, so the number of children stays
                // constant.
                View oldView = detachItemByIndex(mTopItemIndex);
                mTopItemIndex = (mTopItemIndex + 1) % mAdapterItemsCount;
                removeView(oldView);
                recycleBin.recycle(oldView);
            }

            if (!isUnderScroll) {
                // now notify it's been selected
                notifyItemSelected();
                // and is active now
                notifyOnItemViewChangedListener(nextItem, true);
            }

            // reset the held-key flag later
            mHandler.postDelayed(mResetScrollUpRunnable, 1000);
        } else {
            // case for scroll, when event processed no often
            mIsScrollingUp = true;
            // here we need to do animation to get next element on the center
            for (int i = 0; i < mItems.size(); i++) {
                View v = mItems.get(i).view;
                if (v == nextItem) {
                    final View finalNextItem = nextItem;
                    nextItem.animate().yBy(-itemHeight).setDuration(mAnimationDuration)
                            .setInterpolator(mInterpolator).setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    // it's time to remove first element invisible above the top
                                    if (mIsLinearMode) {
                                        if (mTopOffset < 0) {
                                            View oldView = detachItemByIndex(mTopItemIndex);
                                            mTopItemIndex = mTopItemIndex + 1;
                                            removeView(oldView);
                                            recycleBin.recycle(oldView);
                                        } else {
                                            mTopOffset -= itemHeight;
                                        }
                                    } else {
                                        View oldView = detachItemByIndex(mTopItemIndex);
                                        mTopItemIndex = (mTopItemIndex + 1) % mAdapterItemsCount;
                                        removeView(oldView);
                                        recycleBin.recycle(oldView);
                                    }

                                    if (!isUnderScroll) {
                                        // at this moment scroll completed and we can notify about another item is on center
                                        notifyItemSelected();
                                        notifyOnItemViewChangedListener(finalNextItem, true);
                                    }
                                    // The flag drops on a later message, so it is still set for
                                    // anything handled before then.
                                    finalNextItem.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsScrollingUp = false;
                                        }
                                    });
                                    // reset the held-key flag later
                                    mHandler.postDelayed(mResetScrollUpRunnable, 1000);

                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {
                                }
                            });
                } else {
                    // ViewPropertyAnimator keeps a listener between animations, so this clears one
                    // that an earlier step may have attached to this view.
                    v.animate().yBy(-itemHeight).setDuration(mAnimationDuration).setInterpolator(mInterpolator).setListener(null);
                }
            }
        }
    }

    /**
     * Scroll down simulation. iterating all scrollable elements to push them 1 position down and replace the bottom item by upper one
     *
     * @param isUnderScroll when true, listeners are not notified about the selection change
     */
    public void scrollDown(boolean isUnderScroll) {
        View viewToAnimate;
        float headPosition;
        if (mKeyHeldDown) {
            mScrollDownCount++;
            mKeyHeldDown = false;
        } else {
            mScrollDownCount = 0;
        }
        if (mIsLinearMode) {
            // for linear mode
            if (mTopOffset > 0 || mTopItemIndex == 0) {
                mTopOffset += itemHeight;
            } else {
                // put head item here
                headPosition = findViewByIndex(mTopItemIndex).getY();
                int newPosition = mTopItemIndex - 1;
                View newView = mAdapter.getView(newPosition, recycleBin.obtainView(), this);
                if (hasFocus()) {
                    newView.findViewById(R.id.vg_guide_item).setAlpha(1f);
                }
                newView.setY(headPosition - itemHeight);
                addView(newView);
                mItems.add(new ListElement(newView, newPosition));
                // we should update only after head element's view will be defined
                mTopItemIndex = newPosition;
            }
        } else {
            // for cyclic mode
            headPosition = findViewByIndex(mTopItemIndex).getY();
            int newPosition = mTopItemIndex - 1; // previous index
            // Wraps around, e.g. position 0 is preceded by count - 1.
            if (newPosition < 0) {
                newPosition = mAdapterItemsCount - 1;
            }
            viewToAnimate = mAdapter.getView(newPosition, recycleBin.obtainView(), this);
            viewToAnimate.findViewById(R.id.vg_guide_item).setAlpha(hasFocus() ? 1f : 0.5f);
            viewToAnimate.setY(headPosition - itemHeight);
            addView(viewToAnimate);
            mItems.add(new ListElement(viewToAnimate, newPosition));
            mTopItemIndex = newPosition;
        }

        // this is a preparation for getting the above element view focused
        View currentListItem = findViewByIndex(mCurItemIndex);
        // notify it's going to start animation with txt be grey
        if (!isUnderScroll) {
            notifyOnItemViewChangedListener(currentListItem, false);
        }
        if (mIsLinearMode) {
            mCurItemIndex--;
        } else {
            mCurItemIndex--;
            if (mCurItemIndex < 0) {
                mCurItemIndex = mAdapterItemsCount - 1;
            }
        }
        View nextItem = findViewByIndex(mCurItemIndex);

        // As in scrollUp, the fifth held scroll and every one after it move instantly, because the
        // count is decremented back to 4.
        if (mScrollDownCount >= mScrollBatchSize) {
            mScrollDownCount--;

            if (mRequestAnimationFreeze) {
                mIsAnimationFrozen = true;
                mRequestAnimationFreeze = false;
            }

            for (int i = 0; i < mItems.size(); i++) {
                // we need to align elements by moving them vertically
                viewToAnimate = mItems.get(i).view;
                viewToAnimate.setY(viewToAnimate.getY() + itemHeight);
            }
            if (mIsLinearMode) {
                // Linear mode drops the bottom view once it would sit wholly below the viewport;
                // otherwise only the offset moves. Example: offset 500, item 100, viewport 500
                // gives 600 > 500, so the view is dropped.
                if (mBottomOffset + itemHeight > viewportHeight) {
                    View oldView = detachItemByIndex(mBottomItemIndex);
                    mBottomItemIndex = mBottomItemIndex - 1;
                    removeView(oldView);
                    recycleBin.recycle(oldView);
                } else {
                    mBottomOffset += itemHeight;
                }
            } else {
                // Cyclic mode drops the bottom view on every step, keeping the number of children
                // constant.
                View oldView = detachItemByIndex(mBottomItemIndex);
                int newIndex = mBottomItemIndex - 1;
                if (newIndex < 0) {
                    newIndex = mAdapterItemsCount - 1;
                }
                mBottomItemIndex = newIndex;
                removeView(oldView);
                recycleBin.recycle(oldView);
            }

            if (!isUnderScroll) {
                // now notify it's been selected
                notifyItemSelected();
                // and is active now
                notifyOnItemViewChangedListener(nextItem, true);
            }

            // reset the held-key flag later
            mHandler.postDelayed(mResetScrollDownRunnable, 1000);
        } else {
            // case for scroll, when event processed no often
            mIsScrollingDown = true;
            // here we need to do animation to get next element on the center
            for (int i = 0; i < mItems.size(); i++) {
                View v = mItems.get(i).view;
                if (v == nextItem) {
                    final View finalNextItem = nextItem;
                    nextItem.animate().yBy(itemHeight).setDuration(mAnimationDuration)
                            .setInterpolator(mInterpolator).setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    // it's time to remove last element invisible below the bottom
                                    if (mIsLinearMode) {
                                        if (mBottomOffset + itemHeight > viewportHeight) {
                                            View oldView = detachItemByIndex(mBottomItemIndex);
                                            mBottomItemIndex = mBottomItemIndex - 1;
                                            removeView(oldView);
                                            recycleBin.recycle(oldView);
                                        } else {
                                            mBottomOffset += itemHeight;
                                        }
                                    } else {
                                        View oldView = detachItemByIndex(mBottomItemIndex);
                                        int newIndex = mBottomItemIndex - 1;
                                        if (newIndex < 0) {
                                            newIndex = mAdapterItemsCount - 1;
                                        }
                                        mBottomItemIndex = newIndex;
                                        removeView(oldView);
                                        recycleBin.recycle(oldView);
                                    }
                                    if (!isUnderScroll) {
                                        // at this moment scroll completed and we can notify about another item is on center
                                        notifyItemSelected();
                                        notifyOnItemViewChangedListener(finalNextItem, true);
                                    }
                                    // The flag drops on a later message, so keys handled before
                                    // then still see a scroll in progress.
                                    finalNextItem.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsScrollingDown = false;
                                        }
                                    });
                                    // reset the held-key flag later
                                    mHandler.postDelayed(mResetScrollDownRunnable, 1000);

                                    if (mRequestAnimationFreeze) {
                                        mIsAnimationFrozen = true;
                                        mRequestAnimationFreeze = false;
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                }
                            });
                } else {
                    // Clears a listener left on this view's animator by an earlier step.
                    v.animate().yBy(itemHeight).setDuration(mAnimationDuration).setInterpolator(mInterpolator).setListener(null);
                }
            }
        }
    }

    Runnable mResetScrollDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Without this, a held flag from a burst long ago would make the next single press
            // count as a repeat.
            mKeyHeldDown = false;
        }
    };

    Runnable mResetScrollUpRunnable = new Runnable() {
        @Override
        public void run() {
            mKeyHeldUp = false;
        }
    };

    private void notifyItemSelected() {
        if (mOnItemSelectedListener != null) {
            // Reports the position already moved to the new centre.
            mOnItemSelectedListener.onItemSelected(mCurItemIndex);
        }
    }

    protected void notifyOnItemViewChangedListener(View view, boolean isSelected) {
        if (mItemViewChangedListener != null) {
            // A null view means the centre view. The position passed is always mCurItemIndex,
            // which still holds the old position when a scroll reports the deselection.
            view = (view == null) ? findViewByIndex(mCurItemIndex) : view;
            mItemViewChangedListener.onItemSelectionChange(view, mCurItemIndex, isSelected);
        }
    }

    /**
     * Returns the first view with that adapter position, or null if no child holds it.
     */
    private View findViewByIndex(int index) {
        for (ListElement e : mItems) {
            if (e.index == index) {
                return e.view;
            }
        }
        return null;
    }

    private View detachItemByIndex(int index) {
        for (ListElement e : mItems) {
            if (e.index == index) {
                View v = e.view;
                // Removing during the for-each is allowed only because the loop returns right
                // away.
                mItems.remove(e);
                return v;
            }
        }
        return null;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Starts the 500 ms window in which dispatchKeyEvent drops filtered left and right
            // keys.
            mGainFocusTime = SystemClock.uptimeMillis();
        }
        // if we are in the middle of adapter changing we don't need this (this can happen if focus changes before the first onLayout() call)
        if (!mAdapterChanged) {
            //  for descendants (to make adapters process focus change)
            float alpha;
            int resId = 0;
            if (gainFocus) {
                alpha = 1f;
                resId = R.drawable.tv_selected_focus;
            } else {
                alpha = 0.5f;
                resId = R.drawable.guide_item_nofocus;
            }
            mSelection.setBackgroundResource(resId);

            notifyOnItemViewChangedListener(null, gainFocus);

            // Every item's content goes to full or half alpha, matching what populateItems
            // applies.
            for (ListElement e : mItems) {
                e.view.findViewById(R.id.vg_guide_item).setAlpha(alpha);
            }
        }
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // An empty list draws no fade; otherwise the clamped value gives full strength.
        return getChildCount() == 0 ? 0.0f : 100;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return getChildCount() == 0 ? 0.0f : 100;
    }
}
