package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.brtvbox.R;

/**
 * On-demand screen cover view UI element
 */
public class ItemCover extends ItemCoverBase {

	private ImageView coverImage;

	private TextView nameText;

	private TextView yearText;

    private int inactiveYearColor;

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public ItemCover(Context context) {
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
	public ItemCover(Context context, AttributeSet attrs) {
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
	public ItemCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Same lookup as the base class, so the field is set even if the base layout lookup
		// changes.
		mVgCoverContainer = findViewById(R.id.vg_cover_container);
		coverImage = findViewById(R.id.iv_vod_movie_cover);
		nameText = findViewById(R.id.tv_vod_movie_name);
		yearText = findViewById(R.id.tv_vod_movie_year);

        // The year uses its own inactive colour, which the base class does not load.
        inactiveYearColor = getResources().getColor(R.color.text_color_year_inactive);

		// Must come after the view lookups and after super.onFinishInflate(), which loads the
		// active and inactive colours this call reads.
		setItemSelected(false);
	}

	/**
	 * Fills this cell with information from the given OnDemandItem json object.
	 * 
	 * @param movie
	 *            the json object from which to fill information
	 * @param type
	 *            cover image type passed to TVApp.assignAsync
	 */
	public void setItem(ContentService.OnDemandItem movie, int type) {
		// Cleared first so a reused cell never shows the previous movie's cover; when
		// checkAdvisory() fails the cover stays blank.
		coverImage.setImageBitmap(null);

		if (movie.checkAdvisory()) {
			TVApp.assignAsync(coverImage, movie.id, type);
		}

		nameText.setText(movie.name);

		yearText.setText(TextUtils.getYear(movie));
	}

    @Override
    public void setItemSelected(boolean isSelected) {
        mVgCoverContainer
                .setBackgroundResource(isSelected ? R.drawable.cover_selector : R.drawable.cover_selector_inactive);
        nameText.setTextColor(isSelected ? mTextColorActive : mTextColorInactive);
        // Active state shares the base colour; inactive uses the year-specific colour.
        yearText.setTextColor(isSelected ? mTextColorActive : inactiveYearColor);
    }
}
