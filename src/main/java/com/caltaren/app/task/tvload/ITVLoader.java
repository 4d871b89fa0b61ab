package com.caltaren.app.task.tvload;

import com.caltaren.app.api.json.ContentService.ProgramGuideItem;

import java.util.List;

public interface ITVLoader {

	public void onLoadStart();

	/**
	 * The guide is empty when the fetch failed and the cache had nothing. startTime is the
	 * requested start.
	 */
	public void onGuideLoaded(List<ProgramGuideItem> guide, int channelId, long startTime);
	
}
