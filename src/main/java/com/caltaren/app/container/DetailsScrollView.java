/*
 * A ScrollView subclass that passes each of the three standard view constructors to its parent and
 * adds no behaviour of its own, so it acts exactly like ScrollView.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DetailsScrollView extends ScrollView{
    public DetailsScrollView(Context context) {
        super(context);
    }

    public DetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
