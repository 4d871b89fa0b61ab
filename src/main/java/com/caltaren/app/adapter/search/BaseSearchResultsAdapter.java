/*
 * Program guide adapter that also stores the search string behind its results, returning an empty
 * string when none was set.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;

import com.caltaren.app.adapter.programs.BaseProgramsAdapter;

public class BaseSearchResultsAdapter extends BaseProgramsAdapter {
    private String searchString;
    
    public void setSearchString(String s) {
        searchString = s;
    }
    
    public String getSearchString() {
        return searchString == null ? "" : searchString;
    }
    
    public BaseSearchResultsAdapter(Context context) {
        super(context);
    }
}
