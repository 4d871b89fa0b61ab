/*
 * Turns each search-scope label into the content-type value used by JsonService by matching the
 * label against the localized section strings.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;

import com.caltaren.app.api.json.JsonService;
import com.caltaren.brtvbox.R;

public class SearchScopeSpinnerAdapter extends BaseSpinnerAdapter {
    public SearchScopeSpinnerAdapter(Context context, int arrayId) {
        super(context, arrayId);
    }

    public SearchScopeSpinnerAdapter(Context context, String[] options) {
        super(context, options);
    }

    @Override
    public long getItemId(int position) {
        // Long.MIN_VALUE is returned for any position at or past getCount and for a label that
        // matches no section.
        long id = Long.MIN_VALUE;
        if (position < getCount()) {
            // Matching is by exact text, so the array labels must equal the section strings of the
            // current locale; e.g. a label equal to the section_vod string gives ContentType.VOD's
            // value.
            if (mOptions[position].equals(mContext.getString(R.string.section_tv))) {
                id = JsonService.ContentType.LiveTV.getValue();
            } else if (mOptions[position].equals(mContext.getString(R.string.section_dvr))) {
                id = JsonService.ContentType.DVR.getValue();
            } else if (mOptions[position].equals(mContext.getString(R.string.section_vod))) {
                id = JsonService.ContentType.VOD.getValue();
            } else if (mOptions[position].equals(mContext.getString(R.string.section_ttk))) {
                id = JsonService.ContentType.ArcPlus.getValue();
            } else if (mOptions[position].equals(mContext.getString(R.string.section_apps))) {
                id = JsonService.ContentType.Games.getValue();
            }
        }
        return id;
    }
}
