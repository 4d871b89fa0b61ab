/*
 * Shows the user's favorites in three sections (TV via the DVR content type, teleteka via ArcPlus,
 * and VOD) in one covers grid, switched by three focusable section buttons. Focusing a button
 * cancels any pending load and, unless the adapter already holds that section, posts a
 * DelayedSectionLoader that starts a page-1 task; the adapter asks for later pages through
 * onNeedNextPage. The task callbacks fill or extend the adapter and drop results that no longer
 * match currentSection. The adapter's genre id doubles as the tag for which section's data it
 * holds, and openDetailsFragment uses it to pick the details fragment type.
 */
package com.caltaren.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.VodCoversAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.FavSectionSwitcher;
import com.caltaren.app.container.genres.CoversGridView;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.MovieDetailsFragment;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.task.favorites.TaskGetFav;
import com.caltaren.app.task.favorites.TaskGetFavVod;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.TextUtils;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class FavActivity extends DetailsContainingActivity implements OnNeedNextPageListener, TaskGetFav.ITaskGetFav, TaskGetFavVod.ITaskGetFavVod {

	/**
	 * Image alpha levels on the 0–255 scale for the section buttons: focused, idle, and dimmed
	 * while another button has focus.
	 */
	private final int ALPHA_SELECTED = 0xFF;
	private final int ALPHA_NORMAL = 0xCC;
	private final int ALPHA_DIMMED = 0x66;

	/**
	 * Section ids are stored in the adapter's genre id, so they must stay distinct from NO_GENRE.
	 */
	private final int SECTION_TV = 1, SECTION_VOD = 2, SECTION_TELETEKA = 3;
	private final int NO_GENRE = -1;

	private FavSectionSwitcher tvSwitcher, teletekaSwitcher, vodSwitcher;
	private CoversGridView coversGrid;
	private VodCoversAdapter coversAdapter;

	private TextView noFavoritesText;
	
	private View coversProgress;
	private View descriptionContainer;

	private TextView sectionText, countText;
	private TextView titleText, yearText, genreText, descriptionText;
	private RatingBar ratingBar;

	/**
	 * Total favorites in the current section as reported by the server's paging, used for the
	 * "n/total" counter; clearDescriptionPanel resets it to 0.
	 */
	private int totalItemCount;
	/**
	 * Section the user last focused; -1 until the first focus, so onNeedNextPage and onBackPressed
	 * do nothing before that.
	 */
	private int currentSection = -1;
	private Handler handler = new Handler();
	/**
	 * One shared runnable, so removeCallbacks in a focus handler cancels whichever load is still
	 * pending.
	 */
	private DelayedSectionLoader sectionLoader = new DelayedSectionLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		tvSwitcher = findViewById(R.id.ib_fav_tv);
		teletekaSwitcher = findViewById(R.id.ib_fav_teleteka);
		vodSwitcher = findViewById(R.id.ib_fav_vod);

		coversGrid = findViewById(R.id.cgv_covers);
		coversAdapter = new VodCoversAdapter(this);
		coversAdapter.setOnNeedNextPageListener(this);
		coversAdapter.setCurGenreId(NO_GENRE);
		coversGrid.setAdapter(coversAdapter);

		coversProgress = findViewById(R.id.pb_covers);
		descriptionContainer = findViewById(R.id.vg_description_container);

		sectionText = findViewById(R.id.tv_fav_section);
		countText = findViewById(R.id.tv_fav_count);
		titleText = findViewById(R.id.tv_fav_title);
		yearText = findViewById(R.id.tv_fav_year);
		genreText = findViewById(R.id.tv_fav_genre);
		descriptionText = findViewById(R.id.tv_fav_description);
		ratingBar = findViewById(R.id.rb_user_rating);
		
		noFavoritesText = findViewById(R.id.tv_no_favorites);

		coversGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// Forwards the event to the grid's own handler before the panel is updated here.
				coversGrid.onItemSelected(parent, view, position, id);
				// Counter is 1-based, e.g. position 4 of 45 favorites shows "5/45".
				countText.setText((position + 1) + "/" + totalItemCount);

				ContentService.OnDemandItem item = coversAdapter.getItem(position);
				if (item == null) {
					clearDescriptionPanel();
				} else {
					titleText.setText(item.name);
					yearText.setText(TextUtils.getYear(item));
					genreText.setText(TextUtils.getGenresString(getApplicationContext(), item));
					descriptionText.setText(item.description);
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setRating((float) item.rating);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		coversGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Items that pass the advisory check open at once; the rest need the PIN from the
				// client credentials, and a wrong PIN only shows a toast.
				if (coversAdapter.getItem(position).checkAdvisory())
					openDetailsFragment(coversAdapter.getItem(position), coversAdapter.getCurGenreId());
				else {
					// Restricted content needs the parental PIN first
					final Dialog pinDialog = DialogBuilder.getPinDialog(FavActivity.this);
					final EditText pinInput = pinDialog.findViewById(R.id.et_pin);
					pinDialog.findViewById(R.id.b_confirm).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (pinInput.getText().toString().equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword))
								openDetailsFragment(coversAdapter.getItem(position), coversAdapter.getCurGenreId());
							else
								Toast.makeText(FavActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT).show();
							pinDialog.dismiss();
						}
					});
					pinDialog.show();
				}
			}
		});

		tvSwitcher.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus to another section button dims and unpicks this one; losing it
				// elsewhere, such as to the grid, keeps it picked at normal alpha.
				if (!hasFocus) {
					if (teletekaSwitcher.hasFocus() || vodSwitcher.hasFocus()) {
						tvSwitcher.setPicked(false);
						tvSwitcher.setImageAlpha(ALPHA_DIMMED);
					} else
						tvSwitcher.setImageAlpha(ALPHA_NORMAL);
				} else {
					tvSwitcher.setImageAlpha(ALPHA_SELECTED);

					currentSection = SECTION_TV;
					sectionText.setText(getString(R.string.section_tv));
					// Cancels a load queued by a button focused moments ago, so moving quickly
					// across buttons loads only the one where focus stops after LOAD_DELAY.
					handler.removeCallbacks(sectionLoader);
					coversProgress.setVisibility(View.GONE);

					// If the adapter already holds TV data, shows it without reloading; otherwise
					// hides the grid and queues the loader.
					switch (coversAdapter.getCurGenreId()) {
					case SECTION_TV:
						setContentVisible(true);
						tvSwitcher.setPicked(true);
						break;
					default:
						setContentVisible(false);
						sectionLoader.section = SECTION_TV;
						handler.postDelayed(sectionLoader, TVApp.LOAD_DELAY);
						break;
					}
				}
			}
		});

		// Same flow as the TV button, for the VOD section.
		vodSwitcher.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (tvSwitcher.hasFocus() || teletekaSwitcher.hasFocus()) {
						vodSwitcher.setPicked(false);
						vodSwitcher.setImageAlpha(ALPHA_DIMMED);
					} else
						vodSwitcher.setImageAlpha(ALPHA_NORMAL);
				} else {
					vodSwitcher.setImageAlpha(ALPHA_SELECTED);

					currentSection = SECTION_VOD;
					sectionText.setText(getString(R.string.section_vod));
					handler.removeCallbacks(sectionLoader);
					coversProgress.setVisibility(View.GONE);

					switch (coversAdapter.getCurGenreId()) {
					case SECTION_VOD:
						setContentVisible(true);
						vodSwitcher.setPicked(true);
						break;
					default:
						setContentVisible(false);
						sectionLoader.section = SECTION_VOD;
						handler.postDelayed(sectionLoader, TVApp.LOAD_DELAY);
						break;
					}
				}
			}
		});
		
		// Same flow as the TV button, for the teleteka section.
		teletekaSwitcher.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (tvSwitcher.hasFocus() || vodSwitcher.hasFocus()) {
						teletekaSwitcher.setPicked(false);
						teletekaSwitcher.setImageAlpha(ALPHA_DIMMED);
					} else
						teletekaSwitcher.setImageAlpha(ALPHA_NORMAL);
				} else {
					teletekaSwitcher.setImageAlpha(ALPHA_SELECTED);

					currentSection = SECTION_TELETEKA;
					sectionText.setText(getString(R.string.section_ttk));
					handler.removeCallbacks(sectionLoader);
					coversProgress.setVisibility(View.GONE);

					switch (coversAdapter.getCurGenreId()) {
					case SECTION_TELETEKA:
						setContentVisible(true);
						teletekaSwitcher.setPicked(true);
						break;
					default:
						setContentVisible(false);
						sectionLoader.section = SECTION_TELETEKA;
						handler.postDelayed(sectionLoader, TVApp.LOAD_DELAY);
						break;
					}
				}
			}
		});

		TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Marks favorites as the active menu entry and closes the menu; focusing the TV button
		// then triggers its focus handler, which queues the first load.
		mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_FAV, true);

        if(mMenu.isMenuOpened()){
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_FAV);
        }

        mMenu.closeMenu();
		tvSwitcher.requestFocus();
	}

	// Loads the first page of the chosen section; posted with a delay while the user moves focus
	private class DelayedSectionLoader implements Runnable {

		/**
		 * Written by a focus handler before the runnable is posted; updateItemFavStatus reuses the
		 * last value.
		 */
		public int section;

		@Override
		public void run() {
			// Shows the progress bar, or moves focus inside the details panel if it is open,
			// before the task starts.
			updateLoadingState(true);

			switch (section) {
			case SECTION_TV:
				new TaskGetFav(FavActivity.this, JsonService.ContentType.DVR, 1).execute();
				break;
			case SECTION_VOD:
				new TaskGetFavVod(FavActivity.this, 1).execute();
				break;
			case SECTION_TELETEKA:
				new TaskGetFav(FavActivity.this, JsonService.ContentType.ArcPlus, 1).execute();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void updateItemRating(int itemId, double rating) {

	}

	@Override
	public void updateItemFavStatus(int itemId, boolean favStatus) {
		// Runs the loader synchronously to reload page 1 of the last queued section, so a changed
		// favorite status shows up in the grid.
		sectionLoader.run();
	}

	/**
	 * visible=true shows either the grid or the "no favorites" text, depending on whether the
	 * adapter is empty; false hides everything while a load is pending.
	 */
	private void setContentVisible(boolean visible) {
		if (visible) {
			coversProgress.setVisibility(View.GONE);
			descriptionContainer.setVisibility(View.VISIBLE);
			if(coversAdapter.getCount()==0)
				noFavoritesText.setVisibility(View.VISIBLE);
			else {
				coversGrid.setVisibility(View.VISIBLE);
			}
		} else {
			noFavoritesText.setVisibility(View.GONE);
			coversProgress.setVisibility(View.GONE);
			coversGrid.setVisibility(View.INVISIBLE);
			descriptionContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void updateLoadingState(final boolean loading) {
		// While details are open the grid is left alone, and a favorite-status reload only moves
		// focus back to the fragment's favorite control.
		boolean detailsOpened = (mDetailsFragment != null && mDetailsFragment.isVisible());
		if (detailsOpened) {
			
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					mDetailsFragment.requestFavFocus();
				}
			});
			
		} else {
			// Skips the show animation when the progress bar is already visible, e.g. on a reload
			// started from updateItemFavStatus.
			if (loading) {
				if (coversProgress.getVisibility() != View.VISIBLE)
					AnimationTools.showProgress(true, coversGrid, coversProgress);
			} else {
				// When loading finishes with no items, the "no favorites" text replaces the
				// progress bar and the panel is cleared.
				if (coversAdapter.getCount() == 0){
					AnimationTools.showProgress(false, noFavoritesText, coversProgress);
					clearDescriptionPanel();
				}
				else {
					AnimationTools.showProgress(false, coversGrid, coversProgress, false);
					descriptionContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void clearDescriptionPanel() {
		totalItemCount = 0;
		countText.setText("0/0");
		titleText.setText(null);
		yearText.setText(null);
		genreText.setText(null);
		descriptionText.setText(null);
		ratingBar.setVisibility(View.GONE);
		ratingBar.setRating(0);
	}

	@Override
	public void onNeedNextPage(int nextPageNumber) {
		switch (currentSection) {
		case SECTION_TV:
			new TaskGetFav(this, JsonService.ContentType.DVR, nextPageNumber).execute();
			break;
		case SECTION_VOD:
			new TaskGetFavVod(this, nextPageNumber).execute();
			break;
		case SECTION_TELETEKA:
			new TaskGetFav(this, JsonService.ContentType.ArcPlus, nextPageNumber).execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFavLoaded(TaskGetFav task, ContentService.ProgramGuide programGuide, JsonService.ContentType contentType) {
		// Drops stale results: an ArcPlus result is used only in the teleteka section and a DVR
		// result only in the TV section. For example, a DVR page arriving after focus moved to VOD
		// fails the second test and is ignored.
		if ((contentType != JsonService.ContentType.ArcPlus || currentSection == SECTION_TELETEKA) && (contentType != JsonService.ContentType.DVR || currentSection == SECTION_TV)) {

			clearDescriptionPanel();
			// Responses without paging are treated as one complete page, e.g. 7 items give
			// totalItems 7, itemsOnPage 7, page 1 of 1.
			if (programGuide.paging == null) {
				programGuide.paging = new ContentService.ItemPaging();
				int count = programGuide.items.size();
				programGuide.paging.totalItems = count;
				programGuide.paging.itemsOnPage = count;
				programGuide.paging.pageNumber = 1;
				programGuide.paging.totalPages = 1;
			}
			totalItemCount = programGuide.paging.totalItems;

			// Later pages are appended; page 1 replaces the data and sets up the landscape layout.
			if (task.pageNumber > 1) {
				coversAdapter.addData(programGuide);
				coversAdapter.notifyPageLoaded();
			} else {
				// A portrait-mode adapter is replaced by a new one for landscape covers; the
				// next-page listener has to be attached again because it belongs to the adapter.
				if (coversAdapter.isPortrait()) {
					coversAdapter = new VodCoversAdapter(FavActivity.this);
					coversAdapter.setOnNeedNextPageListener(FavActivity.this);
					coversGrid.setAdapter(coversAdapter);
				}

				coversAdapter.setData(programGuide);
				coversAdapter.setCoverImageType((contentType == JsonService.ContentType.ArcPlus) ? TVApp.IMAGE_TYPE_ARCPLUS_SCREENSHOT : TVApp.IMAGE_TYPE_GUIDE_COVER);
				coversGrid.setColumnWidth((int) getResources().getDimension(R.dimen.vod_cover_landscape_width));
				coversGrid.setSelection(0);
				if (contentType == JsonService.ContentType.ArcPlus) {
					// Tags the adapter with the section so a later focus on this button shows the
					// data without reloading, and points left-focus navigation from the grid and
					// right-focus from the menu at this button.
					coversAdapter.setCurGenreId(SECTION_TELETEKA);
					teletekaSwitcher.setPicked(true);
					coversGrid.setNextFocusLeftId(R.id.ib_fav_teleteka);
					mMenu.setNextFocusRightId(R.id.ib_fav_teleteka);
				}
				else {
					coversAdapter.setCurGenreId(SECTION_TV);
					tvSwitcher.setPicked(true);
					coversGrid.setNextFocusLeftId(R.id.ib_fav_tv);
					mMenu.setNextFocusRightId(R.id.ib_fav_tv);
				}
			}
			// Shows loaded versus total, e.g. 20 of 45 favorites after the first page gives
			// "20/45".
			countText.setText(coversAdapter.getData().items.size() + "/" + programGuide.paging.totalItems);
			if (programGuide.items.size() == 0) {
				coversAdapter.resetData();
				clearDescriptionPanel();
			}

			if (task.pageNumber == 1) {
				boolean detailsOpened = (mDetailsFragment != null && mDetailsFragment.isVisible());
				if (!detailsOpened) {
					// On page 1, while no details are open, the grid takes no focus, so focus
					// stays on the section buttons.
					coversGrid.setFocusable(false);
					coversGrid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
				updateLoadingState(false);
			}

		}
	}

	@Override
	public void onLoadError(int errorCode) {
		// Resetting the genre id to NO_GENRE makes the next focus on any section button queue a
		// fresh load instead of showing stale data.
		coversAdapter.resetData();
		coversAdapter.setCurGenreId(NO_GENRE);
		AnimationTools.showProgress(false, noFavoritesText, coversProgress);
	}

	@Override
	public void onCanceled() {
		coversAdapter.resetData();
		coversAdapter.setCurGenreId(NO_GENRE);
		AnimationTools.showProgress(false, noFavoritesText, coversProgress);
	}

	@Override
	public void onFavVodLoaded(TaskGetFavVod task, ContentService.OnDemandContent onDemandContent) {
		// Only accepted while the VOD section is current, so a late VOD result after the user
		// moved on is ignored.
		if (currentSection == SECTION_VOD) {
			clearDescriptionPanel();
			totalItemCount = onDemandContent.paging.totalItems;
			if (task.pageNumber > 1) {
				coversAdapter.addData(onDemandContent);
				coversAdapter.notifyPageLoaded();
			} else {

				// The reverse of the TV and teleteka case: VOD covers need a portrait adapter, so
				// a landscape one is replaced.
				if (!coversAdapter.isPortrait()) {
					coversAdapter = new VodCoversAdapter(FavActivity.this);
					coversAdapter.setOnNeedNextPageListener(FavActivity.this);
					coversGrid.setAdapter(coversAdapter);
				}
				coversAdapter.setData(onDemandContent);
				coversAdapter.setCoverImageType(TVApp.IMAGE_TYPE_VOD);
				coversGrid.setColumnWidth((int) getResources().getDimension(R.dimen.vod_cover_portrait_width));
				coversGrid.setSelection(0);

				coversAdapter.setCurGenreId(SECTION_VOD);
				vodSwitcher.setPicked(true);
				coversGrid.setNextFocusLeftId(R.id.ib_fav_vod);
				mMenu.setNextFocusRightId(R.id.ib_fav_vod);
			}

			// An empty result leaves the adapter reset, and updateLoadingState then shows the "no
			// favorites" text.
			if (onDemandContent.items.size() == 0)
				coversAdapter.resetData();

			if (task.pageNumber == 1) {
				boolean detailsOpened = (mDetailsFragment != null && mDetailsFragment.isVisible());
				if (!detailsOpened) {
					coversGrid.setFocusable(false);
					coversGrid.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
				updateLoadingState(false);
			}

		}

	}

	/**
	 * contentGroup is the adapter's genre id, i.e. one of the section ids. Opening the same item
	 * again only re-shows the existing fragment. Making the section buttons unfocusable keeps
	 * focus inside the details panel until onBackPressed restores it.
	 */
	public void openDetailsFragment(ContentService.OnDemandItem item, int contentGroup) {
		if (mDetailsFragment == null || (mDetailsFragment != null && mDetailsFragment.getItemId() != item.id)) {
			switch (contentGroup) {
			case SECTION_TV:
				mDetailsFragment = TVProgramDetailsFragment.create(item, true);
				break;
			case SECTION_VOD:
				mDetailsFragment = MovieDetailsFragment.create(item);
				break;
			case SECTION_TELETEKA:
				mDetailsFragment = TeletekaProgramDetailsFragment.create(item, true);
				break;
			default:
				break;
			}
			getFragmentManager().beginTransaction().replace(R.id.vg_details_fragment, mDetailsFragment).commit();
		} else {
			getFragmentManager().beginTransaction().show(mDetailsFragment).commit();
		}
		mDetailsFragment.requestFocus();
		teletekaSwitcher.setFocusable(false);
		tvSwitcher.setFocusable(false);
		vodSwitcher.setFocusable(false);
	}

	@Override
	public void onBackPressed() {
		boolean detailsOpened = (mDetailsFragment != null && mDetailsFragment.isVisible());
		if (detailsOpened) {
			// The fragment may consume back itself; only when it does not is it hidden, the
			// buttons made focusable again, and focus returned to the current section's button.
			if (!mDetailsFragment.onBackPressed()) {
				getFragmentManager().beginTransaction().hide(mDetailsFragment).commit();
				teletekaSwitcher.setFocusable(true);
				tvSwitcher.setFocusable(true);
				vodSwitcher.setFocusable(true);

				switch (currentSection) {
				case SECTION_TV:
					tvSwitcher.requestFocus();
					break;
				case SECTION_VOD:
					vodSwitcher.requestFocus();
					break;
				case SECTION_TELETEKA:
					teletekaSwitcher.requestFocus();
					break;
				}
			}
		} else
			super.onBackPressed();
	}

	@Override
	public void onMenuClosed() {
		super.onMenuClosed();
		// Returning focus to the TV button runs its focus handler, which reloads TV unless the
		// adapter already holds TV data.
		tvSwitcher.requestFocus();
	}

	@Override
	public void checkServiceAvailable() {
		// A flag is set only when a matching, subscribed service exists, so a content type absent
		// from the list counts as unavailable.
		boolean dvrAvailable = false;
		boolean arcAvailable = false;
		boolean vodAvailable = false;
		for(ClientService.ClientSubscriptionService service: TVApp.getSettings().getClientSettings().clientServices) {
			if(service.serviceContentType == JsonService.ContentType.DVR.getValue()) {
				if(isSubscribed(service)) {
					dvrAvailable = true;
				} else {
					tvSwitcher.setFocusable(false);
					tvSwitcher.setAlpha(0.1f);
				}
			}
			if(service.serviceContentType == JsonService.ContentType.ArcPlus.getValue()) {
				if(isSubscribed(service)) {
					arcAvailable = true;
				} else {
					teletekaSwitcher.setFocusable(false);
					teletekaSwitcher.setAlpha(0.1f);
					// With teleteka out of the focus chain, up and down navigation links the TV
					// and VOD buttons directly.
					tvSwitcher.setNextFocusDownId(vodSwitcher.getId());
					vodSwitcher.setNextFocusUpId(tvSwitcher.getId());
				}
			}
			if(service.serviceContentType == JsonService.ContentType.VOD.getValue()) {
				if(isSubscribed(service)) {
					vodAvailable = true;
				} else {
					vodSwitcher.setFocusable(false);
					vodSwitcher.setAlpha(0.1f);
				}
			}
		}
		// With no usable section, the subscription screen opens, told which activity sent it, and
		// this activity finishes.
		if(!dvrAvailable && !arcAvailable && !vodAvailable) {
			Intent intent = new Intent(this, SubscriptionActivity.class);
			intent.putExtra(SubscriptionActivity.KEY_CLASS, getClass().getName());
			startActivity(intent);
			finish();
		}
	}

}
