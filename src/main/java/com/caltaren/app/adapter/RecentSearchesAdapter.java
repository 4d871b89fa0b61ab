/*
 * Lists recent search strings in a drop-down, one item_search_drop_down row per string, taken from
 * a copy of the list passed to the constructor. Rows are recycled and rebound to their text.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

public class RecentSearchesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    List<String> searches;

    public RecentSearchesAdapter(Context context, List<String> recentSearches) {
        inflater = LayoutInflater.from(context);
        searches = new ArrayList<String>(recentSearches);
    }

    @Override
    public int getCount() {
        return searches == null ? 0 : searches.size();
    }

    @Override
    public String getItem(int position) {
        return searches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can be told apart only by position and text.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_drop_down, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }
        ((TextView) convertView.findViewById(R.id.tv_option)).setText(getItem(position));
        // The background is set on each bind, recycled rows included, so every row shows the
        // drop-down selector.
        convertView.setBackgroundResource(R.drawable.selector_dropdown_item);
        return convertView;
    }
}
