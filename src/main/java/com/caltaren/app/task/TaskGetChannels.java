/*
 * Loads the channel list for one content type in the background. It uses the local database when
 * the cache timestamp for that type is less than a day old and the stored list is not empty;
 * otherwise it fetches the list from the server and rewrites the database. For live TV, a genre
 * filter id from settings narrows the list to a stored or freshly fetched channel set. Publishing
 * progress tells the listener that a network load is starting. onPostExecute delivers the channels
 * or an error code, and onCancelled reports cancellation.
 */
package com.caltaren.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.caltaren.app.Settings;
import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Получаем список каналов
 */

public class TaskGetChannels extends AsyncTask<Void, ContentService.Channels, Integer> {

    public interface ILoadChannelsTask extends OnTaskResult {
        void onChannelsLoadStart();
        void onChannelsLoaded(List<ContentService.Channel> channels, int resultCode);
    }

    private JsonService.ContentType contentType;
    private Context context;
    private List<ContentService.Channel> channels;
    private ILoadChannelsTask listener;
    private String cacheKey;
    private int genreFilterId;

    private static final long CACHE_TIMEOUT = 86400000; // 1 day

    public TaskGetChannels(Context context, JsonService.ContentType contentType) {
        // Only LiveTV reads the genre filter; other types keep 0, which makes applyGenreFilter do
        // nothing. A type missing from the switch leaves cacheKey null.
        genreFilterId = 0;
        this.context = context;
        this.contentType = contentType;

        switch (this.contentType) {
            case LiveTV:
                cacheKey = Settings.KEY_LAST_TV_CHANNELS_CACHE;
                genreFilterId = TVApp.getSettings().getGenreFilterId();
                break;
            case Radio:
                cacheKey = Settings.KEY_LAST_RADIO_CHANNELS_CACHE;
                break;
            case ArcPlus:
                cacheKey = Settings.KEY_LAST_TTK_CHANNELS_CACHE;
                break;
        }
    }

    /**
     * Третий параметр не используется
     */
    public TaskGetChannels(Context context, JsonService.ContentType contentType, int ignored) {
        this(context, contentType);
    }

    public TaskGetChannels setListener(ILoadChannelsTask listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Example: a cache saved at 1,000 ms with the time now at 50,000,000 ms gives 49,999,000,
        // which is below 86,400,000, so the database is used. An empty stored list still falls
        // through to the network.
        long cacheTimestamp = TVApp.getSettings().getLong(cacheKey);
        long currentTimestamp = System.currentTimeMillis();

        if (currentTimestamp - cacheTimestamp < CACHE_TIMEOUT) {
            channels = DatabaseHelper.getInstance().getAllChannels(contentType);
            if (channels.size() != 0) {
                if (contentType == JsonService.ContentType.LiveTV) {
                    applyGenreFilter(false);
                }
                return BaseTask.RESULT_OK;
            }
        }

        // The empty object is published only to trigger onProgressUpdate, so the listener learns
        // that a network load began. The cache path never publishes.
        ContentService.Channels emptyChannels = new ContentService.Channels();
        publishProgress(emptyChannels);

        ContentService.GetClientChannels channelsRequest = ContentService.GetClientChannels.create(TVApp.getSettings().getSsid(), contentType.getValue());
        boolean channelsLoaded = channelsRequest.sendRequest();

        if (channelsLoaded) {
            // channels holds the full list here. If the genre request inside applyGenreFilter
            // fails, this unfiltered list is what the listener receives.
            channels = new ArrayList<>(channelsRequest.response.items.length);
            Collections.addAll(channels, channelsRequest.response.items);

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            // Old channels are cleared before saving. For LiveTV all stored channel sets go too,
            // so no genre set built from the previous list survives, and applyGenreFilter(true)
            // then rebuilds the current one.
            databaseHelper.clearTable(databaseHelper.getChannelTableName(contentType));
            databaseHelper.saveChannels(channels, contentType);

            if (contentType == JsonService.ContentType.LiveTV) {
                databaseHelper.clearTable(DatabaseHelper.TABLE_CHANNEL_SETS);
                applyGenreFilter(true);
            }

            // Written only after a successful fetch, so a failed load keeps the old cache time.
            TVApp.getSettings().saveLong(cacheKey, System.currentTimeMillis());
        }

        // A failure with a requestException maps to RESULT_NO_INTERNET, and one without it maps to
        // RESULT_ERROR.
        int status = channelsLoaded
                ? BaseTask.RESULT_OK
                : channelsRequest.requestException != null
                    ? BaseTask.RESULT_NO_INTERNET
                    : BaseTask.RESULT_ERROR;

        return status;
    }

    /**
     * If byFilter is true or no set is stored for the genre, it asks the server for that genre's
     * channels, replaces the stored set and uses the response as channels. Otherwise it rebuilds
     * channels from the stored ids, keeping their order and dropping ids not present in the
     * current list. A genre id of 0 leaves channels unchanged.
     */
    private void applyGenreFilter(boolean byFilter) {
        if (genreFilterId != 0) {
            ArrayList<Integer> filteredChannels = DatabaseHelper.getInstance().getChannelSet(genreFilterId);
            if (filteredChannels.size() == 0 || byFilter) {
                ContentService.GetClientChannels request = ContentService.GetClientChannels.create(TVApp.getSettings().getSsid(), contentType.getValue());

                request.request.filter = new ContentService.ContentFilter();
                request.request.filter.contentGenre = new ContentService.ContentGenre();
                request.request.filter.contentGenre.id = genreFilterId;
                request.request.filter.contentGenre.genreType = JsonService.ContentGenreType.TVGenreType.getValue();

                if (request.sendRequest()) {
                    ContentService.Channel[] response = request.response.items;

                    DatabaseHelper.getInstance().replaceChannelSet(response, genreFilterId);

                    channels = new ArrayList<>(response.length);
                    Collections.addAll(channels, response);
                }
            } else {
                // The copy is needed because channels is reassigned below. Example: stored ids [7,
                // 3] with channels 3, 5 and 7 yield [7, 3].
                ArrayList<ContentService.Channel> allChannels = new ArrayList<>(channels);
                channels = new ArrayList<>(filteredChannels.size());
                for (int filteredChannelId : filteredChannels) {
                    for (ContentService.Channel channel : allChannels) {
                        if (channel.id == filteredChannelId) {
                            channels.add(channel);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(ContentService.Channels... values) {
        if (listener != null) {
            listener.onChannelsLoadStart();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Any non-OK code goes only to onLoadError; channels are delivered only with RESULT_OK.
        if (result != BaseTask.RESULT_OK) {
            if (listener != null) {
                listener.onLoadError(result);
            }
        } else {
            if (listener != null) {
                listener.onChannelsLoaded(channels, result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCanceled();
        }
    }
}
