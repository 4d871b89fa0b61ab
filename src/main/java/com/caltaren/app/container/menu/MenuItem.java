/*
 * Menu entry with a custom picked drawable state and several alpha levels. setPicked stores the
 * flag, sets the alpha and refreshes the drawable state, so onCreateDrawableState adds
 * state_picked. The item whose tag equals the settings string is handled differently: it dims its
 * icon and label children instead of itself.
 */
package com.caltaren.app.container.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.caltaren.brtvbox.R;

public class MenuItem extends LinearLayout {
    /**
     * Extra drawable state that selectors can match while the item is picked.
     */
    private static final int[] pickedStateSet = {
            R.attr.state_picked};
    private boolean picked;
    private Context context;
    private View settingsIcon;
    private View settingsLabel;
    private final float activeAlpha = 1f;
    private final float pickedAlpha = .8f;
    private final float idleAlpha = .4f;
    /**
     * Used only for the settings item's icon and label when unfocused.
     */
    private final float dimmedAlpha = .2f;

    public MenuItem(Context context) {
        super(context);
        setContext(context);
    }

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public MenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public void setPicked(boolean picked) {
        this.picked = picked;
        setAlpha(picked ? pickedAlpha : idleAlpha);
        refreshDrawableState();
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The settings item looks up its icon and label once, after inflation; setItemAppearance
        // relies on them.
        if (getTag().equals(context.getString(R.string.settings))) {
            settingsIcon = findViewById(R.id.ib_settings);
            settingsLabel = findViewById(R.id.tv_settings);
        }
    }

    /**
     * For ordinary items, focus takes priority over picked, and picked over idle. The settings
     * item ignores picked and toggles only between active and dimmed.
     */
    public void setItemAppearance(boolean focused) {
        if (getTag().equals(context.getString(R.string.settings))) {
            if (focused) {
                settingsIcon.setAlpha(activeAlpha);
                settingsLabel.setAlpha(activeAlpha);
            } else {
                settingsIcon.setAlpha(dimmedAlpha);
                settingsLabel.setAlpha(dimmedAlpha);
            }
        } else {
            if (focused) {
                setAlpha(activeAlpha);
            } else if (picked) {
                setAlpha(pickedAlpha);
            } else {
                setAlpha(idleAlpha);
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the single picked state that may be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (picked) {
            mergeDrawableStates(drawableState, MenuItem.pickedStateSet);
        }

        return drawableState;
    }

}
