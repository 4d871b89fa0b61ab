/*
 * Search results adapter for program guide items. After the base class builds a row, it rewrites
 * the date field in dash-separated day-month-year form and makes it visible.
 */
package com.caltaren.app.adapter.search;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.brtvbox.R;

public class TtkSearchResultsAdapter extends BaseSearchResultsAdapter {
    public TtkSearchResultsAdapter(Context context) {
        super(context);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        
        if(getItemViewType(position) == VIEW_TYPE_LIST_ITEM) {
            ContentService.ProgramGuideItem program = getItem(position);
            // Unlike the base class, this does not check for null, so the layout must contain
            // tv_program_date.
            TextView tv = view.findViewById(R.id.tv_program_date);
            // This replaces the space-separated date the base class set with a dashed one.
            tv.setText(DateFormat.format("dd-MMM-yyyy", program.recentAirTime.startTime));
            tv.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
