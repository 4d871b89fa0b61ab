/*
 * Button whose text colour follows focus: after the normal focus handling, it takes the active
 * colour when focused and the inactive colour when not.
 */
package com.caltaren.app.container.infoscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.caltaren.brtvbox.R;

public class ButtonInInfoScreen extends Button {

    public ButtonInInfoScreen(final Context context) {
        super(context);
    }

    public ButtonInInfoScreen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonInInfoScreen(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect rect) {
        super.onFocusChanged(focused, direction, rect);

        // The colour changes only on a focus change, so before the first change the text keeps the
        // colour from its layout.
        setTextColor(focused ? getResources().getColor(R.color.text_color_active) : getResources().getColor(R.color.text_color_inactive));
    }

}
