/*
 * Shows the details of a video-on-demand item: its genres, its running time, its cast and
 * directors, a favourite toggle and a Watch button. onActivityCreated reads the image types from
 * the arguments, wires the favourite button and calls fillInfo. fillInfo fetches the contributors
 * on a worker thread and posts the results back to the UI thread. For items with more than one
 * episode, it asks TaskGetSeries for the episodes, and onSeriesLoaded or onLoadError then decides
 * whether Watch opens an episode dialog or plays the item directly. The episode dialog and its
 * adapter are kept in fields so that onResume can refresh the bookmark data.
 */
package com.caltaren.app.fragment.details;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.TVApp;
import com.caltaren.app.activity.FavActivity;
import com.caltaren.app.activity.VodActivity;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.SeriesAdapter;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.guidelist.GuideList;
import com.caltaren.app.task.TaskAddToFavorite;
import com.caltaren.app.task.TaskDeleteFavorites;
import com.caltaren.app.task.TaskGetSeries;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

public class MovieDetailsFragment extends BaseDetailsFragment implements TaskGetSeries.IGetSeries
{
	/**
	 * Both are null until onSeriesLoaded receives two or more episodes, and onResume uses that to
	 * tell whether a dialog exists.
	 */
	private SeriesAdapter seriesAdapter;
	private Dialog seriesDialog;
	/**
	 * Shown while the episode list loads in place of the Watch label, and hidden again by
	 * whichever callback ends the load.
	 */
	private View watchProgress;

