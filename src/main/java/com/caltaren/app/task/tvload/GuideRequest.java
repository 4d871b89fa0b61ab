/*
 * One queued guide load: a channel id and a time range in milliseconds.
 */
package com.caltaren.app.task.tvload;

class GuideRequest{
	
	public int channelId;
	public long startTime;
	public long endTime;
	
}
