/*
 * Guide list with no behaviour of its own; each constructor just passes its arguments to
 * GuideList.
 */
package com.caltaren.app.container.guidelist;

import android.content.Context;
import android.util.AttributeSet;

public class SeriesList extends GuideList {

    public SeriesList(Context context) {
        super(context);
    }

    public SeriesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
