/*
 * Supplies channel rows to a list view from a private copy of the list given to setChannels.
 * getView reuses recycled rows, fills in name and access number, and loads the channel icon
 * asynchronously from AppCache by channel id. getChannelPositionByNumber maps a typed channel
 * number back to a row position.
 */
package com.caltaren.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaren.app.AppCache;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.utils.TypefaceTools;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ContentService.Channel> channels;
    public ChannelListAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Returns zero until setChannels has been called, so the list starts out empty instead of
        // dereferencing a missing list.
        return channels == null ? 0 : channels.size();
    }

    @Override
    public ContentService.Channel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel's own id is used as the row id, so ids stay tied to channels rather than to
        // positions.
        return channels.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_guide_channel, parent, false);
            TypefaceTools.setAppDefaultTypeface(convertView);
        }
        ContentService.Channel item = getItem(position);
        ((TextView)convertView.findViewById(R.id.tv_channel_name)).setText(item.name);
        ((TextView)convertView.findViewById(R.id.tv_channel_number)).setText(String.valueOf(item.accessNum));
        ImageView imageView = convertView.findViewById(R.id.iv_channel_icon);
        // Clearing the bitmap before the async load stops a recycled row from showing the previous
        // channel's icon while the new one loads.
        imageView.setImageBitmap(null);
        AppCache.assignAsync(imageView, item.id, AppCache.IMAGE_TYPE_CHANNEL);

        return convertView;
    }

    public void setChannels(List<ContentService.Channel> channels) {
        // Copies the list so the caller's later edits don't change the rows; this method does not
        // call notifyDataSetChanged itself.
        this.channels = new ArrayList<ContentService.Channel>(channels);
    }

    /**
     * Linear scan for the first row whose accessNum equals number, returning -1 when there is no
     * match or no list; e.g. numbers [5, 12, 12] searched for 12 give 1.
     */
    public int getChannelPositionByNumber(int number){
        int count = getCount();
        for (int i=0; i<count; i++){
            if (channels.get(i).accessNum == number){
                return i;
            }
        }
        return -1;
    }
}
