/*
 * Lists an all-genres entry followed by the genre names, and maps positions back to genre ids.
 */
package com.caltaren.app.adapter.spinner;

import android.content.Context;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.brtvbox.R;

import java.util.List;

public class TvGenresSpinnerAdapter extends BaseSpinnerAdapter  {
    private List<ContentService.ContentGenre> genres;

    public TvGenresSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // Position 0 is the all-genres entry with id 0, and later positions are offset by one;
        // e.g. genres with ids 7 and 9 give ids 0, 7 and 9 for positions 0 to 2.
        return position == 0 ? 0 : genres.get(position - 1).id;
    }

    public void setGenres(List<ContentService.ContentGenre> genres) {
        this.genres = genres;
        mOptions = new String[this.genres.size() + 1];
        mOptions[0] = mContext.getString(R.string.all_genres);
        for (int i = 0; i < this.genres.size(); i++) {
            mOptions[i + 1] = this.genres.get(i).name;
        }
    }
}
