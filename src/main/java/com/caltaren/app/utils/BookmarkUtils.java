/*
 * Uploads bookmarks not yet synced from the local database to the content service, and merges
 * server watch positions back into local bookmarks. sendBookmarksSync runs on the caller's thread
 * and sendBookmarksAsync on a new thread. Both return early while syncInProgress is set, and both
 * end in syncBookmarks. syncBookmarks marks the sent bookmarks synced when the request succeeds
 * and records lastSyncTime. checkBookmarks walks server items and updates or inserts local
 * bookmarks matched by item id.
 */
package com.caltaren.app.utils;

import android.content.Context;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.sqlite.data.BookmarkItem;

import java.util.Arrays;
import java.util.List;

public class BookmarkUtils
{
	public static final int START = -5;
	public static final int END   = -4;
	
	private static volatile boolean syncInProgress = false;

	private static long lastSyncTime = 0;

	public static void sendBookmarksSync(final Context context)
	{
		if (syncInProgress) return;
		final List<BookmarkItem> bookmarks = DatabaseHelper.getInstance().bookmarkGetUnsync();
		if (bookmarks.size() != 0) syncBookmarks(context, bookmarks);
	}

	private static void syncBookmarks(final Context context, final List<BookmarkItem> bookmarks)
	{
		syncInProgress = true;
		if (ContentService.SetItemsWatchedPosition.create(TVApp.getSettings().getSsid(), bookmarks).sendRequest())
		{
			for (BookmarkItem bookmark : bookmarks)
			{
				bookmark.synced = true;
				DatabaseHelper.getInstance().bookmarkAdd(bookmark);
			}
		}
		// The flag is cleared and the time stamped whether or not the request succeeded. After a
		// failure the bookmarks stay unsynced and are picked up by the next call.
		syncInProgress = false;
		lastSyncTime = System.currentTimeMillis();
	}

	public static void sendBookmarksAsync(final Context context)
	{
		if (syncInProgress) return;
		final List<BookmarkItem> bookmarks = DatabaseHelper.getInstance().bookmarkGetUnsync();
		if (bookmarks.size() == 0) return;
		// Set before the thread starts, so a second call right after this one returns.
		syncInProgress = true;
		new Thread()
		{
			@Override
			public void run()
			{
				syncBookmarks(context, bookmarks);
			};
		}.start();

	}

	public static boolean needSync()
	{
		// True once more than 600,000 ms (10 minutes) have passed since the last sync attempt, and
		// true while lastSyncTime is still 0.
		return System.currentTimeMillis() - lastSyncTime > 60 * 10 * 1000;
	}

	public static void checkBookmarks(final Context context, ContentService.OnDemandItem[] onDemandItems)
	{
		if (onDemandItems == null) return;
		checkBookmarks(context, Arrays.asList(onDemandItems));
	}

	public static void checkBookmarks(final Context context, List<? extends ContentService.OnDemandItem> onDemandItems)
	{
		final DatabaseHelper dbh = DatabaseHelper.getInstance();
		final List<BookmarkItem> bookmarks = dbh.bookmarkGet();
		for (final ContentService.OnDemandItem item : onDemandItems)
		{
			boolean contains = false;
			for (final BookmarkItem b : bookmarks)
			{
				if (b.protoId == item.id)
				{
					// Only bookmarks already synced take the server's offset. An unsynced local
					// position is kept for the next upload.
					if (b.synced && b.time != item.startOffset)
					{
						b.time = item.startOffset;
						dbh.bookmarkAdd(b);
					}
					contains = true;
					break;
				}
			}
			// A bookmark is created only for a nonzero server offset with no local match;
			// startOffset 0 with no bookmark adds nothing. It is marked synced because the value
			// came from the server.
			if (item.startOffset != 0 && !contains)
			{
				final BookmarkItem bookmark = new BookmarkItem();
				bookmark.protoId = item.id;
				bookmark.protoType = item.contentType;
				bookmark.synced = true;
				bookmark.time = item.startOffset;
				dbh.bookmarkAdd(bookmark);
			}
		}
	}
}
