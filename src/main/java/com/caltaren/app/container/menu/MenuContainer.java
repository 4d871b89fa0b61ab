/*
 * Side menu that gathers every MenuItem among its descendants and animates its own width between
 * the closed and opened dimensions. When focus enters any item while the menu is closed, focus
 * goes back to the selected item and the menu opens. When focus leaves all items, the menu closes.
 * The menuOpened, menuOpening and menuClosing flags are set by the animation callbacks. The
 * optional IMenuAnimationListener is notified at the start and end of each animation.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.caltaren.app.utils.Logger;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

public class MenuContainer extends LinearLayout {

    public static final int MENU_ITEM_ID_TV = 0;
    public static final int MENU_ITEM_ID_TELETEKA = MENU_ITEM_ID_TV + 1;
    public static final int MENU_ITEM_ID_VOD = MENU_ITEM_ID_TV + 2;
    public static final int MENU_ITEM_ID_FAV = MENU_ITEM_ID_TV + 3;
    public static final int MENU_ITEM_ID_RADIO = MENU_ITEM_ID_TV + 4;
    public static final int MENU_ITEM_ID_APPS = MENU_ITEM_ID_TV + 5;
    public static final int MENU_ITEM_ID_SEARCH = MENU_ITEM_ID_TV + 6;
    public static final int MENU_ITEM_ID_SETTINGS = MENU_ITEM_ID_TV + 7;
    private boolean menuOpened;
    private boolean menuOpening;
    private boolean menuClosing;
    private MenuFocusListener focusListener;
    private List<MenuItem> items;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.5f);
    /**
     * Index of the most recently picked item; focus is sent back to it whenever the menu opens.
     */
    private int selectedIndex;

    /**
     * Index of item being currently focused
     */
    private int focusedIndex;

    public interface IMenuAnimationListener {
        void onMenuOpen();

        void onMenuOpened();

        void onMenuClose();

        void onMenuClosed();
    }

    private IMenuAnimationListener menuAnimationListener;

    /**
     * @param menuAnimationListener the menuAnimationListener to set
     */
    public void setMenuListener (IMenuAnimationListener menuAnimationListener) {
        this.menuAnimationListener = menuAnimationListener;
    }

    public MenuContainer (Context context) {
        super(context);
        init();
    }

    public MenuContainer (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuContainer (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets only the flag and leaves the width as it is, so it changes what animateOpen and
     * closeMenu decide without resizing anything.
     */
    public void setMenuOpened (boolean menuOpened) {
        this.menuOpened = menuOpened;
    }

    public boolean isMenuOpened () {
        return menuOpened;
    }

    /**
     * Also true while either animation is running, unlike isMenuOpened.
     */
    public boolean isMenuActive () {
        return menuOpened || menuClosing || menuOpening;
    }

    private void init () {
        Logger.v();

        items = new ArrayList<MenuItem>(20);
        focusListener = new MenuFocusListener();
    }

    /**
     * The item becomes selectedIndex whether it is being picked or unpicked, and no other item is
     * unpicked here. The index must be within the collected items, or the list throws.
     */
    public void setItemPicked (int index, boolean picked) {
        Logger.v();

        items.get(index).setPicked(picked);
        selectedIndex = index;
    }

    public void setItemSelected (int index) {
        Logger.v();

        items.get(index).setItemAppearance(true);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();

        // Items can be collected only after inflation, once the children exist; all of them share
        // one focus listener.
        collectMenuItems(this);

        for (View item : items) {
            item.setOnFocusChangeListener(focusListener);
        }
    }

    /**
     * Depth-first in child order; the search does not go inside a MenuItem, since the MenuItem
     * itself is matched first.
     */
    private void collectMenuItems (ViewGroup parent) {

        View child;
        for (int i = 0; i < parent.getChildCount(); i++) {
            child = parent.getChildAt(i);
            if (child instanceof MenuItem) {
                items.add((MenuItem) child);
            } else if (child instanceof ViewGroup) {
                collectMenuItems((ViewGroup) child);
            }
        }

    }

    /**
     * True only when one of the collected items holds focus, not the container or its other
     * children. As a side effect, it stores the first focused item's index in focusedIndex.
     */
    @Override
    public boolean hasFocus () {
        boolean result = false;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).hasFocus()) {
                result = true;
                focusedIndex = i;
                Logger.v(String.valueOf(i));
                return result;
            }
        }

        Logger.v();

        return result;
    }

    private class MenuFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange (View v, boolean hasFocus) {
            Logger.v(String.valueOf(hasFocus));
            // This calls the container's hasFocus, so it asks whether any item holds focus, not
            // just v. When focus moves between items of an open menu, only the appearance of v is
            // updated.
            if (hasFocus()) {
                if (!menuOpened && !menuOpening) {
                    setItemSelected(selectedIndex);
                    // Posted at the front of the queue so that focus moves to the selected item
                    // right after this change, instead of staying on the item focus arrived at.
                    new Handler().postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run () {
                            items.get(selectedIndex).requestFocus();
                        }
                    });
                    animateOpen();
                    return;
                }
            } else {
                // Focus has left every item, so the menu closes unless it is already closing.
                if (!menuClosing) {
                    closeMenu();
                }
            }
            ((MenuItem) v).setItemAppearance(hasFocus);

        }
    }

    private void animateOpen () {

        if (menuOpened) {
            Logger.v();
        } else {
            Logger.v();

            clearAnimation();

            final float closedWidth = getResources().getDimension(R.dimen.menu_closed_width);
            final float opennedWidth = getResources().getDimension(R.dimen.menu_opened_width);

            final Animation anim = new Animation() {

                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    // Width grows linearly in interpolated time. For example, with a closed width
                    // of 80 px and an opened width of 320 px, 0.5 gives 200 px.
                    final int newWidth = (int) (closedWidth + (opennedWidth - closedWidth) * interpolatedTime);
                    getLayoutParams().width = newWidth;
                    requestLayout();
                }

                @Override
                public boolean willChangeBounds () {
                    return false;
                }
            };

            anim.setInterpolator(interpolator);
            anim.setDuration(400);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {
                    if (menuAnimationListener != null) {
                        menuAnimationListener.onMenuOpen();
                    }

                    menuOpening = true;
                }

                @Override
                public void onAnimationRepeat (Animation animation) {

                }

                @Override
                public void onAnimationEnd (Animation animation) {
                    if (menuAnimationListener != null) {
                        menuAnimationListener.onMenuOpened();
                    }

                    // The final frame may fall short because the width is truncated to an int, so
                    // the exact opened width is set here.
                    if (getWidth() != opennedWidth) {
                        getLayoutParams().width = (int) opennedWidth;
                        requestLayout();
                    }
                    menuOpened = true;
                    menuOpening = false;
                }
            });
            startAnimation(anim);
        }

    }

    public void closeMenu () {

        // Does nothing only when the menu is fully closed and idle; otherwise any running
        // animation is cleared and the close starts from the opened width.
        if (!menuOpened && !menuOpening && !menuClosing) {
            Logger.v();
        } else {
            Logger.v();

            clearAnimation();

            final float closedWidth = getResources().getDimension(R.dimen.menu_closed_width);
            final float opennedWidth = getResources().getDimension(R.dimen.menu_opened_width);

            Animation a = new Animation() {

                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    // The last frame is skipped here; onAnimationEnd sets the exact closed width
                    // instead.
                    if (interpolatedTime != 1f) {
                        final int newWidth = (int) (opennedWidth - (opennedWidth - closedWidth) * interpolatedTime);
                        getLayoutParams().width = newWidth;
                        requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds () {
                    return true;
                }
            };

            a.setDuration(400);
            a.setInterpolator(interpolator);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart (Animation animation) {
                    if (menuAnimationListener != null) {
                        menuAnimationListener.onMenuClose();
                    }

                    // menuOpened clears as soon as closing starts, so during the close
                    // isMenuOpened is false while isMenuActive stays true.
                    menuOpened = false;
                    menuClosing = true;
                }

                @Override
                public void onAnimationRepeat (Animation animation) {
                }

                @Override
                public void onAnimationEnd (Animation animation) {
                    if (menuAnimationListener != null) {
                        menuAnimationListener.onMenuClosed();
                    }

                    if (getWidth() != closedWidth) {
                        getLayoutParams().width = (int) closedWidth;
                        requestLayout();
                    }
                    menuClosing = false;
                }
            });
            startAnimation(a);
        }
    }

    /**
     * Sets the target on each collected item instead of calling the superclass, so it must run
     * after inflation, or there are no items to update.
     */
    @Override
    public void setNextFocusRightId (int id) {
        for (MenuItem item : items) {
            item.setNextFocusRightId(id);
        }
    }

}
