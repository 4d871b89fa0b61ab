/*
 * Abstract details screen for one program item. onActivityCreated parses the item from the JSON
 * argument and binds the shared views; fillInfo then fills them, using the subclass's initCover
 * and the mOnFavButtonClickListener and image-type fields. The Rate button and the screenshot
 * thumbnails open overlays that share one shadow view and block focus inside parentContainer;
 * onBackPressed closes them. catchKeyEvent and the viewer's key listener move through screenshots
 * with slide animations that prefetch neighbours. Callbacks from the favorite and rating tasks
 * update mItem and its labels, but only while an activity is attached.
 */
package com.caltaren.app.fragment.details;

import android.animation.Animator;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.DetailsContainingActivity;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonApiObject;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.task.TaskRateItem;
import com.caltaren.app.utils.Logger;
import com.caltaren.brtvbox.R;

import java.lang.reflect.Method;

public abstract class BaseDetailsFragment extends Fragment implements
		AppCache.ImageLoadedInterface, TaskAddToFavorite.ITaskAddToFavoriteListener,
		TaskDeleteFavorites.ITaskDeleteFavorites, TaskRateItem.ITaskRateItemListener
{
	/**
	 * Argument key for the item serialized as JSON; it is parsed with the shared Gson in
	 * onActivityCreated.
	 */
	public static final String KEY_PROGRAM_KEY = "ProgramGuideItem";
	public static final String KEY_PREVIEW_IMAGE_TYPE = "PreviewImageType";
	public static final String KEY_FULLSIZED_IMAGE_TYPE = "FullsizedImageType";
	public static final String KEY_FULLSCREEN_OPTIMIZED = "FullscreenOptimized";

	protected Bundle mBundle;
	/**
	 * Supplied by the subclass and attached to the Fav button when fillInfo runs.
	 */
	protected View.OnClickListener mOnFavButtonClickListener;

	protected Button mBFav;
	protected Button mBWatch;
	protected Button mBRate;
	protected ImageView mIvCover;
	protected LinearLayout mLlScreenshots;
	protected ContentService.ProgramGuideItem mItem;
	protected ImageView mIvPanelMore;
	/**
	 * Image type passed to TVApp.assignAsync for thumbnails; mScreenshotType is the one used for
	 * the full-size viewer.
	 */
	protected int mPreviewType;
	protected int mScreenshotType;

	private View descriptionContainer;
	/**
	 * Index of the screenshot shown in the full viewer. It is set from a thumbnail's tag and moved
	 * by one after each slide. Callers check it against 0 and the thumbnail count first.
	 */
	private int screenshotIndex;
	private RatingBar bigRatingBar;
	private TextView ratingExplanationText;
	private TextView titleText;
	private RatingBar userRatingBar;
	private ViewGroup parentContainer;
	private View screenshotShadow;
	private ImageView fullScreenshotView;
	private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);
	/**
	 * Becomes true when the outgoing slide starts and false only when the incoming slide ends, so
	 * presses during the whole swap are ignored.
	 */
	private boolean isScreenshotAnimating;
	private boolean isPanelExpanded;
	/**
	 * Blocks a second expand or collapse while the description height is animating;
	 * isPanelExpanded decides which one the arrow runs and which arrow drawable is shown.
	 */
	private boolean isPanelAnimating;
	private TextView descriptionText;
	/**
	 * Kept after the rating task starts so the confirmation toast can show the value the user
	 * picked.
	 */
	private int selectedRating;

	public int getItemId()
	{
		// -1 signals that no item has been parsed yet.
		return mItem == null ? -1 : mItem.id;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The arguments must carry the item JSON under KEY_PROGRAM_KEY.
		mItem = JsonApiObject.getGson().fromJson(getArguments().getString(KEY_PROGRAM_KEY), ContentService.ProgramGuideItem.class);

		parentContainer = getView().findViewById(R.id.vg_parent_container);
		mBFav = getView().findViewById(R.id.b_fav);
		mBFav.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				Logger.v();
			}
		});
		mBWatch = getView().findViewById(R.id.b_watch);
		mBRate = getView().findViewById(R.id.b_rate);
		mIvCover = getView().findViewById(R.id.iv_program_cover);
		titleText = getView().findViewById(R.id.tv_title);
		descriptionContainer = getView().findViewById(R.id.sv_item_description_container);
		descriptionText = getView().findViewById(R.id.tv_item_description);
		mIvPanelMore = getView().findViewById(R.id.iv_panel_more);

		mLlScreenshots = getView().findViewById(R.id.vg_screenshots);
		screenshotShadow = getView().findViewById(R.id.v_fragment_shadow);
		fullScreenshotView = getView().findViewById(R.id.iv_full_screenshot_image);
		bigRatingBar = getView().findViewById(R.id.rb_user_rating_big);
		ratingExplanationText = getView().findViewById(R.id.tv_rating_explanation);
		userRatingBar = getView().findViewById(R.id.rb_user_rating);

		mBWatch.requestFocus();
	}

	/**
	 * Must run after onActivityCreated, because it reads mItem and the bound views.
	 */
	protected void fillInfo()
	{
		titleText.setText(mItem.name);
		setupDescription();
		initCover();
		setupFavorite();
		// A rating of zero or less leaves the small bar at its layout default.
		if (mItem.rating > 0.0)
		{
			userRatingBar.setRating((float) mItem.rating);
		}
		// Rate opens an overlay. Blocking parentContainer's descendants keeps D-pad focus on the
		// big bar until onBackPressed unblocks it.
		mBRate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				screenshotShadow.setVisibility(View.VISIBLE);
				bigRatingBar.setVisibility(View.VISIBLE);
				ratingExplanationText.setVisibility(View.VISIBLE);
				parentContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				bigRatingBar.requestFocus();
				bigRatingBar.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The rating is truncated, so 3.5 becomes 3. A value of 0 sends nothing
						// and leaves the overlay open.
						selectedRating = (int) bigRatingBar.getRating();
						if (selectedRating != 0.0f)
						{
							TaskRateItem task = new TaskRateItem(mItem, selectedRating, BaseDetailsFragment.this);
							task.execute();
							// Closes the overlay and resets the big bar right away. The server
							// result arrives later in onTaskResult.
							onBackPressed();
						}
					}
				});
			}
		});
	}

	protected abstract void initCover();

	/**
	 * Called once the description has been measured. The default ignores the flag and builds the
	 * screenshot strip, so an override that skips super leaves the strip empty.
	 */
	protected void onPanelMoreInitialized(boolean visible) {

		populateScreenshots();
	}

	private void populateScreenshots()
	{
		// With one image or none, no strip is built. catchKeyEvent then sees no children and
		// ignores keys.
		if (mItem.imageCount > 1)
		{
			// Cleared first so a repeated call does not add a second set of thumbnails.
			mLlScreenshots.removeAllViews();
			View.OnClickListener screenshotClickListener = new ScreenshotClickListener();

			for (int i = 0; i < mItem.imageCount; i++)
			{
				View screenshotView = getActivity().getLayoutInflater().inflate(R.layout.screenshot_preview, mLlScreenshots, false);
				// The tag holds the screenshot index, which ScreenshotClickListener reads back
				// with parseInt.
				screenshotView.setTag(i);
				screenshotView.setOnClickListener(screenshotClickListener);
				mLlScreenshots.addView(screenshotView);
				screenshotView.setNextFocusDownId(R.id.vg_screenshots);
			}
			// A second pass runs once every child exists, so child i gets image i. Passing this
			// means onImageLoaded runs for thumbnails too.
			for (int i = mItem.imageCount - 1; i >= 0; i--)
			{
				View child = mLlScreenshots.getChildAt(i);
				TVApp.assignAsync((ImageView) child.findViewById(R.id.iv_screenshot_preview),
						mItem.id, mPreviewType, View.VISIBLE, i, this);
			}
		}
	}

	private void setupDescription()
	{
		descriptionText.setText(mItem.description);

		// Posted so the text has been laid out and has a width, which measureViewHeight uses as
		// its limit.
		descriptionText.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() != null)
				{
					int textHeight = measureViewHeight(descriptionText);
					// The arrow is kept when measurement fails (-1) or the full text is taller
					// than description_height. For example, a limit of 200 px and text of 350 px
					// keeps it; 150 px hides it.
					if ((textHeight == -1) || (textHeight > getResources().getDimension(R.dimen.description_height)))
					{
						mIvPanelMore.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{

							@Override
							public void onFocusChange(View v, boolean hasFocus)
							{
								if (hasFocus)
								{
									mIvPanelMore.setImageResource(isPanelExpanded ? R.drawable.panel_more_up_focus : R.drawable.panel_more_down_focus);
								}
								else
								{
									mIvPanelMore.setImageResource(isPanelExpanded ? R.drawable.panel_more_up : R.drawable.panel_more_down);
								}
							}
						});
						mIvPanelMore.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								if (isPanelExpanded)
								{
									collapseDescription(descriptionContainer);
								}
								else
								{
									expandDescription(descriptionContainer);
								}

							}
						});
					}
					else
					{
						mIvPanelMore.setVisibility(View.GONE);
					}

					onPanelMoreInitialized(mIvPanelMore.getVisibility() == View.VISIBLE);
				}
			}
		});
	}

	private void setupFavorite()
	{
		updateFavoriteText();
		mBFav.setOnClickListener(mOnFavButtonClickListener);
	}

	private void updateFavoriteText()
	{
		// The label follows mItem.bookmarked, so it must be called again after every change to
		// that flag.
		mBFav.setText(mItem.bookmarked ? getResources().getString(R.string.button_remove_from_favorite)
				: getResources().getString(R.string.button_add_to_favorite));
	}

	protected abstract void onFavUpdated();

	@Override
	public void onImageLoaded(Bitmap image)
	{
		if (mIvCover.getVisibility() != View.VISIBLE)
		{
			mIvCover.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTaskResult(TaskAddToFavorite sender, Integer result)
	{
		if (getActivity() != null)
		{
			// A result of 0 leaves the flag unchanged; any other value marks the item bookmarked.
			mItem.bookmarked = (result == 0) ? mItem.bookmarked : true;
			updateFavoriteText();
			onFavUpdated();
		}
	}

	@Override
	public void onTaskResult(TaskDeleteFavorites sender, Integer result)
	{
		// The delete callback ignores a null result. Otherwise 0 keeps the flag and any other
		// value clears it.
		if (result != null && getActivity() != null)
		{
			mItem.bookmarked = (result == 0) ? mItem.bookmarked : false;
			updateFavoriteText();
			onFavUpdated();
		}
	}

	@Override
	public void onTaskError()
	{
		if (getActivity() != null)
		{
			Toast.makeText(getActivity(), "Couldn't add to favorite",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void requestFavFocus()
	{
		mBFav.requestFocus();
	}

	@Override
	public void onTaskResult(TaskRateItem task, JsonService.ProtoItem item, int ratersCount, double rating)
	{
		if (getActivity() == null)
		{
			return;
		}
		// A returned rating equal to the stored one is taken as a repeat vote. Otherwise the new
		// rating is stored, shown and pushed to the host activity, whose cast requires a
		// DetailsContainingActivity.
		if (mItem.rating == rating)
		{
			Toast.makeText(getActivity(), "You already rated this", Toast.LENGTH_SHORT).show();
		}
		else
		{
			mItem.rating = rating;
			userRatingBar.setRating((float) mItem.rating);
			((DetailsContainingActivity) getActivity()).updateItemRating(mItem.id, mItem.rating);
			// Shows the picked value, not the returned rating; for example, picking 4 shows the
			// your_appraisal text followed by 4/5.
			Toast.makeText(getActivity(), getString(R.string.your_appraisal) + selectedRating + "/5", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true only when an overlay was closed, so the caller can handle other back presses.
	 * The shadow and focus blocking are reset either way, and the rating overlay is checked before
	 * the viewer.
	 */
	public boolean onBackPressed()
	{
		boolean handled = true;
		screenshotShadow.setVisibility(View.GONE);
		parentContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		if (bigRatingBar.getVisibility() == View.VISIBLE)
		{
			bigRatingBar.setVisibility(View.GONE);
			bigRatingBar.setRating(0);
			ratingExplanationText.setVisibility(View.GONE);
			mBRate.requestFocus();
		}
		else if (fullScreenshotView.getVisibility() == View.VISIBLE)
		{
			fullScreenshotView.setVisibility(View.GONE);
			// Dropping the bitmap means the next opened screenshot never shows the old image
			// first.
			fullScreenshotView.setImageBitmap(null);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	private void slideToNextScreenshot()
	{
		animateScreenshot(false);
	}

	private void slideToPreviousScreenshot()
	{
		animateScreenshot(true);
	}

	/**
	 * slideLeft true moves the image right to reveal the previous screenshot; false moves it left
	 * for the next one. For example, with width 1280 and next, x goes from 0 to -1280, jumps to
	 * +1280, the index rises by one, and x slides back to 0.
	 */
	private void animateScreenshot(final boolean slideLeft)
	{
		if (isScreenshotAnimating == false)
		{
			ViewPropertyAnimator animation = this.fullScreenshotView.animate().x(slideLeft ? this.fullScreenshotView.getWidth() : -this.fullScreenshotView.getWidth())
					.setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator);
			animation.setListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					isScreenshotAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
					// Do nothing
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (slideLeft)
					{
						fullScreenshotView.setX(-fullScreenshotView.getWidth());
						screenshotIndex--;
						// Loads the new neighbour into a detached ImageView that is never shown,
						// ahead of the next slide.
						loadPreviousScreenshot();
					}
					else
					{
						fullScreenshotView.setX(fullScreenshotView.getWidth());
						screenshotIndex++;
						loadNextScreenshot();
					}
					fullScreenshotView.setImageBitmap(null);
					// The old bitmap is cleared before the new one is requested, so the incoming
					// slide never shows the screenshot that just left.
					TVApp.assignAsync(fullScreenshotView,
							mItem.id, mScreenshotType, screenshotIndex);
					fullScreenshotView.animate().x(0).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator)
							.setListener(new Animator.AnimatorListener()
							{
								@Override
								public void onAnimationStart(Animator animation)
								{
									// Do nothing
								}

								@Override
								public void onAnimationRepeat(Animator animation)
								{
									// Do nothing
								}

								@Override
								public void onAnimationEnd(Animator animation)
								{
									isScreenshotAnimating = false;
								}

								@Override
								public void onAnimationCancel(Animator animation)
								{
									//Do nothing
								}
							});
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					// Do nothing
				}
			});
		}
	}

	private void loadPreviousScreenshot()
	{
		// Only indexes from 1 upward have a previous screenshot; loadNextScreenshot likewise stops
		// below imageCount - 1.
		if (screenshotIndex > 0)
		{
			TVApp.assignAsync(new ImageView(getActivity()),
					mItem.id, mScreenshotType, screenshotIndex - 1);
		}
	}

	private void loadNextScreenshot()
	{
		if (screenshotIndex < mItem.imageCount - 1)
		{
			TVApp.assignAsync(new ImageView(getActivity()),
					mItem.id, mScreenshotType, screenshotIndex + 1);
		}
	}

	public boolean catchKeyEvent(KeyEvent event)
	{
		boolean processed = false;
		// Keys are considered only with a built strip and an open overlay (or no viewer yet), but
		// only the visible viewer acts on them.
		if ((mLlScreenshots != null) && (mLlScreenshots.getChildCount() != 0)
				&& ((fullScreenshotView == null) || (fullScreenshotView.getVisibility() == View.VISIBLE)
				|| ((bigRatingBar != null && (bigRatingBar.getVisibility() == View.VISIBLE)))))
		{
			if (fullScreenshotView != null && (fullScreenshotView.getVisibility() == View.VISIBLE))
			{
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					if (screenshotIndex < mLlScreenshots.getChildCount() - 1)
					{
						slideToNextScreenshot();
					}
					// Left or right is reported as processed even at either end, so a press past
					// the first or last screenshot is swallowed without sliding.
					processed = true;
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					if (screenshotIndex > 0)
					{
						slideToPreviousScreenshot();
					}
					processed = true;
				}
			}
		}
		return processed;
	}

	private void expandDescription(final View container)
	{
		if (isPanelAnimating == false)
		{
			// Grows from the current height to the full measured text height. For example, 200 to
			// 500 px passes 350 px at half time.
			final int collapsedHeight = descriptionContainer.getHeight();
			final int fullHeight = measureViewHeight(descriptionText);

			Animation anim = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// Update height here
					final int targetHeight = (int) (collapsedHeight + (fullHeight - collapsedHeight) * interpolatedTime);
					container.getLayoutParams().height = targetHeight;
					container.requestLayout();
				}

				@Override
				public boolean willChangeBounds()
				{
					return true;
				}
			};
			anim.setDuration(TVApp.ANIMATION_DURATION_SHORT);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					isPanelAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The arrow's drawable is chosen by whether it holds focus, matching its focus
					// listener.
					mIvPanelMore.setImageResource(mIvPanelMore.hasFocus() ? R.drawable.panel_more_up_focus : R.drawable.panel_more_up);
					isPanelAnimating = false;
					isPanelExpanded = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
					isPanelAnimating = true;
				}
			});
			container.startAnimation(anim);
		}
	}

	private void collapseDescription(final View container)
	{
		if (isPanelAnimating == false)
		{
			// Shrinks from the container's measured height back to the description_height
			// dimension.
			final float collapsedHeight = getResources().getDimension(R.dimen.description_height);
			final int fullHeight = descriptionContainer.getMeasuredHeight();

			Animation anim = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// Update height here
					final int targetHeight = (int) (fullHeight - (fullHeight - collapsedHeight) * interpolatedTime);
					container.getLayoutParams().height = targetHeight;
					container.requestLayout();
				}

				@Override
				public boolean willChangeBounds()
				{
					return true;
				}
			};
			anim.setDuration(TVApp.ANIMATION_DURATION_SHORT);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					isPanelAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mIvPanelMore.setImageResource(mIvPanelMore.hasFocus() ? R.drawable.panel_more_down_focus : R.drawable.panel_more_down);
					isPanelAnimating = false;
					isPanelExpanded = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
					isPanelAnimating = true;
				}
			});
			container.startAnimation(anim);
		}
	}

	/**
	 * Calls the view's own onMeasure through reflection, with the current width as a maximum and
	 * no height limit. setAccessible is needed because onMeasure is protected. getDeclaredMethod
	 * finds only methods declared on the runtime class itself, so a class without its own
	 * override, or any other exception, yields -1.
	 */
	private int measureViewHeight(View view)
	{
		int textHeight = -1;
		try
		{
			Method m = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(view, View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			textHeight = view.getMeasuredHeight();
		}
		catch (Exception skippedException)
		{
			// Do nothing
		}
		return textHeight;
	}

	/**
	 * Safe before onActivityCreated, when mBWatch is still null.
	 */
	public void requestFocus()
	{
		if (mBWatch != null)
		{
			mBWatch.requestFocus();
		}
	}

	private class ScreenshotClickListener implements View.OnClickListener
	{
		public ScreenshotClickListener()
		{
		}

		@Override
		public void onClick(View view)
		{
			// Opens the viewer at the tapped thumbnail and blocks focus behind it until
			// onBackPressed.
			screenshotIndex = Integer.parseInt(view.getTag().toString());
			screenshotShadow.setVisibility(View.VISIBLE);
			fullScreenshotView.setVisibility(View.VISIBLE);
			parentContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			fullScreenshotView.requestFocus();
			fullScreenshotView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
				{
					boolean consumed = false;
					// Handles only key-down events while the viewer is shown, and only when a
					// neighbour exists in that direction.
					if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (fullScreenshotView.getVisibility() == View.VISIBLE))
					{
						if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (screenshotIndex < mLlScreenshots.getChildCount() - 1))
						{
							slideToNextScreenshot();
							consumed = true;
						}
						else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && screenshotIndex > 0)
						{
							loadPreviousScreenshot();
							slideToPreviousScreenshot();
							consumed = true;
						}
					}
					return consumed;
				}
			});

			// Shows the chosen screenshot and requests both neighbours, each only if it is in
			// range.
			TVApp.assignAsync(fullScreenshotView, mItem.id, mScreenshotType, screenshotIndex);
			loadNextScreenshot();
			loadPreviousScreenshot();
		}
	}
}
