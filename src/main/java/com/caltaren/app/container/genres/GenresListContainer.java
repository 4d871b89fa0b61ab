/*
 * Wraps one level of a genre list with its progress bar and dots button, holding the adapter, the
 * level and the selected position. After inflation it gives the list, the bar and the button fresh
 * ids from its own counter, so containers built from the same layout do not share ids. Up and down
 * presses at the list's ends stay in the list. The selected genre id is read from the adapter at
 * the stored position.
 */
package com.caltaren.app.container.genres;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caltaren.app.adapter.VodGenresAdapter;
import com.caltaren.brtvbox.R;

import java.util.concurrent.atomic.AtomicInteger;

public class GenresListContainer extends FrameLayout {

    public boolean isClosing, isClosed, isOpening;

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    
    public GenresListContainer(Context context) {
        super(context);
    }

    public GenresListContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenresListContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.genresList = findViewById(R.id.lv_genre);
        this.genresList.setFocusableInTouchMode(true);
        this.dotsButton = findViewById(R.id.iv_dots);
        this.progressBar = findViewById(R.id.pb_genre);
        
        this.genresList.setId( generateViewId() );
        // Only the progress bar is checked for null; the list and the dots button must be present
        // in the layout.
        if (this.progressBar != null) {
        	this.progressBar.setId( generateViewId() );
        }
        this.dotsButton.setId( generateViewId() );
        
        this.genresList.setNextFocusUpId( this.genresList.getId() );
        this.genresList.setNextFocusDownId( this.genresList.getId() );
    }
    
    public ListView getGenresList() {
        return this.genresList;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public View getDotsButton() {
        return this.dotsButton;
    }

    public void setAdapter(VodGenresAdapter adapter) {
    	this.adapter = adapter;
    	this.getGenresList().setAdapter(adapter);
    }
    
    public VodGenresAdapter getAdapter() {
    	return adapter;
    }
    
    public static int generateViewId() {
        for (;;) {
            // Returns the current value and stores the next one, retrying when another thread
            // changed the counter in between. Starting from 1, calls return 1, 2, 3 and so on, and
            // after 0x00FFFFFF is returned the counter goes back to 1, keeping generated ids below
            // built resource ids, whose top byte is nonzero.
            final int result = viewIdCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }

            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public void setLevel(int level) {
        this.level = level;
        // Only the top level, 0, swallows early left presses, and deeper levels let them through.
        this.genresList.setNeedFilterDpadLeft(level == 0);
    }

    public int getLevel() {
        return this.level;
    }

    public void setSelectedGenrePosition(int selectedGenrePosition) {
        this.selectedGenrePosition = selectedGenrePosition;
    }

    public int getSelectedGenrePosition() {
        return this.selectedGenrePosition;
    }

    public long getSelectedGenreId() {
        // setAdapter must have been called first, and the position is not checked against the
        // adapter's size.
        return this.adapter.getItemId(this.selectedGenrePosition);
    }
    
	// ======================== private ==========================================================
    
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    private int level;
    private int selectedGenrePosition;  // index selected genre item in list view

    private GenresListView genresList;
    private ProgressBar progressBar;
    private View dotsButton;
    
    private VodGenresAdapter adapter = null;
    
}
