/*
 * Shows a radio channel as a cover cell. onFinishInflate binds the container, image and name views
 * after the base class has read its colours. setItem clears the image, loads a new one only if the
 * channel passes its advisory check, and sets the name. setItemSelected swaps the background and
 * the name colour.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.brtvbox.R;

public class ItemRadioCover extends ItemCoverBase {

	private ImageView coverImage;
	private TextView nameText;

	public ItemRadioCover(Context context) {
		super(context);
		init();
	}

	public ItemRadioCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemRadioCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        mVgCoverContainer = findViewById(R.id.vg_cover_container);

		coverImage = findViewById(R.id.iv_radio_cover);
		nameText = findViewById(R.id.tv_radio_name);
    }

	/**
	 * The old bitmap is cleared first, so when checkAdvisory() fails the cover stays blank. Image
	 * type 10 is fixed.
	 */
	public void setItem(ContentService.Channel radio) {
		coverImage.setImageBitmap(null);
		if (radio.checkAdvisory()) {
			TVApp.assignAsync(coverImage, radio.id, TVApp.IMAGE_TYPE_CHANNEL_FOR_PLAYER);
		}
		nameText.setText(radio.name);
	}

	@Override
    public void setItemSelected(boolean isSelected) {
        // Needs onFinishInflate to have run first; before that the container is null and the
        // colour fields still hold 0.
        mVgCoverContainer.setBackgroundResource(isSelected ? R.drawable.cover_selector : R.drawable.cover_selector_inactive);
        nameText.setTextColor(isSelected ? mTextColorActive : mTextColorInactive);
    }
}
