/*
 * Shows one app tile as a name label and an icon, looking up both child views once the layout has
 * been inflated. Focus changes recolour the name between the active and inactive text colours, and
 * set fills the label and starts an asynchronous icon load with a blank placeholder.
 */
package com.caltaren.app.container.apps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.brtvbox.R;

public class AppItemView extends FrameLayout {

    private ImageView iconView;
    private TextView nameView;

    public AppItemView(Context context) {
        super(context);
    }

    public AppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The two fields are filled only here, so the view must come from a layout holding both
        // ids before any focus event or set call reaches it.
        super.onFinishInflate();
        iconView = findViewById(R.id.iv_app_icon);
        nameView = findViewById(R.id.tv_app_name);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        nameView.setTextColor(gainFocus ? getResources().getColor(R.color.text_color_active) : getResources().getColor(R.color.text_color_inactive));
    }

    public void set(AppItem item) {
        nameView.setText(item.name);
        TVApp.assignAsync(iconView, item.getIconUrl(), R.drawable.app_icon_blank, VISIBLE);
    }

}
