/*
 * Search results adapter for program guide items whose rows are built exactly as in
 * BaseProgramsAdapter, since its getView only delegates.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class TvSearchResultsAdapter extends BaseSearchResultsAdapter {
    public TvSearchResultsAdapter(Context context) {
        super(context);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return super.getView(position, view, parent);
    }
}
