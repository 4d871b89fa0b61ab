package com.caltaren.app.task;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;

/**
 * Задача выставления оценки элементу
 */

public class TaskRateItem extends BaseTask {

    public interface ITaskRateItemListener {
        /**
         * rating is the item's rating as the server gives it after the vote. The service does not
         * report how many users rated, so ratersCount is always 0.
         */
        void onTaskResult(TaskRateItem task, JsonService.ProtoItem item, int ratersCount, double rating);
    }

    private ITaskRateItemListener listener;
    private JsonService.ProtoItem item;
    private int rating;
    private Double result;

    public TaskRateItem(JsonService.ProtoItem item, int rating, ITaskRateItemListener listener) {
        this.item     = item;
        this.rating   = rating;
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        ContentService.RateItem rateItem = ContentService.RateItem.create(
                TVApp.getSettings().getSsid(),
                item,
                rating
        );

        // result stays null when the request fails or the server sends no rating.
        if (rateItem.sendRequest()) {
            result = rateItem.response;
        }
    }

    @Override
    protected void onPostExecute() {
        // There is no error callback: a failed vote is dropped, as is any result without a
        // listener.
        if (listener != null && result != null) {
            listener.onTaskResult(this, item, 0, result);
        }
    }
}
