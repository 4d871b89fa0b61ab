/*
 * Sends an add-to-favorites request for one item off the main thread, using the session id from
 * app settings, the content type's value and the item id. doInBackground stores the server
 * response only when sendRequest succeeds. onPostExecute then passes that response to the
 * listener, or calls onTaskError when nothing was stored.
 */
package com.caltaren.app.task;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

/**
 * Задача добавления элемента в избранное пользователя
 */

public class TaskAddToFavorite extends BaseTask {

    public interface ITaskAddToFavoriteListener {
        void onTaskResult(TaskAddToFavorite task, Integer result);
        void onTaskError();
    }

    private ITaskAddToFavoriteListener listener;
    private JsonService.ContentType contentType;
    private JsonService.ProtoItem item;
    private Integer     result;

    public TaskAddToFavorite(ITaskAddToFavoriteListener listener, JsonService.ContentType contentType, JsonService.ProtoItem item) {
        this.listener    = listener;
        this.contentType = contentType;
        this.item        = item;
    }

    @Override
    protected void doInBackground() {
        ContentService.AddFavorites favorites = ContentService.AddFavorites.create(
                TVApp.getSettings().getSsid(),
                contentType.getValue(),
                item.id
        );

        // result stays null when the request fails, and onPostExecute treats null as the error
        // signal.
        if (favorites.sendRequest()) {
            result = favorites.response;
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (result != null) {
                listener.onTaskResult(this, result);
            } else {
                listener.onTaskError();
            }
        }
    }
}
