/*
 * Supplies spinner rows from a string array of option labels, loaded from a resource array or
 * passed in. Each row is inflated from one drop-down layout and set in the app's default typeface.
 * Subclasses fill or replace mOptions and override getItemId to give each label its own id.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

public class BaseSpinnerAdapter extends BaseAdapter {
    protected final Context mContext;
    /**
     * Null until a constructor or subclass assigns it; getCount treats null as zero rows.
     */
    protected String[] mOptions;
    private final LayoutInflater inflater;

    public BaseSpinnerAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    public BaseSpinnerAdapter(Context context, int arrayId) {
        this(context);
        mOptions = context.getResources().getStringArray(arrayId);
    }

    public BaseSpinnerAdapter(Context context, String[] options) {
        this(context);
        this.mOptions = options;
    }

    @Override
    public int getCount() {
        return mOptions == null ? 0 : mOptions.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects, so callers identify a selection by position or by getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and the typeface call run only for a new view; a recycled view already has
        // both, so only its text is rebound.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_drop_down, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }
        TextView tvOption = convertView.findViewById(R.id.tv_option);
        tvOption.setText(mOptions[position]);
        // The background is reset on every bind, recycled rows included.
        convertView.setBackgroundResource(android.R.color.transparent);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_drop_down, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }
        TextView tvOption = convertView.findViewById(R.id.tv_option);
        tvOption.setText(mOptions[position]);
        // BaseAdapter's getDropDownView returns getView for the same arguments, so drop-down rows
        // are bound exactly like the closed spinner, transparent background included.
        return super.getDropDownView(position, convertView, parent);
    }
}
