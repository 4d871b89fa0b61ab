/*
 * One genre row showing a name and an arrow that appears only for genres with children. It watches
 * focus across the whole window and treats the row as focused when focus sits on the row or on its
 * parent. On each change between focused and unfocused it sets full or half opacity and rebuilds
 * its drawable state, which carries a parent-focused state whenever the parent group has focus.
 */
package com.caltaren.app.container.genres;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class GenreItem extends LinearLayout {

    // ======================== VIEW =================================================
    
    public GenreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        arrowView = findViewById(R.id.iv_arrow);
        nameView = findViewById(R.id.tv_genre_name);
        TypefaceTools.setAppDefaultTypeface(nameView);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the window's observer holds no
        // reference to a detached row, and the refresh picks up the parent's focus at attach time.
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        refreshDrawableState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        boolean hasParentFocus = (getParent() != null) && ((ViewGroup) getParent()).hasFocus();
        if (hasParentFocus) {
            // One extra slot is reserved so that merging the parent-focused state fits into the
            // array built by the superclass.
            extraSpace++;
        }

        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        if (hasParentFocus) {
            mergeDrawableStates(drawableState, parentFocusedState);
        }
        return drawableState;
    }

    // ======================== public ===============================================
    
    public void setGenre(ContentService.ContentGenre genre) {
        nameView.setText(genre.name);
        arrowView.setVisibility( genre.hasChildren() ? VISIBLE : GONE );
    }
    
    // ======================== private ==============================================
    
    private static final int[] parentFocusedState = {R.attr.state_parent_focused};
    private View arrowView;
    private TextView nameView;
    
    private final float focusedAlpha = 1.0F;
    private final float unfocusedAlpha = 0.5F;

    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            final boolean focused = (newFocus == getParent()) || (newFocus == GenreItem.this);
            // The old and new focus go through the same test, so moves between two other views, or
            // between the parent and this row, cause no update.
            final boolean focusChanged = focused != ((oldFocus == getParent()) || (oldFocus == GenreItem.this));
            if (focusChanged && getParent() != null) {
                setItemAppearance(focused);
                refreshDrawableState();
            }
        }
    };
    
    private void setItemAppearance(boolean isFocused) {
        arrowView.setAlpha(isFocused ? focusedAlpha : unfocusedAlpha);
        nameView.setAlpha(isFocused ? focusedAlpha : unfocusedAlpha);
    }
    
}
