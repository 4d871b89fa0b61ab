/*
 * Fades views in and out through each view's own animator, and switches between a progress view
 * and content. animateAppear starts the view at zero alpha and fades it back to its current alpha,
 * or to full opacity if that was zero. animateDisappear fades to zero and sets the view GONE when
 * the fade ends. The showProgress overloads either hide the content and fade in the progress view,
 * or hide the progress view and fade the content back in. The list overload also holds back focus
 * until the fade has run.
 */
package com.caltaren.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.caltaren.app.TVApp;

public class AnimationTools
{
	public static void animateAppear(final View view)
	{
		// A view left at alpha 0, for example by animateDisappear, would otherwise fade to 0 and
		// stay invisible, so the target becomes 1.
		float alpha = view.getAlpha() == 0 ? 1 : view.getAlpha();
		view.setAlpha(0);
		view.setVisibility(View.VISIBLE);
		view.animate()
			.alpha(alpha)
			.setDuration(TVApp.ANIMATION_DURATION_STANDARD)
			// The animator is shared per view: drops an end listener left by animateDisappear.
			.setListener(null);
	}

	public static void animateDisappear(final View view)
	{
		view.setAlpha(1);
		view.animate()
			.alpha(0)
			.setDuration(TVApp.ANIMATION_DURATION_STANDARD)
			.setListener(new AnimatorListenerAdapter()
			{

				@Override
				public void onAnimationEnd(Animator animation)
				{
					view.setVisibility(View.GONE);
				}

			});
	}

	/**
	 * <p>Shows the progress view and hides the list, or hides the progress view and shows the list.</p>
	 */
	public static void showProgress(final boolean show, final AdapterView items, View progressBar, final boolean takeFocus)
	{
		if (show)
		{
			items.setVisibility(View.INVISIBLE);
			items.setFocusable(false);
			animateAppear(progressBar);
		}
		else
		{
			progressBar.setVisibility(View.GONE);
			// An empty adapter keeps the list INVISIBLE instead of fading in an empty area.
			if (items.getCount() > 0)
			{
				Logger.v();
				if (items.getVisibility() != View.VISIBLE)
				{
					Logger.v();
					animateAppear(items);
					// Focus returns only after one standard animation duration, so the list does
					// not take focus while it is still fading in.
					items.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Logger.v();
							items.setFocusable(true);
							if (takeFocus)
							{
								items.requestFocus();
								Logger.v();
							}
						}
					}, TVApp.ANIMATION_DURATION_STANDARD);
				}
				else
				{
					items.setFocusable(true);
					if (takeFocus) items.requestFocus();
				}
			}
			else
			{
				items.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void showProgress(final boolean show, View contentView, View progressBar)
	{
		if (show)
		{
			contentView.setVisibility(View.INVISIBLE);
			animateAppear(progressBar);
		}
		else
		{
			// Only the hide path checks progressBar for null.
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (contentView.getVisibility() != View.VISIBLE)
			{
				animateAppear(contentView);
			}
		}
	}
}
