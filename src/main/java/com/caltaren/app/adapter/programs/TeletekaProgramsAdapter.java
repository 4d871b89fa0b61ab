/*
 * Program guide adapter that also holds a current genre id for its caller, and on item rows shows
 * the info marker only when the program has a description.
 */
package com.caltaren.app.adapter.programs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltaren.brtvbox.R;

public class TeletekaProgramsAdapter extends BaseProgramsAdapter {
    private long curGenreId;
    
    public long getCurGenreId() {
        return curGenreId;
    }
    
    public void setCurGenreId(long genreId) {
        this.curGenreId = genreId;
    }
    
    public TeletekaProgramsAdapter(Context context) {
        super(context);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        
        // Progress rows have no item, so they are left as the base class built them.
        if(getItemViewType(position) == VIEW_TYPE_LIST_ITEM) {
            ImageView iv = view.findViewById(R.id.iv_info);
            // An empty description hides the marker with INVISIBLE, which keeps its space in the
            // row.
            if(getItem(position).description.length() == 0) {
                iv.setVisibility(View.INVISIBLE);
            } else {
                // The image is reset because setItemSelected may have switched this recycled view
                // to mark_info_more.
                iv.setImageResource(R.drawable.mark_info);
                iv.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
