/*
 * Shows the app list in pages, plus a column of recently used apps. TaskGetApps loads the list in
 * the background and calls onAppsLoaded, which works out the page count and fills the first grid.
 * Two grid views take turns showing pages. When focus lands on the next or previous page listener
 * view, currentPage steps with wrap-around, the hidden grid is filled with that page, and both
 * grids slide by one grid height. pageAnimating makes the focus handlers ignore focus while a
 * slide runs. The recent-apps column is rebuilt from DatabaseHelper on every resume.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.container.PageControl;
import com.caltaren.app.container.apps.AppItemView;
import com.caltaren.app.container.apps.AppsGrid;
import com.caltaren.app.container.menu.MenuContainer;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.TaskGetApps;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.List;

public class AppsActivity extends MenuActivity implements TaskGetApps.ITaskGetApps {

    private static final String logTag = AppsActivity.class.getSimpleName();

    /**
     * Each grid keeps the index of the page it shows, so populateGrid rebuilds a grid only when
     * that page changes.
     */
    private AppsGrid gridFirstPage;
    private AppsGrid gridSecondPage;

    /**
     * pageCount stays 0 until onAppsLoaded runs, and currentPage stays -1 unless the loaded list
     * has at least one item.
     */
    private int pageCount = 0;
    private int currentPage = -1;

    /**
     * Ids are handed out by position on a page, so each page can hold at most 35 items. The
     * recent-apps column also takes ids from this array by its own position.
     */
    private int[] appViewIds = {R.id.app_0, R.id.app_1, R.id.app_2, R.id.app_3, R.id.app_4, R.id.app_5, R.id.app_6, R.id.app_7, R.id.app_8, R.id.app_9,
            R.id.app_10, R.id.app_11, R.id.app_12, R.id.app_13, R.id.app_14, R.id.app_15, R.id.app_16, R.id.app_17, R.id.app_18, R.id.app_19,
            R.id.app_20, R.id.app_21, R.id.app_22, R.id.app_23, R.id.app_24, R.id.app_25, R.id.app_26, R.id.app_27, R.id.app_28, R.id.app_29,
            R.id.app_30, R.id.app_31, R.id.app_32, R.id.app_33, R.id.app_34};

    private List<AppItem> appItems;
    private List<AppItem> recentApps;
    private LinearLayout recentContainer;
    private PageControl pageControl;
    private boolean pageAnimating;

    /**
     * The view's tag is its position in recentApps, set in populateRecentApps when the list is
     * rebuilt.
     */
    private View.OnClickListener recentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppItem appItem = recentApps.get(Integer.parseInt(v.getTag().toString()));
            appItem.launchApp(AppsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        gridFirstPage = findViewById(R.id.vg_apps_grid_1st_page);
        gridFirstPage.setTag("AppsGrid1");

        gridSecondPage = findViewById(R.id.vg_apps_grid_2nd_page);
        gridSecondPage.setTag("AppsGrid2");

        recentContainer = findViewById(R.id.ll_recent_apps_container);

        pageControl = findViewById(R.id.page_control);

        // Loading runs in the background; onAppsLoaded, onLoadError or onCanceled reports back
        // through this activity.
        TaskGetApps taskGetApps = new TaskGetApps(this);
        taskGetApps.setListener(this);
        taskGetApps.execute();

        TypefaceTools.setAppDefaultTypeface(getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the column reflects the database as it is now.
        populateRecentApps();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Marks Apps as the picked menu item and sends focus right from the menu to the first
        // grid. An open menu is closed so the grid can take focus.
        mMenu.setItemPicked(MenuContainer.MENU_ITEM_ID_APPS, true);
        mMenu.setNextFocusRightId(R.id.vg_apps_grid_1st_page);
        if(mMenu.isMenuOpened()) {
            mMenu.setItemSelected(MenuContainer.MENU_ITEM_ID_APPS);
            mMenu.closeMenu();
        }

        gridFirstPage.requestFocus();
    }

    @Override
    public void onAppsLoaded(List<AppItem> appItems) {
        this.appItems = appItems;
        // Item count divided by page size, rounded up: 41 items on pages of 20 give 2 + 1 = 3
        // pages.
        pageCount = this.appItems.size()/AppsGrid.MAX_ITEMS_ON_PAGE + (this.appItems.size() % AppsGrid.MAX_ITEMS_ON_PAGE > 0 ? 1 : 0);

        pageControl.setCount(pageCount);

        if(this.appItems.size() > 0)
            currentPage = 0;

        pageControl.setCurrentItem(currentPage);

        // The page listeners are wired only when there is more than one page, so a single page
        // never pages.
        if(pageCount > 1) {

            gridFirstPage.setSinglePage(false);
            gridSecondPage.setSinglePage(false);

            // Focus reaches this listener view when the user moves past the edge of the page. It
            // steps forward, and with 3 pages, page 2 goes to 3 == pageCount and wraps to 0.
            findViewById(R.id.next_page_listener).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!pageAnimating && hasFocus) {
                        currentPage++;
                        if (currentPage == pageCount) {
                            currentPage = 0;
                        }

                        pageControl.setCurrentItem(currentPage);

                        // Whichever grid is visible now slides out, and the other is filled with
                        // the new page and slides in.
                        if (gridFirstPage.getVisibility() == View.VISIBLE) {
                            populateGrid(gridSecondPage);
                            animateGridSwap(true, gridFirstPage, gridSecondPage);
                        } else {
                            populateGrid(gridFirstPage);
                            animateGridSwap(true, gridSecondPage, gridFirstPage);
                        }
                    }
                }
            });

            findViewById(R.id.prev_page_listener).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!pageAnimating && hasFocus) {
                        // Stepping back from page 0 wraps to the last page, pageCount - 1.
                        currentPage--;
                        if (currentPage < 0) {
                            currentPage = pageCount - 1;
                        }

                        pageControl.setCurrentItem(currentPage);

                        if (gridFirstPage.getVisibility() == View.VISIBLE) {
                            populateGrid(gridSecondPage);
                            animateGridSwap(false, gridFirstPage, gridSecondPage);
                        } else {
                            populateGrid(gridFirstPage);
                            animateGridSwap(false, gridSecondPage, gridFirstPage);
                        }
                    }
                }
            });

        }

        // Shows page 0 when the list is not empty; requestFocus then passes index 0 into the grid.
        populateGrid(gridFirstPage);
        gridFirstPage.requestFocus(true, 0);
    }

    /**
     * forward makes distance negative, so both grids move up. With height h at y, forward places
     * the replacement at y + h, just below, and moves both by -h. Backward places it at y - h and
     * moves both down by h. The visible grid ends one height away and the replacement ends at y.
     */
    private void animateGridSwap(final boolean forward, final AppsGrid visibleGrid, final AppsGrid replacementGrid) {
        float distance = visibleGrid.getHeight();
        float visibleGridY = visibleGrid.getY();

        if(forward)
            distance = -distance;

        replacementGrid.setY(visibleGridY - distance);
        replacementGrid.setVisibility(View.VISIBLE);

        Log.d(logTag, replacementGrid.getTag() + " made visible: " + (replacementGrid.getVisibility() == View.VISIBLE));

        // animate() gives back the same animator each time, and a listener set in an earlier swap
        // would stay on it. Clearing it keeps the end handler tied only to the grid that slides
        // in.
        visibleGrid.animate().yBy(distance).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setListener(null);

        replacementGrid
                .animate()
                .yBy(distance)
                .setDuration(TVApp.ANIMATION_DURATION_STANDARD).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.d(logTag, "ANIMATION START: visible grid y: " + visibleGrid.getTag() + " " + visibleGrid.getY() + " replacement grid y: " + replacementGrid.getTag() + " " + replacementGrid.getY());
                        // The focus handlers ignore focus from here until onAnimationEnd clears
                        // the flag.
                        pageAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The grid that slid out stays where it stopped. The next swap moves it
                        // back with setY before showing it again.
                        visibleGrid.setVisibility(View.INVISIBLE);

                        Log.d(logTag, "ANIMATION END: visible grid y: " + visibleGrid.getTag() + " " + visibleGrid.getY() + " replacement grid y: " + replacementGrid.getTag() + " " + replacementGrid.getY());
                        Log.d(logTag, visibleGrid.getTag() + " made visible: " + (visibleGrid.getVisibility() == View.VISIBLE));

                        // The direction and the index focused in the outgoing grid are passed on,
                        // so focus in the new page can follow from where it was.
                        replacementGrid.requestFocus(forward, visibleGrid.getFocusedElementIndex());
                        pageAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }
        );
    }

    /**
     * Fills only a grid whose page index differs from currentPage. The slice starts at page × page
     * size and holds the smaller of what remains and a full page: 41 items on pages of 20 give
     * page 2 a start of 40 and 1 item.
     */
    private void populateGrid(AppsGrid grid){
        if(grid.getPageIndex() != currentPage) {

            grid.removeAllViews();
            grid.setPageIndex(currentPage);

            int numberOfApps = Math.min(appItems.size() - currentPage*AppsGrid.MAX_ITEMS_ON_PAGE, AppsGrid.MAX_ITEMS_ON_PAGE);
            int startIndex = currentPage * AppsGrid.MAX_ITEMS_ON_PAGE;

            for (int i = startIndex; i < startIndex + numberOfApps; i++) {
                AppItemView view = (AppItemView) getLayoutInflater().inflate(R.layout.item_app, grid, false);
                view.set(appItems.get(i));
                // The same slot gets the same id on every page, taken from appViewIds by position.
                view.setId(appViewIds[i - startIndex]);
                grid.addView(view);
            }
            grid.requestLayout();
        }
    }

    /**
     * A null list from the database leaves the column empty.
     */
    private void populateRecentApps() {
        recentContainer.removeAllViews();
        recentApps = DatabaseHelper.getInstance().getRecentApps();
        if(recentApps != null) {
            for(int i = 0 ; i < recentApps.size(); ++i) {
                AppItemView view = (AppItemView) getLayoutInflater().inflate(R.layout.item_recent_app, recentContainer, false);
                view.set(recentApps.get(i));

                // Only the first and last views get ids, each pointing focus up or down to itself,
                // so the D-pad cannot leave the column at its ends. With one item, both apply to
                // the same view.
                if(i == 0) {
                    view.setId(appViewIds[i]);
                    view.setNextFocusUpId(view.getId());
                }
                if(i == recentApps.size() - 1) {
                    view.setId(appViewIds[i]);
                    view.setNextFocusDownId(view.getId());
                }

                // recentClickListener reads this tag as the index into recentApps.
                view.setTag(i);

                view.setOnClickListener(recentClickListener);

                recentContainer.addView(view);
            }

            recentContainer.requestLayout();
        }
    }

    @Override
    public void onLoadError(int resultCode) {

    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        // Focus goes back to the first grid when the menu closes.
        gridFirstPage.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(logTag, gridFirstPage.getTag() + ": " + gridFirstPage.getY() + " " + (gridFirstPage.getVisibility() == View.VISIBLE ) + " " + gridSecondPage.getTag() + ": " + gridSecondPage.getY() + " " + (gridSecondPage.getVisibility() == View.VISIBLE ));
        return super.onKeyDown(keyCode, event);
    }

    public void launchApp(int index) {
        // Indexes outside the loaded list are ignored.
        if(index >= 0 && index < appItems.size())
            appItems.get(index).launchApp(this);
    }

}
