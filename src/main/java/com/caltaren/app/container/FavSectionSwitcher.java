/*
 * An ImageButton that can add the custom picked attribute to its drawable state set, so a
 * state-list drawable can show a picked look.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.caltaren.brtvbox.R;

/**
 * Image button with an additional "picked" drawable state.
 */
public class FavSectionSwitcher extends ImageButton {
	private boolean picked;

	private static final int[] PICKED_STATE = { R.attr.state_picked };

	public FavSectionSwitcher(Context context) {
		super(context);
	}

	public FavSectionSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavSectionSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only stores the flag; the drawable state is not rebuilt here, so the look changes when the
	 * drawable state is next recomputed.
	 */
	public void setPicked(boolean picked) {
		this.picked = picked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Requests one extra slot so mergeDrawableStates has room for the single picked attribute.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (picked) {
			mergeDrawableStates(drawableState, PICKED_STATE);
		}
		return drawableState;
	}
}
