/*
 * Formats on-demand item fields for display and maps local list codes to server request types.
 * getYear takes the year from the recent air time for program guide items and from item_date for
 * any other item. getGenresString joins the names of matching genres from the cached VOD genre
 * list. getRequestType translates negative codes to OnDemandRequestType values.
 */
package com.caltaren.app.utils;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.brtvbox.R;

import java.text.SimpleDateFormat;

public class TextUtils
{
	public static String getYear(ContentService.OnDemandItem item)
	{
		// Formats in the device's default time zone, with no UTC shift.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		if (item instanceof ContentService.ProgramGuideItem)
		{
			return sdf.format(((ContentService.ProgramGuideItem) item).recentAirTime.startTime);
		}
		else
		{
			return sdf.format(item.item_date);
		}
	}

	public static String getGenresString(Context c,ContentService.OnDemandItem item)
	{
		// Returns null when the item has no genre ids or no genre list is cached. Returns an empty
		// string when nothing matches or only the excluded genre matches.
		String string = null;
		String stringToRemove = c.getString(R.string.genre_to_remove);
		if (item.contentGenres != null)
		{
			ContentService.ContentGenres genres = TVApp.getSettings().getVodGenres();
			if (genres != null)
			{
				StringBuilder sb = new StringBuilder();
				// Names come out in the order of the cached genre list, not the item's ids: ids
				// [7, 3] with list order 3, 7 give "name3, name7".
				for (ContentService.ContentGenre genre : genres.genres)
				{
					for (int genreId : item.contentGenres)
					{
						if (genre.id == genreId)
						{
							if (!genre.name.equals(stringToRemove))
							{
								if (sb.length() > 0)
								{
									sb.append(", ");
								}
								sb.append(genre.name);
							}
						}
					}
				}
				string = sb.toString();
			}
		}
		return string;
	}

	public static int getRequestType(int typeLocal)
	{
		// Any code not in the switch, including 0 and positive values, falls back to AllItems.
		int type = JsonService.OnDemandRequestType.AllItems.getValue();
		switch (typeLocal)
		{
			case -2:
				type = JsonService.OnDemandRequestType.JustAdded.getValue();
				break;
			case -1:
				type = JsonService.OnDemandRequestType.SearchByName.getValue();
				break;
			case -3:
				type = JsonService.OnDemandRequestType.TopHundredWatchedWeek.getValue();
				break;
			case -5:
				type = JsonService.OnDemandRequestType.Today.getValue();
				break;
			case -6:
				type = JsonService.OnDemandRequestType.Yesterday.getValue();
				break;
			case -7:
				type = JsonService.OnDemandRequestType.BeforeYesterday.getValue();
				break;
			case -4:
				type = JsonService.OnDemandRequestType.LastWeek.getValue();
				break;
			case -8:
				type = JsonService.OnDemandRequestType.ThreeDaysAgo.getValue();
				break;
			case -9:
				type = JsonService.OnDemandRequestType.FourDaysAgo.getValue();
				break;
			case -10:
				type = JsonService.OnDemandRequestType.FiveDaysAgo.getValue();
				break;
			case -11:
				type = JsonService.OnDemandRequestType.SixDaysAgo.getValue();
				break;
			case -12:
				type = JsonService.OnDemandRequestType.SevenDaysAgo.getValue();
				break;
		}
		return type;
	}
}
