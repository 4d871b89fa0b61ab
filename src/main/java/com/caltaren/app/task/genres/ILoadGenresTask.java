/*
 * Callback for genre loading tasks that adds a success call carrying the loaded genre list.
 */
package com.caltaren.app.task.genres;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.task.OnTaskResult;

import java.util.List;

public interface ILoadGenresTask extends OnTaskResult {
    void onGenresLoaded(List<ContentService.ContentGenre> genres);
}
