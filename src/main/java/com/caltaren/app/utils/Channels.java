/*
 * Wraps a channel list for lookups by id or access number, and for stepping to the next or
 * previous channel with wrap-around. Each lookup scans the list in order and returns the first
 * match.
 */
package com.caltaren.app.utils;

import com.caltaren.app.api.json.ContentService;

import java.util.List;

public class Channels
{

	public List<ContentService.Channel> channels;

	public Channels(List<ContentService.Channel> channels)
	{
		this.channels = channels;
	}

	public int getChannelNumberById(int channelId)
	{
		for (ContentService.Channel channel : channels)
		{
			if (channel.id == channelId) return channel.accessNum;
		}
		// -1 means no channel has that id.
		return -1;
	}

	public int getChannelIdByNumber(int channelNumber)
	{
		for (ContentService.Channel channel : channels)
		{
			if (channel.accessNum == channelNumber) return channel.id;
		}
		return -1;
	}

	public ContentService.Channel getChannelById(int channelId)
	{
		for (ContentService.Channel channel : channels)
		{
			if (channel.id == channelId) return channel;
		}
		return null;
	}

	public ContentService.Channel getNextChannel(int currentChannelId)
	{
		for (int i = 0; i < channels.size(); i++)
		{
			ContentService.Channel channel = channels.get(i);
			if (channel.id == currentChannelId)
			{
				// With 5 channels and the current one at index 4, ++i gives 5, and 5 % 5 wraps to
				// index 0.
				int index = ++i % channels.size();
				return channels.get(index);
			}
		}
		return null;
	}

	public ContentService.Channel getPrevChannel(int currentChannelId)
	{
		for (int i = 0; i < channels.size(); i++)
		{
			ContentService.Channel channel = channels.get(i);
			if (channel.id == currentChannelId)
			{
				i--;
				// From index 0, i becomes -1 and wraps to the last index.
				int index = i < 0 ? channels.size() - 1 : i;
				return channels.get(index);
			}
		}
		return null;
	}

}
