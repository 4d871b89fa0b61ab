/*
 * Base for menu screens with a details panel. The panel slides in from the right while the main
 * content slides left off the screen, and the reverse closes it. Subclasses set mDetailsFragment
 * and apply rating and favourite changes. The animating flag turns away open and close requests
 * while a slide runs. Left, right and Back key events are passed to the fragment after normal
 * dispatch.
 */
package com.caltaren.app.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.caltaren.app.TVApp;
import com.caltaren.app.fragment.details.BaseDetailsFragment;
import com.caltaren.brtvbox.R;

public abstract class DetailsContainingActivity extends MenuActivity {

    /**
     * Both views are looked up in onPostCreate and stay null until then.
     */
    protected View mVgContent2moveContainer;
    protected View mVgDetailsFragmentContainer;

    protected BaseDetailsFragment mDetailsFragment;
    /**
     * One interpolator is shared by every slide, so panel and content ease the same way.
     */
    private DecelerateInterpolator interpolator = new DecelerateInterpolator(TVApp.DECELERATION_TENSION);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mVgContent2moveContainer = findViewById(R.id.vg_top_container);
        mVgDetailsFragmentContainer = findViewById(R.id.vg_details_fragment);
    }

    /**
     * replace puts mDetailsFragment into the container; false shows the one left hidden by
     * closeDetailsFragment. With width 1280 and margin 80, the panel goes from 1360 to 80 and the
     * content goes to -1200.
     */
    protected void openDetailsFragment(boolean replace) {
        if(animating)
            return;
        if(replace)
            getFragmentManager().beginTransaction().replace(R.id.vg_details_fragment, mDetailsFragment).commit();
        else
            getFragmentManager().beginTransaction().show(mDetailsFragment).commit();

        // The width is read at call time, so the container must already be laid out.
        int containerWidth = mVgContent2moveContainer.getWidth();
        float sidesMarginPx = getResources().getDimension(R.dimen.menu_item_size);
        mVgDetailsFragmentContainer.setX(containerWidth + sidesMarginPx);
        mVgDetailsFragmentContainer.animate().x(sidesMarginPx).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Focus moves into the panel only once it has stopped.
                mVgDetailsFragmentContainer.requestFocus();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mVgContent2moveContainer.animate().setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).x(sidesMarginPx - containerWidth);
    }

    /**
     * Returns false, and does nothing, when there is no fragment, it is already hidden or a slide
     * is running. Returns true once the slide out has started, with the panel going back to width
     * + margin and the content to margin.
     */
    public boolean closeDetailsFragment() {
        if(mDetailsFragment == null || mDetailsFragment.isHidden() || animating)
            return false;

        int containerWidth = mVgContent2moveContainer.getWidth();
        float sidesMarginPx = getResources().getDimension(R.dimen.menu_item_size);
        mVgDetailsFragmentContainer.animate().x(containerWidth + sidesMarginPx).setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden rather than removed, so openDetailsFragment(false) can show it again. A
                // finishing screen commits nothing, as its fragments go with it.
                if(!isFinishing())
                    getFragmentManager().beginTransaction().hide(mDetailsFragment).commit();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mVgContent2moveContainer.animate().setDuration(TVApp.ANIMATION_DURATION_STANDARD).setInterpolator(interpolator).x(sidesMarginPx);
        return true;
    }

    /**
     * Set when the panel animation starts, and cleared when it ends or is cancelled.
     */
    private boolean animating;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Normal dispatch runs first. Then both the down and the up events of these keys reach the
        // fragment, and the result is true if either side handled them.
        boolean result = super.dispatchKeyEvent(event);
        if(mDetailsFragment != null) {
            int keyCode = event.getKeyCode();
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK)
                result = mDetailsFragment.catchKeyEvent(event) || result;
        }
        return result;
    }

    public abstract void updateItemRating(int itemId, double rating);

    public abstract void updateItemFavStatus(int itemId, boolean fav);
}
