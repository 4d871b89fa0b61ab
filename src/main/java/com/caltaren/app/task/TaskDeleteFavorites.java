/*
 * Sends a remove-from-favorites request for one item in the background, using the session id, the
 * content type's value and the item id. The server response is handed to the listener on the main
 * thread.
 */
package com.caltaren.app.task;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

/**
 * Задача удаления элемента из избранного пользователя
 */

public class TaskDeleteFavorites extends BaseTask {

    public interface ITaskDeleteFavorites {
        void onTaskResult(TaskDeleteFavorites task, Integer result);
    }

    private ITaskDeleteFavorites listener;
    private JsonService.ContentType contentType;
    private JsonService.ProtoItem item;
    private Integer result;

    public TaskDeleteFavorites(ITaskDeleteFavorites listener, JsonService.ContentType contentType, JsonService.ProtoItem item) {
        this.listener    = listener;
        this.contentType = contentType;
        this.item        = item;
    }

    @Override
    protected void doInBackground() {
        ContentService.DeleteFavorites favorites = ContentService.DeleteFavorites.create(
                TVApp.getSettings().getSsid(),
                contentType.getValue(),
                item.id
        );

        // The return value is not checked, so response is read whatever the outcome. The listener
        // receives it through onTaskResult, and this task has no separate error callback.
        favorites.sendRequest();

        result = favorites.response;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onTaskResult(this, result);
        }
    }
}
