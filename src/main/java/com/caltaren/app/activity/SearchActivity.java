/*
 * Runs a search screen where the user types a query, picks a content scope from a spinner and
 * browses paged results in one list whose adapter is swapped per scope. Text edits update
 * mSearchString and schedule searchRunnable after a pause. The search button, the recent-searches
 * popup and a scope change call performSearch directly. performSearch either reattaches an adapter
 * that already holds results for the same string or starts a page-1 request, and the matching
 * listener or onVodLoaded fills that adapter, sets the count and calls setLoadingState. Replies
 * are applied only while their scope is still shown and their string still equals mSearchString,
 * so late replies to superseded queries are dropped.
 */
package com.caltaren.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaren.app.TVApp;
import com.caltaren.app.adapter.OnNeedNextPageListener;
import com.caltaren.app.adapter.RecentSearchesAdapter;
import com.caltaren.app.adapter.search.AppSearchResultsAdapter;
import com.caltaren.app.adapter.search.TtkSearchResultsAdapter;
import com.caltaren.app.adapter.search.TvSearchResultsAdapter;
import com.caltaren.app.adapter.search.VodSearchResultsAdapter;
import com.caltaren.app.adapter.spinner.SearchScopeSpinnerAdapter;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.api.json.ClientService;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.ProgramsListView;
import com.caltaren.app.container.SpinnerWithArrow;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.fragment.details.MovieDetailsFragment;
import com.caltaren.app.fragment.details.TVProgramDetailsFragment;
import com.caltaren.app.fragment.details.TeletekaProgramDetailsFragment;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.BaseTask;
import com.caltaren.app.task.genres.TaskGetVodPrograms;
import com.caltaren.app.task.search.ITaskProgramSearch;
import com.caltaren.app.task.search.TaskSearchTtk;
import com.caltaren.app.task.search.TaskSearchTv;
import com.caltaren.app.utils.AnimationTools;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own text watcher for the search field, the paging listener for the four
 * paged adapters and the receiver of VOD results. The details pane comes from the
 * DetailsContainingActivity base through mDetailsFragment, openDetailsFragment and
 * closeDetailsFragment.
 */
public class SearchActivity extends DetailsContainingActivity implements TextWatcher, OnNeedNextPageListener, TaskGetVodPrograms.OnVodLoadedListener {

    /**
     * Intent extra holding a content type value. setupScopeSpinner compares it with the cached
     * content types to choose the first selected scope; an absent extra reads as -1 and matches
     * none, leaving the spinner's default.
     */
    public final static String KEY_SECTION = "search_section";

    private EditText searchField;
    private SpinnerWithArrow scopeSpinner;
    private ImageView lastSearchButton;
    protected ProgramsListView mLvPrograms;
    /**
     * Current query. afterTextChanged, the search button and a recent-search pick set it, and it
     * is compared with each adapter's string and each reply's string to decide whether results are
     * current.
     */
    protected String mSearchString;
    /**
     * Row view and position currently highlighted in the list. The position also picks the item
     * that openDetailsFragment shows, and both are reset to null and 0 when the list loses focus.
     */
    private View selectedItemView;
    private int selectedPosition;
    /**
     * There is one adapter per scope, each holding its own results and search string, so returning
     * to a scope that was already searched can reattach it without a new request. Live TV and DVR
     * use separate instances of the same adapter type.
     */
    private TvSearchResultsAdapter tvSearchAdapter;
    private TvSearchResultsAdapter dvrSearchAdapter;
    private TtkSearchResultsAdapter ttkSearchAdapter;
    private VodSearchResultsAdapter vodSearchAdapter;
    private AppSearchResultsAdapter appSearchAdapter;
    /**
     * The progress view and the nothing-found text take turns with the list in the same area;
     * setLoadingState decides which of them shows.
     */
    private View progressView;
    private TextView nothingFoundView;
    private TextView counterView;
    /**
     * Total result count from the last reply. It feeds the "n/total" counter, and setLoadingState
     * uses it to choose between the list and the nothing-found text.
     */
    private int totalCount;

