/*
 * Draws a vertical column of square page markers: a larger active-colour square at currentIndex
 * and smaller inactive squares elsewhere. setCount triggers a new layout, while setCurrentItem
 * only triggers a redraw; onDraw places the squares from the top using sizes from dimension
 * resources.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caltaren.brtvbox.R;

/**
 * Simple vertical indicator that indicates the current active page number while
 * scrolling vertically
 */
public class PageControl extends View {
	private int currentIndex;
	private int pageCount;

	private int activeSize = getResources().getDimensionPixelSize(R.dimen.active_page_indicator_size);
	private int inactiveSize = getResources().getDimensionPixelSize(R.dimen.inactive_page_indicator_size);
	/**
	 * Half the size difference, used to inset each small square vertically inside a slot as tall
	 * as an active square.
	 */
	private int edgeOffset = (activeSize - inactiveSize) / 2;
	private int itemStep = activeSize;

	private Paint activePaint = new Paint();
	private Paint inactivePaint;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		activePaint.setColor(getResources().getColor(R.color.text_color_active));
		inactivePaint = new Paint();
		inactivePaint.setColor(getResources().getColor(R.color.text_color_inactive));
	}

	public void setCount(int count) {
		pageCount = count;
		requestLayout();
	}

	public void setCurrentItem(int index) {
		currentIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each slot is activeSize plus an itemStep gap. With sizes 20 and 10 and page 1 of 3
		// active, the squares fall at 5..15, 40..60 and 85..95.
		int offset = edgeOffset;
		for (int i = 0; i < pageCount; ++i) {
			if (i == currentIndex) {
				offset = offset - edgeOffset;
				canvas.drawRect(0, offset, activeSize, offset + activeSize, activePaint);
				offset = offset + activeSize + itemStep + edgeOffset;
			} else {
				canvas.drawRect(0, offset, inactiveSize, offset + inactiveSize, inactivePaint);
				offset = offset + inactiveSize + itemStep + 2 * edgeOffset;
			}
		}
	}
}
