/*
 * Lifecycle callbacks that GuideLoader's thread posts to the handler thread: load start, one
 * request's items, interruption and the end of prefetching.
 */
package com.caltaren.app.task.tvload;

import com.caltaren.app.api.json.ContentService.ProgramGuideItem;

import java.util.List;

public interface GuideLoaderListener {
	public void onLoadStart();
	public void onLoaded(List<ProgramGuideItem> programGuideItems, GuideRequest request);
	public void onInterrupted();	
	public void onFinished();
}
