/*
 * Teleteka screen: choosing a genre loads its programs page by page into a list with a position
 * counter, a details pane opened by DPAD right, and PIN-checked playback for items that fail the
 * advisory check. loadContentPage requests page 1 through TaskGetTtkPrograms, the adapter asks for
 * later pages through onNeedNextPage, and onTeletekaLoaded drops results whose genre is no longer
 * mGenre2LoadId. The highlighted row is held in selectedItemView and selectedPosition, which the
 * list listeners, the details pane and the page-append path all read or reset.
 */
package com.caltaren.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.activity.player.PlayProgramUtil;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.programs.TeletekaProgramsAdapter;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.boxspecific.BoxSpecificUtils;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.genres.TaskGetGenres;
import com.caltaren.app.task.genres.TaskGetTtkGenres;
import com.caltaren.app.task.genres.TaskGetTtkPrograms;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.DialogBuilder;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class TtkActivity extends GenresActivity implements OnNeedNextPageListener, TaskGetTtkPrograms.OnTeletekaLoadedListener
{
	private final String TAG = TtkActivity.class.getSimpleName();

	private TeletekaProgramsAdapter programsAdapter;
	private View noProgramsView;
	private ListView programsList;
	private TextView pageCounterView;
	/**
	 * Total item count reported with page 1 of the current genre; it is the denominator of the
	 * counter text.
	 */
	private int totalPrograms;
	/**
	 * Row view currently highlighted, together with selectedPosition; both are reset to null and 0
	 * when the list loses focus.
	 */
	private View selectedItemView;
	private int selectedPosition;
	/**
	 * Whether the genres list had focus when loading started; it sets the list alpha and is passed
	 * to the progress animations.
	 */
	private boolean listActive;
	/**
	 * Uptime when the list last gained focus, used to ignore DPAD right for 500 ms after that.
	 */
	private long lastFocusTime;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teleteka);

		noProgramsView = findViewById(R.id.tv_no_programs);
		pageCounterView = findViewById(R.id.tv_page_counter);

		programsAdapter = new TeletekaProgramsAdapter(this);
		programsAdapter.setOnNeedNextPageListener(this);

		setupProgramsList();
		TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());

		// On boxes where hasHardwareAlphaBugSetting is true, the programs list gets a software
		// layer; its alpha is switched between 1.0 and 0.5 elsewhere.
		if (BoxSpecificUtils.hasHardwareAlphaBugSetting())
			findViewById(getNextFocusableViewAfterGenres()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private void setupProgramsList()
	{
		programsList = findViewById(R.id.lv_programs);
		programsList.setAdapter(programsAdapter);
		programsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
			{
				// Highlighting follows selection only while the list has focus, and the previous
				// row is unmarked first so one row stays marked. Example: moving to position 4 out
				// of 37 programs shows 5/37.
				if (programsList.hasFocus())
				{
					if (selectedItemView != null)
						programsAdapter.setItemSelected(selectedItemView, selectedPosition, false);

					selectedItemView = view;
					selectedPosition = position;

					programsAdapter.setItemSelected(selectedItemView, selectedPosition, true);

					int itemNumber = position + 1;
					pageCounterView.setText(itemNumber + "/" + totalPrograms);
				}
			}
		});

		programsList.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Gaining focus closes the genre lists and the details pane, brightens the list
				// and marks the current row; losing focus dims the list to half alpha and clears
				// the highlight.
				if (hasFocus)
				{
					closeAllLists();
					closeDetailsFragment();
					programsList.setAlpha(1.0f);
					selectedItemView = programsList.getSelectedView();
					selectedPosition = programsList.getSelectedItemPosition();
					programsAdapter.setItemSelected(selectedItemView, selectedPosition, true);
					int itemNumber = programsList.getSelectedItemPosition() + 1;
					pageCounterView.setText(itemNumber + "/" + totalPrograms);
					lastFocusTime = SystemClock.uptimeMillis();
				}
				else
				{
					programsList.setAlpha(0.5f);
					programsAdapter.setItemSelected(selectedItemView, selectedPosition, false);
					selectedItemView = null;
					selectedPosition = 0;
				}
			}
		});

		programsList.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean finished = false;

				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
				{
					// DPAD right is consumed either way, but the details pane opens only when more
					// than 500 ms have passed since focus arrived, so a press within that window
					// does nothing.
					if ( (SystemClock.uptimeMillis()-lastFocusTime)>500 )
					{
						openDetailsFragment();
					}
					finished = true;
				}

				return finished;
			}
		});

		programsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
			{
				// Items passing checkAdvisory play at once; others need a PIN equal to the stored
				// system password. The dialog closes after either outcome, and a wrong PIN only
				// shows a toast.
				if (programsAdapter.getItem(position).checkAdvisory())
				{
					PlayProgramUtil.playTtkProgram(TtkActivity.this, programsAdapter.getItem(position));
				}
				else
				{
					final Dialog pinDialog = DialogBuilder.getPinDialog(TtkActivity.this);
					final EditText pinField = pinDialog.findViewById(R.id.et_pin);
					pinDialog.findViewById(R.id.b_confirm)
							.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									if (pinField.getText().toString()
											.equals(TVApp.getSettings().getClientAppSettings().clientCredentials.UserSystemPassword))
									{
										PlayProgramUtil.playTtkProgram(TtkActivity.this, programsAdapter.getItem(position));
									}
									else
									{
										Toast.makeText(TtkActivity.this, getString(R.string.incorrect_pin), Toast.LENGTH_SHORT)
												.show();
									}

									pinDialog.dismiss();
								}
							});

					pinDialog.show();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The menu selection moves to Teleteka only if the menu is open, but the menu is always
		// closed before the genres load starts with progress shown on the first container.
		mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_TELETEKA, true);

		if (mMenu.isMenuOpened())
			mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_TELETEKA);

		mMenu.closeMenu();

		AnimationTools.showProgress(true, mContainers[0].getGenresList(), mContainers[0].getProgressBar(), false);
		TaskGetGenres task = new TaskGetTtkGenres(this);
		task.setOnGenresLoadedListener(this);
		task.execute((Void) null);
	}

	@Override
	protected JsonService.ContentType getScreenContentType()
	{
		// ArcPlus is the content type of this screen; checkServiceAvailable looks for the
		// subscription service with the same value.
		return JsonService.ContentType.ArcPlus;
	}

	@Override
	public void onMenuClosed()
	{
		super.onMenuClosed();
		mContainers[0].getGenresList().requestFocus();
	}

	@Override
	protected void showContent(boolean show)
	{
		super.showContent(show);

		if (show)
		{
			if (programsAdapter.getCount() == 0)
				noProgramsView.setVisibility(View.VISIBLE);
			else
				programsList.setVisibility(View.VISIBLE);
		}
		else
		{
			noProgramsView.setVisibility(View.GONE);
			programsList.setVisibility(View.INVISIBLE);
		}
	}

	protected void showProgress(boolean show)
	{
		// Showing progress is skipped while the info-line bar is already visible; hiding always
		// runs and also reveals the info container.
		if (show && (mPbInfoLine.getVisibility()!=View.VISIBLE))
			AnimationTools.showProgress(show, programsList, mPbInfoLine, listActive);

		if (!show)
		{
			AnimationTools.showProgress(false, programsList, mPbInfoLine, listActive);
			mVgInfoContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void loadContentPage(long genreId, boolean genresListHasFocus)
	{
		// Storing the genre on the adapter lets onNeedNextPage compare it with mGenre2LoadId
		// before fetching more pages; the counter is cleared until page 1 arrives.
		programsAdapter.setCurGenreId(genreId);
		listActive = genresListHasFocus;
		pageCounterView.setText(null);
		mContentIsLoading = true;
		showProgress(true);
		programsList.setAlpha(listActive ? 1.0f : 0.5f);
		loadPrograms(1, genreId);
	}


	private void loadPrograms(int pageNumber, long genreId)
	{
		new TaskGetTtkPrograms(this, genreId, null, pageNumber).execute();
	}

	@Override
	public void onTeletekaLoaded(TaskGetTtkPrograms task, int requestStatus, ContentService.ProgramGuide teletekaPrograms)
	{
		// Results for any genre other than mGenre2LoadId are dropped, so a late response for an
		// earlier genre cannot replace the list.
		if (task.getGenreId() == mGenre2LoadId)
		{
			if (teletekaPrograms != null)
			{
				// Later pages are appended and the highlight is reapplied in a posted runnable,
				// after the list has handled the change; page 1 replaces the data, moves selection
				// to the top and shows 0/total.
				if (teletekaPrograms.paging.pageNumber > 1)
				{
					programsAdapter.addData(teletekaPrograms.items);
					programsAdapter.notifyPageLoaded();
					programsList.post(new Runnable() {
						@Override
						public void run() {
							selectedItemView = programsList.getSelectedView();
							programsAdapter.setItemSelected(selectedItemView, selectedPosition, true);
						}
					});
				}
				else
				{
					programsAdapter.setData(teletekaPrograms);
					programsList.setSelection(0);
					totalPrograms = teletekaPrograms.paging.totalItems;
					pageCounterView.setText("0/" + totalPrograms);
				}
			}
			else
			{
				// A null result empties the adapter and shows a connection toast.
				programsAdapter.setData(null);
				Toast.makeText(TtkActivity.this, getResources().getString(R.string.connection_problems),
						Toast.LENGTH_LONG).show();
			}


			// The empty view is hidden only when the request succeeded (status 0) and items were
			// returned.
			if (requestStatus == BaseTask.RESULT_OK && teletekaPrograms != null && teletekaPrograms.items.size() != 0)
				noProgramsView.setVisibility(View.GONE);
			else
				noProgramsView.setVisibility(View.VISIBLE);

			showProgress(false);
			mContentIsLoading = false;
		}
	}

	@Override
	public void onCancelled(TaskGetTtkPrograms task)
	{

	}

	@Override
	public void onNeedNextPage(int pageNumber)
	{
		// Page requests for a genre that is no longer the one being loaded are ignored.
		long genreId = programsAdapter.getCurGenreId();

		if (mGenre2LoadId == genreId)
			loadPrograms(pageNumber, genreId);
	}

	public void openDetailsFragment()
	{
		// An existing fragment already showing the selected item's id is reopened as is; otherwise
		// a new one is created for that item.
		if (selectedPosition != -1)
		{
			ContentService.ProgramGuideItem item = programsAdapter.getItem(selectedPosition);

			if (mDetailsFragment != null && mDetailsFragment.getItemId() == item.id)
			{
				super.openDetailsFragment(false);
			}
			else
			{
				mDetailsFragment = TeletekaProgramDetailsFragment.create(item, false);
				super.openDetailsFragment(true);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes first to a visible details pane: if the pane handles it, nothing more happens;
		// if not and the pane closes, focus returns to the list. All other cases fall through to
		// the default handling.
		if (mDetailsFragment != null)
		{
			if (mDetailsFragment.isVisible())
			{
				if (!mDetailsFragment.onBackPressed())
				{
					if (closeDetailsFragment())
					{
						programsList.requestFocus();
						return;
					}
				}
				else return;
			}
		}

		super.onBackPressed();
	}

	@Override
	public void updateItemRating(int id, double rating)
	{
		// Only the item at the list's current selection is updated, and only when its id matches.
		ContentService.ProgramGuideItem item = programsAdapter.getItem(programsList.getSelectedItemPosition());
		if (item!=null && item.id==id)
		{
			item.rating = rating;
		}
	}

	@Override
	public void updateItemFavStatus(int id, boolean isBookmark)
	{
		ContentService.ProgramGuideItem item = programsAdapter.getItem(programsList.getSelectedItemPosition());
		if (item!=null && item.id==id)
		{
			item.bookmarked = isBookmark;
		}
	}

	protected int getNextFocusableViewAfterGenres()
	{
		return R.id.lv_programs;
	}

	/**
	 * Scans the client's services for the ArcPlus type and returns as soon as a subscribed one is
	 * found; an unsubscribed match opens SubscriptionActivity with this class name and finishes
	 * this screen. With no ArcPlus entry the screen stays open.
	 */
	public void checkServiceAvailable()
	{
		for (ClientService.ClientSubscriptionService service : TVApp.getSettings().getClientSettings().clientServices)
		{
			if (service.serviceContentType == JsonService.ContentType.ArcPlus.getValue())
			{
				if (isSubscribed(service))
					return;

				Intent intent = new Intent(this, SubscriptionActivity.class);
				intent.putExtra(SubscriptionActivity.KEY_CLASS, getClass().getName());
				startActivity(intent);
				finish();
			}
		}
	}
}