    /**
     * Raised when the debounced search starts. Every result, failure or cancel callback lowers it,
     * and so does performSearch when it gets an empty string.
     */
    private boolean loading;
    /**
     * The content type values are cached once so the scope checks below compare plain ints. The
     * current scope is held as one of these values, not as a spinner index.
     */
    private final int liveTvContentType = JsonService.ContentType.LiveTV.getValue();
    private final int dvrContentType = JsonService.ContentType.DVR.getValue();
    private final int vodContentType = JsonService.ContentType.VOD.getValue();
    private final int arcPlusContentType = JsonService.ContentType.ArcPlus.getValue();
    private final int gamesContentType = JsonService.ContentType.Games.getValue();

    // Positions of the scopes in the spinner; -1 when the scope is not subscribed
    private int liveTvIndex = 0;
    private int dvrIndex = 1;
    private int vodIndex = 2;
    private int arcPlusIndex = 3;
    private int gamesIndex = 4;

    /**
     * Scope whose adapter and listener performSearch and the callbacks use. Only the spinner's
     * selection listener changes it.
     */
    private int currentContentType = liveTvContentType;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, so searchRunnable runs on that thread and may touch the views.
     */
    private Handler handler = new Handler();

    /**
     * Runs after the typing pause. It re-checks the length rule because afterTextChanged schedules
     * it for any change, including one that leaves fewer than two characters.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            if (isSearchValid()) {
                loading = true;
                performSearch();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        lastSearchButton = findViewById(R.id.iv_last_search_button);
        searchField = findViewById(R.id.et_search_field);

        searchField.addTextChangedListener(this);

        counterView = findViewById(R.id.tv_page_count);

        setupScopeSpinner();

        setProgramsList();

        // Each paged adapter reports through onNeedNextPage when it needs another page. The app
        // adapter gets no such listener because games results come whole from the local database.
        tvSearchAdapter = new TvSearchResultsAdapter(this);
        tvSearchAdapter.setOnNeedNextPageListener(this);

        dvrSearchAdapter = new TvSearchResultsAdapter(this);
        dvrSearchAdapter.setOnNeedNextPageListener(this);

        ttkSearchAdapter = new TtkSearchResultsAdapter(this);
        ttkSearchAdapter.setOnNeedNextPageListener(this);

        vodSearchAdapter = new VodSearchResultsAdapter(this);
        vodSearchAdapter.setOnNeedNextPageListener(this);

        appSearchAdapter = new AppSearchResultsAdapter(this);

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());

    }

    /**
     * Builds the scope list from the string array and drops each scope the client is not
     * subscribed to. It then shifts the later indexes down so each index still names its scope's
     * spinner position. For example, with DVR unsubscribed the entry at 1 is removed, dvrIndex
     * becomes -1, and VOD, ArcPlus and games move to 1, 2 and 3. The initial index values assume
     * the array order live TV, DVR, VOD, ArcPlus, games, and the games scope is never removed
     * here.
     */
    private void setupScopeSpinner() {

        scopeSpinner = findViewById(R.id.spinner);
        scopeSpinner.setNextFocusLeftId(R.id.iv_last_search_button);
        scopeSpinner.setNextFocusRightId(R.id.et_search_field);

        String[] searchPrograms = getResources().getStringArray(R.array.search_scope);

        final ClientService.ClientSubscriptionService[] clientServices = TVApp.getSettings().getClientSettings().clientServices;

        // A LinkedList copy is needed because Arrays.asList returns a fixed-size list whose remove
        // throws UnsupportedOperationException.
        List<String> availablePrograms = new LinkedList<String>(Arrays.asList(searchPrograms));

        for (ClientService.ClientSubscriptionService service : clientServices) {

            if (service.serviceContentType == JsonService.ContentType.LiveTV.getValue()) {
                if (!isSubscribed(service)) {
                    availablePrograms.remove(liveTvIndex);
                    liveTvIndex = -1;
                    --dvrIndex;
                    --vodIndex;
                    --arcPlusIndex;
                    --gamesIndex;
                }
            }
            if (service.serviceContentType == JsonService.ContentType.DVR.getValue()) {
                if (!isSubscribed(service)) {
                    availablePrograms.remove(dvrIndex);
                    dvrIndex = -1;
                    --vodIndex;
                    --arcPlusIndex;
                    --gamesIndex;
                }
            }
            if (service.serviceContentType == JsonService.ContentType.VOD.getValue()) {
                if (!isSubscribed(service)) {
                    availablePrograms.remove(vodIndex);
                    vodIndex = -1;
                    --arcPlusIndex;
                    --gamesIndex;
                }
            }
            if (service.serviceContentType == JsonService.ContentType.ArcPlus.getValue()) {
                if (!isSubscribed(service)) {
                    availablePrograms.remove(arcPlusIndex);
                    arcPlusIndex = -1;
                    --gamesIndex;
                }
            }

        }

        String[] programs = availablePrograms.toArray(new String[availablePrograms.size()]);

        SearchScopeSpinnerAdapter adapter = new SearchScopeSpinnerAdapter(this, programs);
        scopeSpinner.setAdapter(adapter);

        // The extra holds a content type, so it is mapped to that scope's current spinner index
        // after the removals above.
        int section = getIntent().getIntExtra(KEY_SECTION, -1);
        if (section == liveTvContentType) {
            scopeSpinner.setSelection(liveTvIndex);
        } else if (section == dvrContentType) {
            scopeSpinner.setSelection(dvrIndex);
        } else if (section == vodContentType) {
            scopeSpinner.setSelection(vodIndex);
        } else if (section == arcPlusContentType) {
            scopeSpinner.setSelection(arcPlusIndex);
        } else if (section == gamesContentType) {
            scopeSpinner.setSelection(gamesIndex);
        }

        final View arrowView = findViewById(R.id.iv_spinner_arrow);
        scopeSpinner.setArrow(arrowView);
        scopeSpinner.setAnimationDirection(SpinnerWithArrow.DIRECTION_DOWN);
        // On touch release the arrow turns to 90 degrees. Returning false leaves the event to the
        // spinner, so the spinner still handles the touch itself.
        scopeSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    arrowView.animate().rotation(90f);
                }
                return false;
            }
        });

        scopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The arrow turns back to 0 degrees once a choice is made.
                arrowView.animate().rotation(0f);

                // The adapter's item id, not the position, is taken as the content type, so
                // removed scopes don't shift the values compared here. Picking the current scope
                // again does nothing. A new scope with a valid query runs performSearch, which may
                // only reattach that scope's cached results.
                int contentType = (int) id;
                if (currentContentType != contentType) {
                    currentContentType = contentType;
                    if (isSearchValid())
                        performSearch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                arrowView.animate().rotation(0f);
            }
        });

    }

    /**
     * Wires up the result list. While the list has focus, the highlight and the counter follow the
     * selection. Focus changes dim or restore the list and close the details pane. A click either
     * opens details or launches an app.
     */
    protected void setProgramsList() {
        mLvPrograms = findViewById(R.id.lv_programms);

        progressView = findViewById(R.id.pb_search);

        nothingFoundView = findViewById(R.id.tv_nothing_found);

        mLvPrograms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Selection moves made while the list lacks focus, such as a setSelection call,
                // are ignored, so the highlight and the counter follow only the user. The counter
                // is one-based: position 4 of 37 results shows "5/37".
                if (mLvPrograms.hasFocus()) {
                    if (selectedItemView != null) {
                        // The old row is unmarked before the new one is marked.
                        tvSearchAdapter.setItemSelected(selectedItemView, selectedPosition, false);
                    }
                    selectedItemView = view;
                    selectedPosition = position;
                    tvSearchAdapter.setItemSelected(selectedItemView, selectedPosition, true);
                    counterView.setText((position + 1) + "/" + totalCount);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        mLvPrograms.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes any open details pane, restores full opacity and re-marks
                // the row the list already had selected. Losing focus dims the list to half
                // opacity and clears the stored selection.
                if (hasFocus) {
                    closeDetailsFragment();
                    mLvPrograms.setAlpha(1f);
                    selectedItemView = mLvPrograms.getSelectedView();
                    selectedPosition = mLvPrograms.getSelectedItemPosition();
                    tvSearchAdapter.setItemSelected(selectedItemView, selectedPosition, true);
                } else {
                    mLvPrograms.setAlpha(0.5f);
                    tvSearchAdapter.setItemSelected(selectedItemView, selectedPosition, false);
                    selectedItemView = null;
                    selectedPosition = 0;
                }
            }
        });

        mLvPrograms.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Games rows launch the app directly. In other scopes details open for
                // selectedPosition, the row the selection listener last recorded, not the clicked
                // position.
                if (currentContentType == gamesContentType) {
                    AppItem appItem = appSearchAdapter.getItem(position);
                    appItem.launchApp(SearchActivity.this);
                } else {
                    openDetailsFragment();
                }

            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // mMenu is the side menu from the base class. It is marked on the search item, its right
        // focus goes to the recent-searches button, and it is closed so the screen starts with
        // focus on the scope spinner.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_SEARCH, true);
        mMenu.setNextFocusRightId(R.id.iv_last_search_button);
        // An open menu keeps the search item selected before closing. Otherwise the menu's
        // children are offered focus before the menu itself.
        if (mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_SEARCH);
        } else {
            mMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        mMenu.closeMenu();

        scopeSpinner.requestFocus();
    }

    /**
     * Rating and favourite changes need no update on this screen, so both hooks are empty.
     */
    @Override
    public void updateItemRating(int id, double newRating) {
    }

    @Override
    public void updateItemFavStatus(int id, boolean isFav) {
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
    }

    /**
     * Reads the field directly, so a press searches at once without waiting for the typing pause.
     * A query with fewer than two non-blank characters only shows a hint toast.
     */
    public void onSearchButtonClick(View v) {
        mSearchString = searchField.getText().toString();
        if (isSearchValid()) {
            performSearch();
        } else {
            Toast.makeText(SearchActivity.this, getString(R.string.enter_two_or_more), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows saved queries in a popup under the search field. Picking one fills the field and
     * searches at once; an empty history only shows a toast.
     */
    public void onLastSearchButtonClick(View v) {

        final List<String> searches = DatabaseHelper.getInstance().getLastSearches();

        if (searches.size() > 0) {
            final ListPopupWindow popup = new ListPopupWindow(this);
            popup.setAdapter(new RecentSearchesAdapter(this, searches));
            popup.setAnchorView(searchField);
            int width = searchField.getWidth();
            // Before layout the field reports zero width, so a fixed width is used instead.
            popup.setWidth(width == 0 ? 382 : width);
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // mSearchString is set before setText so afterTextChanged sees an unchanged
                    // string and does not also schedule a delayed search. The pick skips
                    // isSearchValid, but performSearch still refuses an empty string.
                    mSearchString = searches.get(position);
                    searchField.setText(mSearchString);
                    performSearch();

                    popup.dismiss();
                }
            });

            popup.show();
        } else {
            Toast.makeText(this, getString(R.string.no_recent_searches), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clearing the field fires afterTextChanged with an empty string, which schedules the
     * debounced run. searchRunnable then rejects that string, so the results already shown stay in
     * place.
     */
    public void onClearSearchFieldButtonClick(View v) {
        searchField.setText("");
        searchField.requestFocus();
    }

    /**
     * Requires at least two characters after trimming: " a" fails and "ab " passes. performSearch
     * is still given the untrimmed string.
     */
    private boolean isSearchValid() {
        return mSearchString != null && mSearchString.trim().length() >= 2;
    }

    /**
     * Routes the query to the current scope. Every non-empty query is saved to the recent
     * searches, including one that only reattaches cached results.
     */
    private void performSearch() {

        // An empty string only lowers the loading flag; nothing is saved or searched.
        if (mSearchString != null && !mSearchString.equals("")) {

            DatabaseHelper.getInstance().saveSearch(mSearchString);

            if (currentContentType == liveTvContentType) {

                // An adapter's search string is set only when page 1 for that string arrives, so
                // equality means its results are already loaded and only need reattaching. The
                // list is left alone when this adapter is already attached.
                if (mSearchString.equals(tvSearchAdapter.getSearchString())) {
                    if (mLvPrograms.getAdapter() != tvSearchAdapter) {
                        setResultCount(tvSearchAdapter.getTotalCount());
                        mLvPrograms.setAdapter(tvSearchAdapter);
                        setLoadingState(false);
                    }
                } else {
                    setLoadingState(true);
                    mLvPrograms.setAdapter(tvSearchAdapter);
                    // The request starts at page 1. Later pages come through onNeedNextPage, and
                    // tvSearchListener applies the reply only if it still matches mSearchString.
                    TaskSearchTv searchTv = new TaskSearchTv(this, mSearchString, currentContentType, 1);
                    searchTv.setListener(tvSearchListener);
                    searchTv.execute((Void) null);
                }

            } else if (currentContentType == dvrContentType) {

                // In the DVR scope the adapter is reattached and the count refreshed even when
                // this adapter is already shown.
                if (mSearchString.equals(dvrSearchAdapter.getSearchString())) {
                    setResultCount(dvrSearchAdapter.getTotalCount());
                    mLvPrograms.setAdapter(dvrSearchAdapter);
                    setLoadingState(false);
                } else {
                    setLoadingState(true);
                    mLvPrograms.setAdapter(dvrSearchAdapter);
                    TaskSearchTv searchDvr = new TaskSearchTv(this, mSearchString, currentContentType, 1);
                    searchDvr.setListener(dvrSearchListener);
                    searchDvr.execute((Void) null);
                }

            } else if (currentContentType == arcPlusContentType) {

                if (mSearchString.equals(ttkSearchAdapter.getSearchString())) {
                    // A type check serves as the identity test here, because each of these adapter
                    // types has only one instance in this activity.
                    if (!(mLvPrograms.getAdapter() instanceof TtkSearchResultsAdapter)) {
                        setResultCount(ttkSearchAdapter.getTotalCount());
                        mLvPrograms.setAdapter(ttkSearchAdapter);
                        setLoadingState(false);
                    }
                } else {
                    setLoadingState(true);
                    mLvPrograms.setAdapter(ttkSearchAdapter);
                    // The ArcPlus search takes only the query and the page, with no context or
                    // content type.
                    TaskSearchTtk searchTtk = new TaskSearchTtk(mSearchString, 1);
                    searchTtk.setListener(ttkSearchListener);
                    searchTtk.execute((Void) null);
                }

            } else if (currentContentType == vodContentType) {

                if (mSearchString.equals(vodSearchAdapter.getSearchString())) {
                    if (!(mLvPrograms.getAdapter() instanceof VodSearchResultsAdapter)) {
                        setResultCount(vodSearchAdapter.getTotalCount());
                        mLvPrograms.setAdapter(vodSearchAdapter);
                        setLoadingState(false);
                    }
                } else {
                    setLoadingState(true);
                    mLvPrograms.setAdapter(vodSearchAdapter);
                    // VOD results come back through onVodLoaded. The request uses the first value
                    // of the api_sort array and the VOD type.
                    new TaskGetVodPrograms(SearchActivity.this, mSearchString, getResources().getStringArray(R.array.api_sort)[0], 1, JsonService.VodType.VOD.getValue()).execute((Void) null);
                }

            } else if (currentContentType == gamesContentType) {

                if (mSearchString.equals(appSearchAdapter.getSearchString())) {
                    // The count here is the adapter's row count, because app results are not
                    // paged.
                    setResultCount(appSearchAdapter.getCount());
                    if (!(mLvPrograms.getAdapter() instanceof AppSearchResultsAdapter)) {
                        mLvPrograms.setAdapter(appSearchAdapter);
                        setLoadingState(false);
                    }
                } else {
                    // App search runs synchronously against the local database, so the loading
                    // state is raised and lowered within this call. A null or empty result sets
                    // the count to zero, which makes setLoadingState show the nothing-found text.
                    setLoadingState(true);
                    List<AppItem> items = DatabaseHelper.getInstance().findApp(mSearchString);
                    appSearchAdapter.setApps(items);
                    mLvPrograms.setAdapter(appSearchAdapter);
                    appSearchAdapter.notifyDataSetChanged();
                    if (items != null) {
                        if (items.size() != 0) {
                            setResultCount(items.size());
                        } else {
                            setResultCount(0);
                        }
                    } else {
                        setResultCount(0);
                    }
                    setLoadingState(false);
                }

            }
        } else {
            loading = false;
        }
    }

    /**
     * Switches between three states: progress over the list while loading, then either the list or
     * the nothing-found text, depending on totalCount. Every caller here that passes false sets
     * the count with setResultCount first, so the right view is chosen.
     */
    private void setLoadingState(boolean loadingState) {
        if (loadingState) {
            // Showing progress hides the nothing-found text and the counter. If progress is
            // already visible, a second start changes nothing.
            if (progressView.getVisibility() != View.VISIBLE) {
                nothingFoundView.setVisibility(View.INVISIBLE);
                counterView.setVisibility(View.INVISIBLE);
                if (progressView.getVisibility() != View.VISIBLE) {
                    AnimationTools.showProgress(true, mLvPrograms, progressView);
                }
            }
        } else {
            // With zero results the progress view gives way to the nothing-found text. The list is
            // made invisible but keeps its adapter.
            if (totalCount == 0) {
                nothingFoundView.setVisibility(View.VISIBLE);
                mLvPrograms.setVisibility(View.INVISIBLE);
                if (progressView.getVisibility() == View.VISIBLE) {
                    AnimationTools.showProgress(false, nothingFoundView, progressView);
                }
            } else {
                mLvPrograms.setVisibility(View.VISIBLE);
                nothingFoundView.setVisibility(View.INVISIBLE);
                if (progressView.getVisibility() == View.VISIBLE) {
                    AnimationTools.showProgress(false, mLvPrograms, progressView);
                }
            }
        }
    }

    /**
     * A paged adapter calls this with the page number to fetch next. The request goes out only if
     * the shown scope's adapter still holds results for mSearchString, so scrolling an adapter
     * while a newer query is pending does not append pages of the old one. The games adapter is
     * given no paging listener.
     */
    @Override
    public void onNeedNextPage(int page) {

        if (currentContentType == liveTvContentType) {
            if (tvSearchAdapter.getSearchString().equals(mSearchString)) {
                TaskSearchTv searchTv = new TaskSearchTv(this, mSearchString, currentContentType, page);
                searchTv.setListener(tvSearchListener);
                searchTv.execute((Void) null);
            }

        } else if (currentContentType == dvrContentType) {

            if (dvrSearchAdapter.getSearchString().equals(mSearchString)) {
                TaskSearchTv searchTv = new TaskSearchTv(this, mSearchString, currentContentType, page);
                searchTv.setListener(dvrSearchListener);
                searchTv.execute((Void) null);
            }

        } else if (currentContentType == arcPlusContentType) {

            if (ttkSearchAdapter.getSearchString().equals(mSearchString)) {
                TaskSearchTtk searchTtk = new TaskSearchTtk(mSearchString, page);
                searchTtk.setListener(ttkSearchListener);
                searchTtk.execute((Void) null);
            }

        } else if (currentContentType == vodContentType) {

            if (vodSearchAdapter.getSearchString().equals(mSearchString)) {
                new TaskGetVodPrograms(SearchActivity.this, mSearchString, getResources().getStringArray(R.array.api_sort)[0], page, JsonService.VodType.VOD.getValue()).execute((Void) null);
            }

        }
    }

    /**
     * Opens details for selectedPosition in the current scope. If a fragment exists and already
     * shows the same item id, the base method is called with false. Otherwise a new fragment of
     * the scope's type is built and the base method is called with true. Live TV and DVR use the
     * TV programme fragment, ArcPlus uses its own and VOD uses the movie fragment; games have no
     * details.
     */
    public void openDetailsFragment() {

        if (currentContentType == liveTvContentType) {
            ContentService.ProgramGuideItem item = tvSearchAdapter.getItem(selectedPosition);

            if (mDetailsFragment != null &&
                    (mDetailsFragment == null ||
                            mDetailsFragment.getItemId() == item.id)) {
                super.openDetailsFragment(false);
            } else {
                mDetailsFragment = TVProgramDetailsFragment.create(item, true);
                super.openDetailsFragment(true);
            }
        }

        if (currentContentType == dvrContentType) {

            ContentService.ProgramGuideItem item = dvrSearchAdapter.getItem(selectedPosition);

            if (mDetailsFragment != null &&
                    (mDetailsFragment == null ||
                            mDetailsFragment.getItemId() == item.id)) {
                super.openDetailsFragment(false);
            } else {
                mDetailsFragment = TVProgramDetailsFragment.create(item, true);
                super.openDetailsFragment(true);
            }
        }
        if (currentContentType == arcPlusContentType) {

            ContentService.ProgramGuideItem item = ttkSearchAdapter.getItem(selectedPosition);

            if (mDetailsFragment != null &&
                    (mDetailsFragment == null ||
                            mDetailsFragment.getItemId() == item.id)) {
                super.openDetailsFragment(false);
            } else {
                mDetailsFragment = TeletekaProgramDetailsFragment.create(item, true);
                super.openDetailsFragment(true);
            }
        }
        if (currentContentType == vodContentType) {
            ContentService.OnDemandItem item = vodSearchAdapter.getItem(selectedPosition);

            if (mDetailsFragment != null &&
                    (mDetailsFragment == null ||
                            mDetailsFragment.getItemId() == item.id)) {
                super.openDetailsFragment(false);
            } else {
                mDetailsFragment = MovieDetailsFragment.create(item);
                super.openDetailsFragment(true);
            }
        }
    }

    /**
     * Back goes first to a visible details fragment. If the fragment does not consume it, the pane
     * is closed and focus returns to the list. Back is handled normally only when no pane is
     * visible or closing it returns false.
     */
    @Override
    public void onBackPressed() {
        if (mDetailsFragment != null && mDetailsFragment.isVisible()) {
            if (mDetailsFragment.onBackPressed()) {
                return;
            } else if (closeDetailsFragment()) {
                mLvPrograms.requestFocus();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Applies VOD replies under the same rules as tvSearchListener: a reply is ignored unless VOD
     * is still shown and the loader's string equals mSearchString. Page 1 replaces the data and
     * records the string, and later pages are appended. A failed or empty reply clears the adapter
     * and its string, so the next performSearch requests again.
     */
    @Override
    public void onVodLoaded(TaskGetVodPrograms loader, ContentService.OnDemandContent data) {
        // The flag is lowered even for replies that are then ignored.
        if (loading)
            loading = false;

        if (currentContentType == vodContentType) {
            if (loader.getSearchString().equals(mSearchString)) {
                if (loader.getRequestResult() == BaseTask.RESULT_OK && data.items.size() != 0) {
                    if (data.paging.pageNumber > 1) {
                        vodSearchAdapter.addVodData(data.items);
                        vodSearchAdapter.notifyPageLoaded();
                    } else {
                        setResultCount(data.paging.totalItems);
                        vodSearchAdapter.setVodData(data);
                        vodSearchAdapter.setSearchString(loader.getSearchString());
                        mLvPrograms.setSelection(0);
                    }
                } else {
                    setResultCount(0);
                    vodSearchAdapter.setVodData(null);
                    vodSearchAdapter.setSearchString(null);
                }
                setLoadingState(false);
            }
        }
    }

    /**
     * Handles live TV replies for every page. Load errors and cancels go to onSearchFailed with
     * the live TV type.
     */
    private ITaskProgramSearch tvSearchListener = new ITaskProgramSearch() {

        @Override
        public void onSearchComplete(String searchString, int result, ContentService.ProgramGuide guide) {

            if (loading)
                loading = false;

            if (currentContentType == liveTvContentType) {
                if (searchString.equals(mSearchString)) {
                    // Result 0 with items counts as success. Later pages are appended. Page 1
                    // replaces the data, records which string the adapter now holds and moves the
                    // selection to the top. Any other response empties the adapter, forgets its
                    // string and shows zero results.
                    if (result == BaseTask.RESULT_OK && guide.items.size() != 0) {
                        if (guide.paging.pageNumber > 1) {
                            tvSearchAdapter.addData(guide.items);
                            tvSearchAdapter.notifyPageLoaded();
                        } else {
                            setResultCount(guide.paging.totalItems);
                            tvSearchAdapter.setData(guide);
                            tvSearchAdapter.setSearchString(searchString);
                            mLvPrograms.setSelection(0);
                        }
                    } else {
                        setResultCount(0);
                        tvSearchAdapter.setData(null);
                        tvSearchAdapter.setSearchString(null);
                    }
                    setLoadingState(false);
                }
            }
        }

        @Override
        public void onLoadError(int code) {
            onSearchFailed(liveTvContentType);
        }

        @Override
        public void onCanceled() {
            onSearchFailed(liveTvContentType);
        }

    };

    /**
     * Handles DVR replies the same way tvSearchListener handles live TV, applied to the DVR
     * adapter and only while DVR is shown.
     */
    private ITaskProgramSearch dvrSearchListener = new ITaskProgramSearch() {

        @Override
        public void onSearchComplete(String searchString, int result, ContentService.ProgramGuide guide) {

            if (loading)
                loading = false;

            if (currentContentType == dvrContentType) {
                if (searchString.equals(mSearchString)) {
                    if (result == BaseTask.RESULT_OK && guide.items.size() != 0) {
                        if (guide.paging.pageNumber > 1) {
                            dvrSearchAdapter.addData(guide.items);
                            dvrSearchAdapter.notifyPageLoaded();
                        } else {
                            setResultCount(guide.paging.totalItems);
                            dvrSearchAdapter.setData(guide);
                            dvrSearchAdapter.setSearchString(searchString);
                            mLvPrograms.setSelection(0);
                        }
                    } else {
                        setResultCount(0);
                        dvrSearchAdapter.setData(null);
                        dvrSearchAdapter.setSearchString(null);
                    }
                    setLoadingState(false);
                }
            }
        }

        @Override
        public void onLoadError(int code) {
            onSearchFailed(dvrContentType);
        }

        @Override
        public void onCanceled() {
            onSearchFailed(dvrContentType);
        }

    };

    /**
     * Fills ttkSearchAdapter with ArcPlus replies. Here the adapter is cleared only when the
     * result is not OK and there are no items; any other reply is taken as data. Unlike the other
     * scopes, clearing leaves the adapter's search string unchanged.
     */
    private ITaskProgramSearch ttkSearchListener = new ITaskProgramSearch() {

        @Override
        public void onSearchComplete(String searchString, int result, ContentService.ProgramGuide guide) {

            if (loading)
                loading = false;

            if (currentContentType == arcPlusContentType) {
                if (searchString.equals(mSearchString)) {
                    if (result != BaseTask.RESULT_OK && guide.items.size() == 0) {
                        setResultCount(0);
                        ttkSearchAdapter.setData(null);
                    } else {
                        if (guide.paging.pageNumber > 1) {
                            ttkSearchAdapter.addData(guide.items);
                            ttkSearchAdapter.notifyPageLoaded();
                        } else {
                            setResultCount(guide.paging.totalItems);
                            ttkSearchAdapter.setData(guide);
                            ttkSearchAdapter.setSearchString(searchString);
                            mLvPrograms.setSelection(0);
                        }

                    }
                    setLoadingState(false);
                }
            }
        }

        @Override
        public void onLoadError(int code) {
            onSearchFailed(arcPlusContentType);
        }

        @Override
        public void onCanceled() {
            onSearchFailed(arcPlusContentType);
        }

    };

    /**
     * A search of the shown section that failed or was cancelled lowers the loading state that
     * performSearch raised, as an empty result does. A failed later page leaves the list shown.
     */
    private void onSearchFailed(int contentType) {
        loading = false;
        // The progress check limits this to a page-1 load, because only performSearch raises
        // progress. For a scope that is no longer shown, only the flag changes.
        if (currentContentType == contentType && progressView.getVisibility() == View.VISIBLE) {
            setResultCount(0);
            setLoadingState(false);
        }
    }

    /**
     * Stores the count and points the counter at the first row, so 37 gives "1/37". Zero clears
     * the text but leaves the counter's visibility unchanged; setLoadingState(true) is what hides
     * it.
     */
    private void setResultCount(int totalCount) {
        this.totalCount = totalCount;
        if (this.totalCount == 0) {
            counterView.setText(null);
        } else {
            counterView.setText("1/" + this.totalCount);
            counterView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String newSearchString = searchField.getText().toString();
        // The search is rescheduled only when the text differs from mSearchString, so setting the
        // field to the current query does nothing. Each new edit cancels the pending run: typing
        // "ne" and then "new" within two seconds gives one search, for "new".
        if (mSearchString == null || (newSearchString != null && !mSearchString.equals(newSearchString))) {
            mSearchString = newSearchString;
            // Debounce: start the search two seconds after the last edit
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 2000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window regains focus while the spinner still reports itself open, its onClose
        // is run so the spinner's open state is reset.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (scopeSpinner.isOpened()) {
                scopeSpinner.onClose();
            }
        }

    }

}
