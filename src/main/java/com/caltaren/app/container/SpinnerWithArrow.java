package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class SpinnerWithArrow extends Spinner {
	private boolean opened;
	private View arrowView;
	private int animationDirection;

	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;

	public SpinnerWithArrow(Context context) {
		super(context);
	}

	public SpinnerWithArrow(Context context, int mode) {
		super(context, mode);
	}

	public SpinnerWithArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerWithArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpinnerWithArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Any direction other than UP or DOWN, including the default 0, leaves the arrow unrotated.
	 */
	@Override
	public boolean performClick() {
		if (arrowView != null) {
			switch (animationDirection) {
			case DIRECTION_UP:
				arrowView.animate().rotation(-90f);
				break;
			case DIRECTION_DOWN:
				arrowView.animate().rotation(90f);
				break;
			}
		}

		// Set even without an arrow view; only onClose clears it.
		opened = true;

		return super.performClick();
	}

	/**
	 * @return True if dropped down
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * Resets the opened state and rotates the arrow back
	 */
	public void onClose() {
		opened = false;

		if (arrowView != null) {
			arrowView.animate().rotation(0f);
		}
	}

	/**
	 * View for animated rotation
	 * 
	 * @param view
	 *            view rotated when the spinner opens and closes
	 */
	public void setArrow(View view) {
		arrowView = view;
	}

	/**
	 * Sets direction of image rotation
	 * 
	 * @param direction
	 *            DIRECTION_UP rotates by -90 degrees, DIRECTION_DOWN by 90 degrees
	 */
	public void setAnimationDirection(int direction) {
		animationDirection = direction;
	}
}
