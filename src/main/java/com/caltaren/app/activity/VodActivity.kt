/*
 * Shows on-demand videos by genre on a remote-driven screen. The base class's genre list calls
 * loadContentPage. That either fills a cover grid page by page through TaskGetVodPrograms or, for
 * a first "recently watched" genre added here, fills a list from local bookmarks and the VOD
 * cache. onVodLoaded accepts replies only for the genre still wanted in mGenre2LoadId, and the
 * adapter's next-page callback feeds later pages through the same path. Picking an item opens a
 * MovieDetailsFragment, behind a PIN dialog when checkAdvisory is false, while the Menu key
 * toggles an options menu whose sort choice is saved and triggers a reload.
 */
package com.caltaren.app.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Toast
import android.content.Intent
import com.caltaren.app.Settings
import com.caltaren.app.TVApp
import com.caltaren.app.adapter.OnNeedNextPageListener
import com.caltaren.app.adapter.RecentProgramsAdapter
import com.caltaren.app.adapter.VodCoversAdapter
import com.caltaren.app.api.json.ContentService.ContentGenre
import com.caltaren.app.api.json.ContentService.OnDemandContent
import com.caltaren.app.api.json.ContentService.OnDemandItem
import com.caltaren.app.api.json.JsonService
import com.caltaren.app.container.menu.MenuContainer
import com.caltaren.app.container.optionsMenu.IVodOptionsMenu
import com.caltaren.app.fragment.details.MovieDetailsFragment
import com.caltaren.app.sqlite.DatabaseHelper
import com.caltaren.app.task.genres.TaskGetGenres
import com.caltaren.app.task.genres.TaskGetVodPrograms
import com.caltaren.app.task.genres.TaskGetVodPrograms.OnVodLoadedListener
import com.caltaren.app.utils.AnimationTools
import com.caltaren.app.utils.DialogBuilder
import com.caltaren.app.utils.TypefaceTools
import com.caltaren.brtvbox.R
import kotlinx.android.synthetic.main.activity_vod.*
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

