/*
 * Adapter for app search results. Each row shows an app's name and its icon, loaded asynchronously
 * from the icon URL with a blank icon as placeholder. setApps swaps in a new list, and the search
 * string is kept for callers and read back as an empty string when unset.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.AppItem;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.List;

public class AppSearchResultsAdapter extends BaseAdapter {
    private List<AppItem> apps;
    private final LayoutInflater inflater;
    private String searchString;
    
    public void setSearchString(String s) {
        searchString = s;
    }
    
    public String getSearchString() {
        return searchString == null ? "" : searchString;
    }
    
    public AppSearchResultsAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }
    
    @Override
    public AppItem getItem(int position) {
        // Only called for positions below getCount, so apps is non-null here.
        return apps.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell apps apart.
        return 0;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Alpha and typeface are set only when a view is inflated; recycled views keep them.
        if(view == null) {
            view = inflater.inflate(R.layout.item_app_search_result, parent, false);
            view.setAlpha(1f);
            TypefaceTools.setAppDefaultTypeface(view);
        }
        
        AppItem app = getItem(position);
        TextView tv = view.findViewById(R.id.tv_app_name);
        tv.setText(app.name);
        ImageView iv = view.findViewById(R.id.iv_app_icon);
        TVApp.assignAsync(iv, app.getIconUrl(), R.drawable.app_icon_blank, View.VISIBLE);
        return view;
    }
    
    public void setApps(List<AppItem> apps) {
        // The previous list object is emptied before it is replaced, so passing null leaves the
        // adapter showing an empty list.
        if(this.apps != null) {
            this.apps.clear();
        }
        if(apps != null) {
            this.apps = apps;
        }
        
        notifyDataSetChanged();
    }
}
