package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.caltaren.brtvbox.R;

/**
 * Screen cover view UI element base class
 */
public abstract class ItemCoverBase extends LinearLayout {

	/**
	 * Set in onFinishInflate; null before inflation finishes, so setItemSelected cannot run
	 * earlier.
	 */
	protected View mVgCoverContainer;

	protected int mColorRed;

	protected int mTextColorActive;

	protected int mTextColorInactive;

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public ItemCoverBase(Context context) {
		super(context);
		init();
	}

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ItemCoverBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ItemCoverBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	/**
	 * Subclasses must call this before using the colours, which stay 0 until it runs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        mVgCoverContainer = findViewById(R.id.vg_cover_container);

        mColorRed = getResources().getColor(R.color.selector_red_focused);

        mTextColorActive = getResources().getColor(R.color.text_color_active);
        mTextColorInactive = getResources().getColor(R.color.text_color_inactive);
    }

    /**
     * Called only after inflation; switches the container background and text colours.
     */
    abstract public void setItemSelected(boolean isSelected);
}