class VodActivity : GenresActivity(), OnNeedNextPageListener, IVodOptionsMenu, OnVodLoadedListener {
    private lateinit var vodCoversAdapter: VodCoversAdapter
    private lateinit var recentProgramsAdapter: RecentProgramsAdapter
    /**
     * Total item count taken from the paging data of a page-1 reply; it is the denominator of the
     * "position/total" counter.
     */
    private var totalItems: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)

        // init arrays
        sortNames = resources.getStringArray(R.array.api_sort)

        // init adapters
        vodCoversAdapter = VodCoversAdapter(this)
        // The adapter calls onNeedNextPage when the grid needs further covers, which keeps paging
        // inside this activity.
        vodCoversAdapter.setOnNeedNextPageListener(this)

        recentProgramsAdapter = RecentProgramsAdapter(this)

        coversGridView.adapter = vodCoversAdapter
        coversGridView.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The counter is 1-based: with 120 items, selecting position 4 shows "5/120". The
                // call is then passed on to the grid's own onItemSelected so its handling still
                // runs.
                itemCounterTextView.text = "${position+1}/$totalItems"
                coversGridView.onItemSelected(parent, view, position, id)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Items that pass checkAdvisory open at once. Otherwise the PIN typed must equal
        // UserSystemPassword from the app settings; a wrong PIN only shows a toast, and the dialog
        // is dismissed in both cases.
        coversGridView.setOnItemClickListener({ _, _, position, _ ->
            if (vodCoversAdapter.getItem(position).checkAdvisory()) {
                openDetailsFragment(vodCoversAdapter.getItem(position))
            } else {
                //check for password
                val dialog = DialogBuilder.getPinDialog(this)
                val pin = dialog.findViewById<View>(R.id.et_pin) as EditText
                dialog.findViewById<View>(R.id.b_confirm)!!.setOnClickListener {
                    if (pin.text.toString() == TVApp.getSettings().clientAppSettings.clientCredentials.UserSystemPassword)
                        openDetailsFragment(vodCoversAdapter.getItem(position))
                    else {
                        Toast.makeText(this, getString(R.string.incorrect_pin), android.widget.Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                }
                dialog.show()
            }
        })

        // The history list is drawn at half opacity while unfocused; gaining focus first closes
        // any open lists so they do not overlap it.
        programsListview.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                closeAllLists()
                programsListview.alpha = 1f
            } else {
                programsListview.alpha = 0.5f
            }

        }
        // Same PIN flow as the cover grid, but it reads items from the history adapter.
        programsListview.setOnItemClickListener({ _, _, position, _ ->
            if (recentProgramsAdapter.getItem(position).checkAdvisory()) {
                openDetailsFragment(recentProgramsAdapter.getItem(position))
            } else {
                //check for password
                val dialog = DialogBuilder.getPinDialog(this)
                val pin = dialog.findViewById<View>(R.id.et_pin) as EditText
                dialog.findViewById<View>(R.id.b_confirm)!!.setOnClickListener {
                    if (pin.text.toString() == TVApp.getSettings().clientAppSettings.clientCredentials.UserSystemPassword)
                        openDetailsFragment(recentProgramsAdapter.getItem(position))
                    else {
                        Toast.makeText(this, getString(R.string.incorrect_pin), android.widget.Toast.LENGTH_SHORT).show()
                    }
                    dialog.dismiss()
                }
                dialog.show()
            }
        })
        programsListview.setAdapter(recentProgramsAdapter)
        optionsMenu.setOnOptionSelectedListener(this)

        // The restored index must fall within sortNames, because loadVodPage indexes that array
        // directly.
        sortIndex = TVApp.getSettings().lastSortIndex

        TypefaceTools.setAppDefaultTypeface(window.decorView)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        //do not open main menu
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_VOD, true)
        // If the menu is open, VOD is marked as the selected entry before the menu closes, so it
        // reopens on the right item.
        if (mMenu.isMenuOpened) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_VOD)
        }
        mMenu.closeMenu()

        // The second genre container collapses as soon as its list loses focus.
        mContainers[1].genresList.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                closeList(mContainers[1], false, true)
            }
        }

        // show loading
        AnimationTools.showProgress(true, mContainers[0].genresList, mContainers[0].progressBar, false)

        // load genres
        val getGenresTask = TaskGetGenres(this, JsonService.ContentGenreType.VodGenreType)
        getGenresTask.setOnGenresLoadedListener(this)
        // The result comes back through onGenresLoaded below, which then hands it to the base
        // class.
        getGenresTask.execute(null)
    }

    override fun onGenresLoaded(genres: MutableList<ContentGenre>) {
        val recentVod = ContentGenre()
        recentVod.name = getString(R.string.recent_watched)
        recentVod.id = R_HISTORY
        // The history entry is inserted at index 0, so it is always the first genre whatever the
        // server returns.
        genres.add(0, recentVod)
        super.onGenresLoaded(genres)
    }

    override fun getScreenContentType(): JsonService.ContentType {
        return JsonService.ContentType.VOD
    }

    private fun showInfoProgress(show: Boolean) {
        // A show request is skipped while the progress bar is already visible. A hide request also
        // makes the content switcher and the info container visible, and requestContentFocus
        // decides whether the content takes focus.
        if (show && mPbInfoLine.visibility != ViewGroup.VISIBLE) {
            AnimationTools.showProgress(true, switchLayout.getSelectedChild() as? android.widget.AdapterView<*>, mPbInfoLine, requestContentFocus)
        }
        if (!show) {
            switchLayout.visibility = ViewGroup.VISIBLE
            AnimationTools.showProgress(false, switchLayout.getSelectedChild() as? android.widget.AdapterView<*>, mPbInfoLine, requestContentFocus)
            mVgInfoContainer.visibility = ViewGroup.VISIBLE
        }
    }

    override fun showContent(show: Boolean) {
        super.showContent(show)
        // INVISIBLE rather than GONE keeps the switcher's space in the layout while it is hidden.
        switchLayout.visibility = if (show) ViewGroup.VISIBLE else View.INVISIBLE
    }

    /* load content for selected genre */
    override fun loadContentPage(genreId: Long, focusContent: Boolean) {
        // The work runs in a UI-thread coroutine. Only the database reads move to CommonPool, and
        // the adapter is updated after await, back on the UI thread.
        async(UI) {
            if (genreId == R_HISTORY) {
                selectRecentProgramsList()
                showInfoProgress(true)

                val db = DatabaseHelper.getInstance()
                val recentVods = async(CommonPool) {
                    val bookmarks = db.bookmarkGet()
                            .sortedByDescending { it.id }
                            .take(100) //limit
                    val vids = bookmarks.map { it.protoId }
                    db.getVodFromCache(vids)
                            .onEach { vod -> bookmarks.firstOrNull { b -> b.protoId == vod.id }?.apply { vod.startOffset = this.time } }
                            .toList()
                }.await()
                recentProgramsAdapter.setData(recentVods)

                showInfoProgress(false)
                updateFocusPaths()
            } else {
                selectCoversGrid()
                // The genre is stored on the adapter so onNeedNextPage can later tell which genre
                // further pages belong to.
                vodCoversAdapter.curGenreId = genreId.toInt()
                requestContentFocus = focusContent
                itemCounterTextView.text = null
                // Cleared in onVodLoaded, but only when the reply is for the genre still wanted.
                mContentIsLoading = true

                showInfoProgress(true)
                // A new genre always starts at page 1, and a page-1 reply replaces the grid data
                // rather than appending to it.
                loadVodPage(1, genreId.toInt())
            }
        }
    }

    private fun selectCoversGrid() {
        switchLayout.setSelectedChild(coversGridView)
    }

    private fun selectRecentProgramsList() {
        switchLayout.setSelectedChild(programsListview)
    }

    private var sortNames: Array<String>? = null
    private var sortIndex: Int = 0

    private fun loadVodPage(page: Int, genreId: Int) {
        // sortIndex picks the API sort string from the array loaded in onCreate.
        val sort = sortNames!![sortIndex]

        val vodGetProgramsTask = TaskGetVodPrograms(this, genreId, sort, page)
        vodGetProgramsTask.execute()
    }

    private var requestContentFocus: Boolean = false

    @SuppressLint("SetTextI18n")
    override fun onVodLoaded(sender: TaskGetVodPrograms, content: OnDemandContent?) {
        // Replies for any other genre are dropped. For example, if the user moves from genre 5 to
        // genre 7 while page 1 of 5 is loading, the late reply for 5 changes nothing and the
        // loading flag stays set until 7 answers.
        if (sender.genreId.toLong() == mGenre2LoadId) {
            updateFocusPaths()

            if (content != null) {
                // Later pages are appended. Page 1 replaces the data, moves the selection to 0 and
                // shows "0/total" until an item is selected.
                if (content.paging.pageNumber > 1) {
                    vodCoversAdapter.addData(content)
                } else {
                    vodCoversAdapter.data = content
                    coversGridView.setSelection(0)
                    totalItems = content.paging.totalItems
                    itemCounterTextView.text = "0/$totalItems"
                }
                vodCoversAdapter.notifyPageLoaded()
            } else {
                // A null reply is treated as a failed request: the grid is emptied and a
                // connection-problem toast is shown.
                vodCoversAdapter.resetData()
                Toast.makeText(this, resources.getString(R.string.connection_problems), Toast.LENGTH_LONG).show()
            }
            // After the data is in, as TtkActivity does: an empty grid stays hidden and unfocusable.
            showInfoProgress(false)
            mContentIsLoading = false
        }
    }

    override fun onNeedNextPage(nextPage: Int) {
        val genre = vodCoversAdapter.curGenreId
        // Further pages are requested only while the adapter's genre is still the one wanted, so
        // scrolling an old grid loads nothing.
        if (mGenre2LoadId == genre.toLong()) {
            loadVodPage(nextPage, genre)
        }
    }

    fun openDetailsFragment(item: OnDemandItem) {
        // A fragment already made for the same item id is shown again and refocused. Otherwise a
        // new one replaces whatever the details container holds.
        if (mDetailsFragment != null && mDetailsFragment!!.getItemId() == item.id) {
            fragmentManager.beginTransaction().show(mDetailsFragment).commit()
            mDetailsFragment!!.requestFocus()
        } else {
            val df = MovieDetailsFragment.create(item)
            mDetailsFragment = df
            fragmentManager.beginTransaction().replace(R.id.vg_details_fragment, df).commit()
        }
    }

    override fun onBackPressed() {
        // A visible details fragment gets Back first. Only if it does not consume Back is it
        // hidden, and focus returns to the cover grid.
        if (mDetailsFragment != null && mDetailsFragment!!.isVisible) {
            if (!mDetailsFragment!!.onBackPressed()) {
                fragmentManager.beginTransaction().hide(mDetailsFragment).commit()
                coversGridView.requestFocus()
            }
        } else {
            // A visible options menu is hidden unless one of its spinners is open. In every other
            // case Back goes to the base class.
            if (!optionsMenu.isAnySpinnerOpen && optionsMenu.visibility == View.VISIBLE) {
                optionsMenu.visibility = View.INVISIBLE
                optionsMenuShadow.visibility = View.GONE
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Any spinner still open is closed whenever the window gets focus back.
            optionsMenu.closeSpinners()
        }
    }

    override fun updateItemRating(itemId: Int, rating: Double) {
        // Only the currently selected grid item is updated, and only when its id matches; other
        // items are left unchanged.
        val item = vodCoversAdapter.getItem(coversGridView.selectedItemPosition)
        if (item != null && item.id == itemId) {
            item.rating = rating
        }
    }

    override fun updateItemFavStatus(itemId: Int, fav: Boolean) {
        val item = vodCoversAdapter.getItem(coversGridView.selectedItemPosition)
        if (item != null && item.id == itemId) {
            item.bookmarked = fav
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Menu does nothing while details are visible, closes the options menu if it is showing,
        // and otherwise opens it with focus.
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDetailsFragment != null && mDetailsFragment!!.isVisible) {
                false
            } else if (optionsMenu.visibility == View.VISIBLE) {
                onBackPressed()
                true
            } else {
                optionsMenu.visibility = View.VISIBLE
                optionsMenuShadow.visibility = View.VISIBLE
                optionsMenu.requestFocus()
                true
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onMenuClosed() {
        super.onMenuClosed()
        if (optionsMenu.visibility != View.VISIBLE) {
            // Focus goes back to the genre list unless the options menu is still showing.
            mContainers[0].genresList.requestFocus()
        }
    }

    override fun onSortSelected(sort: Int) {
        // Choosing the same sort again does nothing. A new choice is saved, reloads the wanted
        // genre (or the history) from page 1 with content focus, and then closes the options menu.
        if (this.sortIndex != sort) {
            this.sortIndex = sort
            TVApp.getSettings().saveInt(Settings.KEY_LAST_SORT_INDEX, sort)
            loadContentPage(mGenre2LoadId, true)
            onBackPressed()
        }
    }

    companion object {
        /**
         * Sentinel genre id for the recently watched entry; loadContentPage checks for it to
         * choose the history branch.
         */
        private var R_HISTORY: Long = -1L
    }

    override fun getNextFocusableViewAfterGenres(): Int {
        // Falls back to the cover grid's id while the switcher has no selected child.
        return if (switchLayout.getSelectedChild() != null) switchLayout.getSelectedChild()!!.id else R.id.coversGridView
    }

    override fun checkServiceAvailable() {
        // The first client service with the VOD content type is checked. If none exists, nothing
        // happens; if it exists and isSubscribed is false, SubscriptionActivity is opened with
        // this class name and this activity finishes.
        val forVod = TVApp.getSettings().clientSettings.clientServices.firstOrNull({ s -> s.serviceContentType == JsonService.ContentType.VOD.value })
        if (forVod != null) {
            if (!isSubscribed(forVod)) {
                //show window with subscription instructions
                val subsIntent = Intent(this, SubscriptionActivity::class.java)
                subsIntent.putExtra(SubscriptionActivity.KEY_CLASS, javaClass.name)
                startActivity(subsIntent)
                finish()
            }
        }
    }
}
