/*
 * Adapter that lists the children of one selected genre and draws each one with a GenreItem view.
 * filterAndSetGenres receives the full genre list and the selected id. When that id differs from
 * the stored one, it becomes the parent, populateGenres rebuilds the shown list from entries whose
 * parentID matches it, and the list view is notified. For non-VOD content whose parent id is
 * negative with a non-zero first virtual part, the genre objects in the caller's list are
 * rewritten in place before matching, so their ids fall under the selected virtual parent.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.container.genres.GenreItem;
import com.caltaren.app.task.genres.TaskGetTtkGenres;
import com.caltaren.brtvbox.R;

import java.util.LinkedList;
import java.util.List;

public class VodGenresAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private JsonService.ContentType contentType;
    private List<ContentService.ContentGenre> genres = new LinkedList<ContentService.ContentGenre>();
    /**
     * Starts at -1, so the first filterAndSetGenres call with any other id triggers a rebuild.
     */
    private long parentGenreId = -1;
    private boolean listFocused;
    
    public VodGenresAdapter(Context context, JsonService.ContentType contentType) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.contentType = contentType;
    }
    
    public void notifyListFocusChanged(boolean listFocused) {
        this.listFocused = listFocused;
    }

    public long getParentGenreId() {
        return parentGenreId;
    }

    /**
     * Returns the adapter's own list, so callers see it emptied and refilled on every rebuild.
     */
    public List<ContentService.ContentGenre> getGenres() {
        return genres;
    }

    private void populateGenres(List<ContentService.ContentGenre> allGenres) {
        genres.clear();
        int parentChannelId;
        // Plain parent matching is used when the parent id is positive, when its first virtual
        // part is 0, or when the content is VOD; every other case goes through the remapping
        // branch.
        if(parentGenreId > 0 || TaskGetTtkGenres.get1stPartVirtualId(parentGenreId) == 0 || contentType == JsonService.ContentType.VOD) {
            for(ContentService.ContentGenre g : allGenres) {
                if(g.parentID == parentGenreId) {
                    genres.add(g);
                }
            }
        } else {
            // remap virtual genre ids to the currently selected virtual parent
            parentChannelId = TaskGetTtkGenres.get1stPartVirtualId(parentGenreId);
            // Each genre whose parentID is negative with a non-zero first part gets its id,
            // parentID and child ids rebuilt from the selected parent's first part and its own
            // second part. The change is made on the shared objects, so it persists into later
            // calls.
            for(ContentService.ContentGenre g : allGenres) {
                if(g.parentID < 0 && TaskGetTtkGenres.get1stPartVirtualId(g.parentID) > 0) {
                    // A genre with null childrenIDs skips the child loop but still has its own ids
                    // remapped.
                    for(int j = 0; g.childrenIDs != null && j < g.childrenIDs.size(); j++) {
                        g.childrenIDs.set(j, TaskGetTtkGenres.makeVirtualId(parentChannelId, TaskGetTtkGenres.get2ndPartVirtualId(g.childrenIDs.get(j))));
                    }
                    g.parentID = TaskGetTtkGenres.makeVirtualId(parentChannelId, TaskGetTtkGenres.get2ndPartVirtualId(g.parentID));
                    g.id = TaskGetTtkGenres.makeVirtualId(parentChannelId, TaskGetTtkGenres.get2ndPartVirtualId(g.id));
                }
                
                // Matching happens after remapping, so a remapped genre is shown when its new
                // parentID equals the selected id.
                if(g.parentID == parentGenreId) {
                    genres.add(g);
                }
            }
        }
    }
    
    public void filterAndSetGenres(List<ContentService.ContentGenre> allGenres, long selectedGenreId) {
        // Selecting the same id again rebuilds nothing and sends no notification, even if
        // allGenres has changed.
        if(parentGenreId != selectedGenreId) {
            parentGenreId = selectedGenreId;
            populateGenres(allGenres);
            this.notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return genres.size();
    }
    
    @Override
    public ContentService.ContentGenre getItem(int position) {
        return genres.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return genres.get(position).id;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused as they are; the inflated layout root must be a GenreItem, or
        // the cast below fails.
        if(view == null) {
            view = inflater.inflate(R.layout.item_vod_genre, parent, false);
        }
        
        ((GenreItem)view).setGenre(getItem(position));
        return view;
    }
    
}
