package com.caltaren.app.task;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Задача обновления признаков избранного и архива у программ канала
 */

public class TaskProgramGuideUpdate extends BaseTask {

    public interface IProgramGuideUpdateTask {
        /**
         * Called after every run, whether or not the flags could be fetched. propertiesLoaded is
         * false when the request failed; the programs then keep the flags they came with.
         */
        void onItemPropertiesUpdated(int channelId, long fromTime, boolean propertiesLoaded, List<ContentService.ProgramGuideItem> programs);
    }

    private IProgramGuideUpdateTask listener;
    private final Context context;
    private List<ContentService.ProgramGuideItem> programs;
    private int channelId;
    private long fromTime;
    private boolean propertiesLoaded;

    /**
     * The programs are updated in place and handed back in the callback. toTime only closes the
     * range the programs were loaded for; the flag request names the programs themselves.
     */
    public TaskProgramGuideUpdate(List<ContentService.ProgramGuideItem> programs, Context context, IProgramGuideUpdateTask listener, int channelId, long fromTime, long toTime) {
        this.programs = programs;
        this.context = context;
        this.listener = listener;
        this.channelId = channelId;
        this.fromTime = fromTime;
    }

    @Override
    protected void doInBackground() {
        List<Integer> ids = new ArrayList<Integer>(programs.size());
        for (ContentService.ProgramGuideItem program : programs) {
            ids.add(program.id);
        }

        // As in the TV search, the flags are always requested with the DVR content type.
        ContentService.RequestItemProperties requestItemProperties = new ContentService.RequestItemProperties();
        requestItemProperties.sessionID = TVApp.getSettings().getSsid();
        requestItemProperties.items = ids;
        requestItemProperties.ct = JsonService.ContentType.DVR.getValue();
        requestItemProperties.props = new ArrayList<String>();
        requestItemProperties.props.add(context.getString(R.string.property_fav));
        requestItemProperties.props.add(context.getString(R.string.property_archived));

        // Only fetched flags are written to the database; stored rows keep theirs otherwise.
        if (requestItemProperties.sendRequest() && requestItemProperties.response != null) {
            updateItems(requestItemProperties.response);
            DatabaseHelper.getInstance().updateProperties(programs);
            propertiesLoaded = true;
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onItemPropertiesUpdated(channelId, fromTime, propertiesLoaded, programs);
        }
    }

    /**
     * Copies the flags onto the programs with the same id. Value 1 means true and anything else
     * false. Each program takes only the first matching entry.
     */
    private void updateItems(ContentService.ItemProperties[] itemsProperties) {
        String favKey = context.getString(R.string.property_fav);
        String archivedKey = context.getString(R.string.property_archived);
        for (ContentService.ProgramGuideItem program : programs) {
            for (ContentService.ItemProperties itemProperties : itemsProperties) {
                if (program.id == itemProperties.id) {
                    for (JsonService.KeyIValue property : itemProperties.properties) {
                        if (property.key.equals(favKey)) {
                            program.bookmarked = property.value == 1;
                        } else if (property.key.equals(archivedKey)) {
                            program.recentAirTime.archived = property.value == 1;
                        }
                    }
                    break;
                }
            }
        }
    }
}
