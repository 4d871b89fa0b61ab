/*
 * Scroll view that paints its own gradient fades at the top and bottom edges in place of the
 * built-in fading edges. onFinishInflate loads the two drawables and the fade height, and onLayout
 * sizes them to the view. onLayout and onScrollChanged decide which fades to show, and
 * dispatchDraw paints them over the children.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.caltaren.brtvbox.R;

public class FadedVerticalScrollView extends ScrollView {

    private Drawable bottomFadeDrawable, topFadeDrawable;
    private int fadeHeight;
    private boolean showBottomFade, showTopFade;
    private int scrollOffset;

    public FadedVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The built-in fading edge is turned off so it does not stack with the gradients drawn in
        // dispatchDraw.
        setFadingEdgeLength(0);


        bottomFadeDrawable = getResources().getDrawable(R.drawable.gradient_fading_edge_bottom);
        topFadeDrawable = getResources().getDrawable(R.drawable.gradient_fading_edge_top);

        fadeHeight = getResources().getDimensionPixelSize(R.dimen.default_fade_height);
    }

    @Override
    protected void onScrollChanged(final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        // Kept so that dispatchDraw can shift the canvas back to the visible area.
        scrollOffset = scrollY;

        if (getChildCount() > 0) {
            if (getChildAt(0).getHeight() > getHeight()) {
                showBottomFade = true;
                showTopFade = true;
            }
        }

        // The bottom fade hides at the maximum scroll. For example, a 900 px child in a 600 px
        // view hides it at scrollY 300.
        if (getChildAt(0).getHeight() - getHeight() == scrollY) {
            showBottomFade = false;
        }
        if (scrollY == 0) {
            showTopFade = false;
        }

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

		
		/* draw top and bottom edge fade. */
        canvas.save();
        // The canvas is in content coordinates, so translating by the scroll offset keeps the
        // fades, whose bounds are in view coordinates, fixed on the visible edges.
        canvas.translate(0, scrollOffset);

        if (showTopFade) {
            topFadeDrawable.draw(canvas);
        }

        if (showBottomFade) {
            bottomFadeDrawable.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        topFadeDrawable.setBounds(0, 0, getWidth(), fadeHeight);
        bottomFadeDrawable.setBounds(0, getHeight() - fadeHeight, getWidth(), getHeight());

        // Each layout starts again from the unscrolled state: no top fade, and a bottom fade only
        // when the child is taller than the view.
        showBottomFade = false;
        showTopFade = false;
        if (getChildCount() > 0) {
            if (getChildAt(0).getHeight() - getHeight() > 0) {
                showBottomFade = true;
            }
        }
    }

}