	public static MovieDetailsFragment create(ContentService.OnDemandItem programGuideItem)
	{
		MovieDetailsFragment details = new MovieDetailsFragment();

		Bundle args = new Bundle();
		// The item travels as its string form under KEY_PROGRAM_KEY, and the two image types
		// travel with it, so onActivityCreated can read them back.
		args.putString(KEY_PROGRAM_KEY, programGuideItem.toString());
		args.putInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_VOD_SCREENSHOT);
		args.putInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_VOD_FULL_SCREENSHOT);
		details.setArguments(args);

		return details;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_vod_movie_details, container, false);
        TypefaceTools.setAppDefaultTypeface(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mPreviewType = getArguments().getInt(KEY_PREVIEW_IMAGE_TYPE, AppCache.IMAGE_TYPE_VOD_SCREENSHOT);
		mScreenshotType = getArguments().getInt(KEY_FULLSIZED_IMAGE_TYPE, AppCache.IMAGE_TYPE_VOD_FULL_SCREENSHOT);
		watchProgress = getView().findViewById(R.id.pb_watch);

		// The favourite button removes the item when mItem.bookmarked is true and adds it
		// otherwise, as VOD content in both cases.
		mOnFavButtonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mItem.bookmarked)
				{
					TaskDeleteFavorites deleteTask = new TaskDeleteFavorites(MovieDetailsFragment.this, JsonService.ContentType.VOD, mItem);
					deleteTask.execute();
				}
				else
				{
					TaskAddToFavorite addTask = new TaskAddToFavorite(MovieDetailsFragment.this, JsonService.ContentType.VOD, mItem);
					addTask.execute();
				}
			}
		};

		// fillInfo runs last because it uses watchProgress, which is assigned above.
		fillInfo();
	}

	@Override
	protected void initCover()
	{
		TVApp.assignAsync(mIvCover, mItem.id, AppCache.IMAGE_TYPE_VOD, View.INVISIBLE, this);
	}

	@Override
	protected void onPanelMoreInitialized(boolean hasMoreButton)
	{
		super.onPanelMoreInitialized(hasMoreButton);

		// With the more button, Up from it stays on it and Down goes to the screenshots, or stays
		// on it when there are none, and the three buttons move Right onto it.
		if (hasMoreButton)
		{
			mIvPanelMore.setNextFocusUpId(R.id.iv_panel_more);

			if (mLlScreenshots.getChildCount() > 0)
			{
				mIvPanelMore.setNextFocusDownId(R.id.vg_screenshots);
				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
				{
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.iv_panel_more);
				}
			}
			else
			{
				mIvPanelMore.setNextFocusDownId(R.id.iv_panel_more);
			}

			mIvPanelMore.setNextFocusLeftId(R.id.b_watch);
			mBWatch.setNextFocusRightId(R.id.iv_panel_more);
			mBFav.setNextFocusRightId(R.id.iv_panel_more);
			mBRate.setNextFocusRightId(R.id.iv_panel_more);
		}
		else
		{
			// Without the more button, Right from the buttons goes to the screenshot group, or
			// stays on each button when there are no screenshots.
			if (mLlScreenshots.getChildCount() > 0)
			{
				mBWatch.setNextFocusRightId(R.id.vg_screenshots);
				mBFav.setNextFocusRightId(R.id.vg_screenshots);
				mBRate.setNextFocusRightId(R.id.vg_screenshots);

				for (int i = 0; i < mLlScreenshots.getChildCount(); i++)
				{
					mLlScreenshots.getChildAt(i).setNextFocusUpId(R.id.vg_screenshots);
				}
			}
			else
			{
				mBWatch.setNextFocusRightId(R.id.b_watch);
				mBFav.setNextFocusRightId(R.id.b_fav);
				mBRate.setNextFocusRightId(R.id.b_rate);
			}
		}
		// Left from the first screenshot always returns to Watch.
		if (mLlScreenshots.getChildCount() > 0)
		{
			mLlScreenshots.getChildAt(0).setNextFocusLeftId(R.id.b_watch);
		}
	}

	@Override
	protected void fillInfo()
	{
		super.fillInfo();

		String genres = TextUtils.getGenresString(getActivity(), mItem);
		final TextView tvGenres = getView().findViewById(R.id.tv_genres);
		tvGenres.setText(genres);

		TextView tvLength = getView().findViewById(R.id.tv_length);

		// The running time is treated as seconds. For 5400, length/60 is 90, which is over 59, so
		// the hour template gets 1 and 30. For 2700, the minute template gets 45.
		int minutes = (mItem.length / 60) % 60;
		if ((mItem.length / 60) > 59)
		{
			tvLength.setText(getString(R.string.movie_length_template_hr, mItem.length / 3600, minutes));
		}
		else
		{
			tvLength.setText(getString(R.string.movie_length_template_min, minutes));
		}

		// Contributions are fetched off the UI thread. loadContributions() posts its view changes
		// back with runOnUiThread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadContributions();
			}
		}).start();

		// Watch loses its label and shows the progress view until the episode request ends, and
		// until then it has no listener bound here. The request passes 0 and 1 to TaskGetSeries.
		if (mItem.episodesCount > 1)
		{
			mBWatch.setText(null);
			watchProgress.setVisibility(View.VISIBLE);
			TaskGetSeries task = new TaskGetSeries(this, JsonService.ContentType.VOD, mItem.id, 0, 1);
			task.execute();
		}
		else
		{
			bindWatchToPlayback();
		}
	}

	/**
	 * Binds the watch button to play mItem directly. It is used for single-episode items.
	 */
	private void bindWatchToPlayback()
	{
		// Clicks after the fragment has been detached from its activity do nothing.
		mBWatch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Activity activity = getActivity();
				if (activity != null)
				{
					PlayProgramUtil.playVodProgram(activity, mItem);
				}
			}
		});
	}

	/**
	 * Loads the contributions of mItem and shows star and director names
	 */
	private void loadContributions()
	{
		// This runs on a worker thread. The activity is checked before the request and again after
		// it, because the fragment can be detached while the request blocks. A failed request
		// returns quietly and leaves the contributor views as the layout has them.
		if (getActivity() != null)
		{
			final ContentService.Contribution[] collection;

			ContentService.GetContributions contribs = ContentService.GetContributions.create(mItem, TVApp.getSettings().getSsid());
			if (contribs.sendRequest())
			{
				if (getActivity() != null)
				{
					collection = contribs.response;
				}
				else
				{
					return;
				}
			}
			else
			{
				return;
			}

			final List<String> stars = new ArrayList<String>();
			final List<String> directors = new ArrayList<String>();
			for (int i = 0; i < collection.length; i++)
			{
				ContentService.Contribution cont = collection[i];
				// A contributor is kept if either name part is non-empty. For example, first "Ann"
				// with an empty last name becomes "Ann ".
				if (cont.role.id == 2)
				{// director
					if (!(cont.contributor.firstName.equals("") && cont.contributor.lastName.equals("")))
					{
						directors.add(cont.contributor.firstName + " " + cont.contributor.lastName);
					}
				}
				else
				{
					if (!(cont.contributor.firstName.equals("") && cont.contributor.lastName.equals("")))
					{
						stars.add(cont.contributor.firstName + " " + cont.contributor.lastName);
					}
				}
			}

            // The names are joined with ", " and no trailing separator, so Ann, Bo gives "Ann,
            // Bo".
            final StringBuilder starsBuilder = new StringBuilder();
			for (int i = 0; i < stars.size(); ++i)
			{
				starsBuilder.append(stars.get(i));
				if (i < stars.size() - 1)
					starsBuilder.append(", ");
			}
			final StringBuilder directorsBuilder = new StringBuilder();
			for (int i = 0; i < directors.size(); ++i)
			{
				directorsBuilder.append(directors.get(i));
				if (i < directors.size() - 1)
					directorsBuilder.append(", ");
			}

			Activity activity = getActivity();
			if (activity == null)
			{
				return;
			}
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The view can be gone by the time this runnable runs, so the updates are
					// skipped then.
					if (getView() == null)
					{
						return;
					}
					final int starsNumber = stars.size();
					TextView tv = getView().findViewById(R.id.tv_stars_text);
					tv.setText(starsBuilder.toString());
					tv.setVisibility(starsNumber > 0 ? View.VISIBLE : View.GONE);
					getView().findViewById(R.id.tv_stars_title).setVisibility(starsNumber > 0 ? View.VISIBLE : View.GONE);

					final int directorsNumber = directors.size();
					tv = getView().findViewById(R.id.tv_director_text);
					tv.setText(directorsBuilder.toString());
					tv.setVisibility(directorsNumber > 0 ? View.VISIBLE : View.GONE);
					getView().findViewById(R.id.tv_director_title).setVisibility(directorsNumber > 0 ? View.VISIBLE : View.GONE);

					// When both lists are empty, the whole contributors group is hidden, not just
					// the four views above.
					if ((starsNumber == 0) && (directorsNumber == 0))
					{
						getView().findViewById(R.id.vg_contributors).setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	protected void onFavUpdated()
	{
		// The new bookmark state is passed only to a VodActivity or FavActivity host. Other hosts
		// are not told.
		if (getActivity() != null)
		{
			if (getActivity() instanceof VodActivity)
			{
				((VodActivity) getActivity()).updateItemFavStatus(mItem.id, mItem.bookmarked);
			}
			else if (getActivity() instanceof FavActivity)
			{
				((FavActivity) getActivity()).updateItemFavStatus(mItem.id, mItem.bookmarked);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The adapter re-reads its bookmark data each time the fragment resumes, but only once the
		// episode dialog has been built.
		if (seriesDialog != null && seriesAdapter != null)
		{
			seriesAdapter.updateBookmarkData();
		}
	}

	@Override
	public void onSeriesLoaded(final List<ContentService.ProgramGuideItem> programs)
	{
		// Only two or more episodes build the dialog. A null, empty or single-item result falls
		// back to direct playback. The task can finish after the fragment is detached.
		if (getActivity() == null)
		{
			return;
		}
		// The dialog and its adapter are built once per successful load and then reused each time
		// Watch is pressed.
		if ((programs != null) && (programs.size() > 1))
		{
			mBWatch.setText(getString(R.string.button_episodes));
			watchProgress.setVisibility(View.GONE);

			seriesDialog = new Dialog(getActivity());
			seriesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			seriesDialog.setContentView(R.layout.dialog_series);

			seriesAdapter = new SeriesAdapter(getActivity());
			seriesAdapter.setPrograms(programs);

			final GuideList guideList = seriesDialog.findViewById(R.id.guidelist);
			guideList.setAdapter(seriesAdapter);

			guideList.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog closes before playback starts. The episode is the list's current
					// item, and the full list goes along with it.
					seriesDialog.dismiss();
					Activity activity = getActivity();
					if (activity != null)
					{
						PlayProgramUtil
								.playVodEpisode(activity, seriesAdapter.getItem(guideList.getCurItemIndex()), programs);
					}
				}
			});

			mBWatch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (getActivity() != null)
					{
						seriesDialog.show();
					}
				}
			});
		}
		else
		{
			// Setting episodesCount to 1 records that the item has a single episode, so the item
			// is treated as a single title from here on.
			mItem.episodesCount = 1;
			bindWatchToPlayback();
			mBWatch.setText(getString(R.string.button_watch));
			watchProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadError(int err)
	{
		// Episodes that fail to load leave the item a series, but Watch plays it directly.
		if (getActivity() == null)
		{
			return;
		}
		bindWatchToPlayback();
		mBWatch.setText(getString(R.string.button_watch));
		watchProgress.setVisibility(View.GONE);
	}

	@Override
	public void onCanceled()
	{
	}
}
