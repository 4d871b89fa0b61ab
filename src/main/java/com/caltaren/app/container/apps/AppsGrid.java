package com.caltaren.app.container.apps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.caltaren.app.activity.AppsActivity;
import com.caltaren.brtvbox.R;

public class AppsGrid extends FrameLayout {

    /**
     * One page holds at most 35 items; children past that count are never laid out.
     */
    public static final int MAX_ITEMS_ON_PAGE = 5 * 7; // 5 rows * 7 columns
    private final int columnCount = 7; // maximum columns on page
    private int pageIndex = -1; // grid index in pager
    private boolean singlePage = true; // flag -- there is only one page in pager
    private Context context = null;
    private int itemMargin = 0; // offset between icons
    private int focusedElementIndex = 0; // index of the focused grid element
    private int rowCount = 0;

    public AppsGrid(Context context) {
        super(context);
        init(context);
    }

    public AppsGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppsGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        itemMargin = (int) this.context.getResources().getDimension(R.dimen.app_icon_margin);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // calculate layout:
        final int count = Math.min(getChildCount(), MAX_ITEMS_ON_PAGE);
        // rowCount holds the number of rows used, rounded up. For example, 10 children give
        // 10 / 7 = 1, plus 1 for the remainder, so 2 rows.
        this.rowCount = (count / columnCount + ( (count % columnCount) > 0 ? 1 : 0));
        
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            // The tag carries the child's index on this page. The focus and click listeners parse
            // it back, so it must be set before either can fire.
            view.setTag(i);
            view.setOnFocusChangeListener(focusListener);
            view.setOnClickListener(clickListener);
            
            final int y = i / columnCount;
            final int x = i % columnCount;
            final int iw = view.getMeasuredWidth();
            final int ih = view.getMeasuredHeight();
            // Columns are spaced by the icon margin, but rows touch each other. For example,
            // column 2 with width 100 and margin 10 starts at x = 220.
            final int baseX = x * (iw + itemMargin);
            final int baseY = y * ih;

            // From the top row, up moves to the previous-page target. On a single page, focus
            // stays on the item.
            if (y == 0) {
                view.setNextFocusUpId(singlePage ? view.getId() : R.id.prev_page_listener);
            }
            
            // This is true for every item with no child below it, not just the last row. With 10
            // children, items 3 to 9 qualify, since 3 + 7 >= 10.
            if ((i + columnCount) >= count) {
                view.setNextFocusDownId(singlePage ? view.getId() : R.id.next_page_listener);
            }

            view.layout(baseX, baseY, baseX + iw, baseY + ih);
        }
    }
    
    // listen focused view and store its index:
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                focusedElementIndex = Integer.parseInt(v.getTag() .toString());
            }
        };
    };
    
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            // The index passed to launchApp is the position in the whole list. Clicks do nothing
            // unless the host is an AppsActivity.
            if (context instanceof AppsActivity) {
            	((AppsActivity) context).launchApp( pageIndex * MAX_ITEMS_ON_PAGE + Integer.parseInt(v.getTag().toString()) );
            }
        };
    };

    public int getFocusedElementIndex() {
        
        return focusedElementIndex;
    }

    public void requestFocus(boolean isUpDirection, int focusedColumnIndex) {
        
        final int count = getChildCount();
        if(count == 0) { // no children
            return;
        }
        
        /* Focus the view in the given column. The last row may be not full,
         * so the index is limited by the children count.
         */
        
        final int column;
        if (isUpDirection) { // focus the given column on the first row
            // The column is wrapped to 0..6, then capped by the child count. For example, with 3
            // children, column 5 focuses child 2.
            column = focusedColumnIndex % columnCount;
            getChildAt(Math.min(column, count - 1)).requestFocus();
            
        } else { // focus the given column on the last row
            // rowCount comes from the last layout. Before the first layout it is 0, so the first
            // row is used.
            int lastRow = Math.max(rowCount - 1, 0);
            int indexToFocus = lastRow * columnCount + focusedColumnIndex;
            if (indexToFocus > count - 1) { // we not have so much icons in the row
                if (lastRow == 0) {
                    indexToFocus = count - 1;
                } else {
                    // If the last row is too short, the same column one row up is used. For
                    // example, with 10 children and column 5, index 12 is out of range, so 5 is
                    // focused.
                    indexToFocus = (lastRow - 1) * columnCount + focusedColumnIndex;
                }
            }
            getChildAt(indexToFocus).requestFocus();
        }
        
    };

    // listen request focus:
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    	// Any focus request lands on the first child, whatever the direction. It returns false
    	// only when the grid is empty.
    	boolean result = false;
        if (this.getChildCount() > 0) {
            getChildAt(0).requestFocus();
            result = true;
        }
        return result;
    }

    public int getPageIndex() {
        return pageIndex;
    }
    
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
    
    // set 'Single Page' flag:
    public void setSinglePage(boolean singlePage) {
        this.singlePage = singlePage;
    }
    
}
