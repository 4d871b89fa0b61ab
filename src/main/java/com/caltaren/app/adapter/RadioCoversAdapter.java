/*
 * Feeds radio channel covers to a list or grid, binding each row, an ItemRadioCover, to its
 * channel. The list given to setChannels is kept by reference, not copied. Positions at or past
 * the end are tolerated: getItem returns null for them and getItemId falls back to the position
 * itself.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.container.ItemRadioCover;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.List;

public class RadioCoversAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ContentService.Channel> channels; 
    
    public RadioCoversAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    public void setChannels(List<ContentService.Channel> channels){
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public ContentService.Channel getItem(int position) {
        return channels != null &&  position < getCount() ? channels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position >= getCount() ? position : getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_radio_cover, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }

        // The cast relies on item_radio_cover having an ItemRadioCover as its root view.
        ItemRadioCover cover = (ItemRadioCover) convertView;
        cover.setItem(getItem(position));

        return convertView;
    }
}
