/*
 * Extends the genre loader for the Arcplus genre type. After the server genres arrive, a second
 * task loads the channel list, and the genre tree is rebuilt around three top-level nodes: Genres,
 * Popular and Channels. Server genres are first flattened to four levels and re-parented under
 * Genres, Popular gets three fixed subgenres, and every channel gets date-based subgenres. Genres
 * created here carry virtual IDs that pack a channel ID and either a request type or a date range
 * into one negative long, and the static helpers decode those parts again.
 */
package com.caltaren.app.task.genres;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.caltaren.app.api.json.ContentService;
import com.caltaren.app.api.json.JsonService;
import com.caltaren.app.task.TaskGetChannels;
import com.caltaren.app.utils.DateUtils;
import com.caltaren.brtvbox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;

public class TaskGetTtkGenres extends TaskGetGenres{
	
	public TaskGetTtkGenres(Context context) {
        super(context, JsonService.ContentGenreType.ArcplusGenreType);
    }
	
	/**
	 * Top-level and fixed genre IDs are virtual IDs with channel part 0 and a request type value
	 * as the second part.
	 */
	public static final long GENRE_POPULAR = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredNew.getValue());
	
	/** Subgenre of {@link #GENRE_POPULAR} */
    public static final long GENRE_POPULAR_WEEK = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatchedWeek.getValue());

    /** Subgenre of {@link #GENRE_POPULAR} */
    public static final long GENRE_POPULAR_MONTH = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatchedMonth.getValue());

    /** Subgenre of {@link #GENRE_POPULAR} */
    public static final long GENRE_POPULAR_100 = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredWatched.getValue());

    public static final long GENRE_GENRES = makeVirtualId(0, JsonService.OnDemandRequestType.TopHundredRated.getValue());

    public static final long GENRE_CHANNELS = makeVirtualId(0, JsonService.OnDemandRequestType.LastWeek.getValue());
    
	@Override
    protected void addGenres(){
		super.addGenres();
		// A second task fetches the Arcplus channel list; its listener builds the channel part of
		// the tree through addChannelGenres.
		TaskGetChannels taskGetChannels = new TaskGetChannels(mContext, JsonService.ContentType.ArcPlus);
		taskGetChannels.setListener(new TaskGetChannels.ILoadChannelsTask() {

			@Override
			public void onCanceled() { /* NOP */ }

			@Override
			public void onChannelsLoadStart() { /* NOP */ }

			@Override
			public void onChannelsLoaded(List<ContentService.Channel> channels, int resultCode) {
				addChannelGenres(channels);
			}

			@Override
			public void onLoadError(int error) { /* NOP */ }
		});
		// This runs inside doInBackground. If this task itself was started with execute(), waiting
		// for a second task on the same serial executor would never return, hence the thread pool.
		try {
			// load the channels synchronously on the pool and wait for them
			taskGetChannels.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (InterruptedException e) {
			// An interruption or a failed channel task is only printed, and the server genres are
			// still returned.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }

    private void addChannelGenres(List<ContentService.Channel> channels) {
        /*
         * The following genre tree is built:
         * <pre>
         * + Genres
         *   + genre 1
         *   ...
         * + Popular
         *   + Week, Month, Year
         * + Channels
         *   + channel 1
         *     + Today
         *     + Yesterday
         *     + Week
         *       + weekday 1
         *       + weekday 2
         *       ...
         *     + month, year
         *       + day 1
         *       + day 2
         *       ...
         *     ...
         *   + channel 2
         *   ...
         * </pre>
         *
         * Genres for all but the first channel are generated from those for the first one.
         */

        // limit the genre tree to 4 levels by moving deeper genres up
        flattenGenres(mGenres, 4);

        // After flattening, every server genre still at the top (parentID 0) is moved under the
        // new Genres node and its ID recorded as a child.
        ContentService.ContentGenre mainGenre = new ContentService.ContentGenre();
        mainGenre.id = GENRE_GENRES;
        mainGenre.parentID = 0;
        mainGenre.childrenIDs = new ArrayList<Long>(30);
        mainGenre.name = mContext.getString(R.string.ttk_genres);
        Iterator<ContentService.ContentGenre> iterator = mGenres.iterator();
        while (iterator.hasNext()) {
            ContentService.ContentGenre g = iterator.next();
            if (g.parentID == 0) {
                g.parentID = GENRE_GENRES;
                mainGenre.childrenIDs.add(g.id);
            }
        }
        // Added only after the loop; otherwise the Genres node, which has parentID 0, would be
        // moved under itself.
        mGenres.add(mainGenre);

        ContentService.ContentGenre week = new ContentService.ContentGenre();
        week.id = GENRE_POPULAR_WEEK;
        week.parentID = GENRE_POPULAR;
        week.name = mContext.getString(R.string.ttk_top_week);
        mGenres.add(week);

        ContentService.ContentGenre month = new ContentService.ContentGenre();
        month.id = GENRE_POPULAR_MONTH;
        month.parentID = GENRE_POPULAR;
        month.name = mContext.getString(R.string.ttk_top_month);
        mGenres.add(month);

        ContentService.ContentGenre year = new ContentService.ContentGenre();
        year.id = GENRE_POPULAR_100;
        year.parentID = GENRE_POPULAR;
        year.name = mContext.getString(R.string.ttk_top_year);
        mGenres.add(year);

        mainGenre = new ContentService.ContentGenre();
        mainGenre.id = GENRE_POPULAR;
        mainGenre.parentID = 0;
        // Arrays.asList gives a fixed-size list, so no children can be added to Popular later,
        // unlike the ArrayLists used for the other nodes.
        mainGenre.childrenIDs = Arrays.asList(GENRE_POPULAR_WEEK, GENRE_POPULAR_MONTH, GENRE_POPULAR_100);
        mainGenre.name = mContext.getString(R.string.ttk_popular);
        mGenres.add(mainGenre);

        mainGenre = new ContentService.ContentGenre();
        mainGenre.id = GENRE_CHANNELS;
        mainGenre.parentID = 0;
        mainGenre.childrenIDs = new ArrayList<Long>(50);
        mainGenre.name = mContext.getString(R.string.ttk_channels);
        mGenres.add(mainGenre);

        // Child IDs of the first channel's node, kept so that later channels can reuse their date
        // parts.
        List<Long> channelArchivePeriods = new ArrayList<Long>();

        boolean first = true;
        for (ContentService.Channel chan : channels) {
            ContentService.ContentGenre g = new ContentService.ContentGenre();
            // Each channel node's own ID pairs the channel ID with the packed range from seven
            // days ago to now.
            g.id = makeVirtualId(chan.id, packDateRange(new DateTime().minusDays(7), new DateTime()));
            g.parentID = GENRE_CHANNELS;
            g.childrenIDs = new ArrayList<Long>(30);
            g.name = chan.name;
            mainGenre.childrenIDs.add(g.id);
            mGenres.add(g);

            // Only the first channel gets genre objects for today, yesterday, week and months.
            // Each later channel gets only child IDs, built by keeping the date part of each of
            // the first channel's child IDs and swapping in its own channel ID.
            if (first) {
                addDateGenres(g);
                for (Long id : g.childrenIDs) {
                    channelArchivePeriods.add(id);
                }
            } else {
                for (Long id: channelArchivePeriods) {
                    g.childrenIDs.add(makeVirtualId(chan.id, get2ndPartVirtualId(id)));
                }
            }

            first = false;
        }
    }

    private void addDateGenres(ContentService.ContentGenre mainGenre) {
        final DateTime now = new DateTime();

        // Recovers the channel ID from the low 32 bits of the node's virtual ID.
        final int channel = get1stPartVirtualId(mainGenre.id);

        ContentService.ContentGenre today = new ContentService.ContentGenre();
        today.id = makeVirtualId(channel, packDay(now));
        today.parentID = mainGenre.id;
        today.childrenIDs = new ArrayList<Long>(30);
        today.name = mContext.getString(R.string.today);
        mGenres.add(today);
        mainGenre.childrenIDs.add(today.id);

        ContentService.ContentGenre yesterday = new ContentService.ContentGenre();
        yesterday.id = makeVirtualId(channel, packDay(now.minusDays(1)));
        yesterday.parentID = mainGenre.id;
        yesterday.childrenIDs = new ArrayList<Long>(30);
        yesterday.name = mContext.getString(R.string.yesterday);
        mGenres.add(yesterday);
        mainGenre.childrenIDs.add(yesterday.id);

        ContentService.ContentGenre week = new ContentService.ContentGenre();
        // The week range runs from this week's Monday (Joda day-of-week 1) to now.
        week.id = makeVirtualId(channel, packDateRange(now.withDayOfWeek(1), now));
        week.parentID = mainGenre.id;
        week.childrenIDs = new ArrayList<Long>(30);
        week.name = mContext.getString(R.string.week);
        mGenres.add(week);
        mainGenre.childrenIDs.add(week.id);

        int nowYear = now.getYear();
        int nowMonth = now.getMonthOfYear();
        int nowDay = now.getDayOfMonth();

        int currentDayOfWeek = now.getDayOfWeek();
        // Adds one child per day from Monday up to today; on a Wednesday, currentDayOfWeek is 3,
        // so Monday, Tuesday and Wednesday are created.
        for (int i = 1; i <= currentDayOfWeek; i++) {
            ContentService.ContentGenre g = new ContentService.ContentGenre();
            DateTime dt = now.withDayOfWeek(i);
            g.id = makeVirtualId(channel, packDay(dt));
            g.parentID = week.id;
            g.name = dt.toString("E, MMM dd");
            week.childrenIDs.add(g.id);
            mGenres.add(g);
        }

        // Walks the years back to 2005 and the months from December down, skipping months after
        // the current one in the current year. The newest month therefore comes first under the
        // channel.
        for(int year = nowYear; year >= 2005; --year) {

            DateTime startYear = now.withDate(year, 1, 1);
            DateTime endYear = startYear.plusYears(1).minusDays(1);

            ContentService.ContentGenre g = new ContentService.ContentGenre();
            g.id = makeVirtualId(channel, packDateRange(startYear, endYear));
            g.parentID = mainGenre.id;
            g.name = String.valueOf(year);
            g.childrenIDs = new ArrayList<Long>(20);

            for(int month = 12; month >= 1; --month) {
                if (year == nowYear && month > nowMonth) continue;

                DateTime startMonth = now.withDate(year, month, 1);
                // Adding a month and subtracting a day gives the month's last day, so
                // endDayInMonth is 28 to 31, for example 29 for February in a leap year.
                DateTime endMonth = startMonth.plusMonths(1).minusDays(1);

                // months are attached directly to the channel genre
                ContentService.ContentGenre m = new ContentService.ContentGenre();
                m.id = makeVirtualId(channel, packDateRange(startMonth, endMonth));
                m.parentID = mainGenre.id;
                m.childrenIDs = new ArrayList<Long>(31);
                m.name = DateUtils.formatDate("MMMM, yyyy", new Date(startMonth.getMillis()));
                mGenres.add(m);
                mainGenre.childrenIDs.add(m.id);

                int endDayInMonth = endMonth.getDayOfMonth();
                for (int day = 1; day <= endDayInMonth; ++day) {

                    // In the current month, the day list stops at today.
                    if (year == nowYear && month == nowMonth && day > nowDay)
                        break;

                    DateTime dt = now.withDate(year, month, day);

                    ContentService.ContentGenre d = new ContentService.ContentGenre();
                    d.id = makeVirtualId(channel, packDay(dt));
                    d.parentID = m.id;
                    d.name = dt.toString("E, MMM dd");
                    mGenres.add(d);
                    m.childrenIDs.add(d.id);
                }
            }

        }
    }

    /**
     * Flattens the tree below every top-level genre of the list so that genres at depth minDepth
     * or deeper have their children moved up to their parent.
     */
    private void flattenGenres(List<ContentService.ContentGenre> genres, int minDepth) {
        for (int i = 0; i < genres.size(); ++i) {
            ContentService.ContentGenre g = genres.get(i);
            if (g.parentID == 0) {
                flattenGenre(g, null, 1, genres, minDepth);
            }
        }
    }

    /**
     * Recurses into the children first, so a node's subtree is already flattened by the time the
     * node itself is handled; depth is 1 at a top-level genre.
     */
    private void flattenGenre(ContentService.ContentGenre g, ContentService.ContentGenre parent, int depth, List<ContentService.ContentGenre> genres, int minDepth) {
        if (g.childrenIDs == null) return;

        // Iterates over a copy because the recursive calls add moved IDs to g.childrenIDs.
        for (Long id : new ArrayList<Long>(g.childrenIDs)) {
            for (ContentService.ContentGenre genre : genres) {
                if (genre.id == id) {
                    flattenGenre(genre, g, depth+1, genres, minDepth);
                }
            }
        }

        // With minDepth 4, a depth-4 node hands its children to its depth-3 parent and loses its
        // own, so no node ends up below depth 4. parent is non-null here as long as minDepth is
        // above 1.
        if (depth >= minDepth) {
            for (Long id : g.childrenIDs) {
                for (ContentService.ContentGenre genre : genres) {
                    if (genre.id == id) {
                        genre.parentID = g.parentID;
                        parent.childrenIDs.add(genre.id);
                    }
                }
            }
            g.childrenIDs.clear();
        }
    }

    /**
     * Puts did in the high 32 bits, ORs in cid, and negates the result; for example, cid 7 and did
     * 3 give -(3·2^32 + 7) = -12884901895.
     */
    public static long makeVirtualId(int cid, int did) {
        return -((((long)did)<<32) | cid);
    }

    /**
     * Negates back and keeps the low 32 bits, so -12884901895 yields 7.
     */
    public static int get1stPartVirtualId(long vid) {
        return (int)(-vid & 0xFFFFFFFFL);
    }

    /**
     * Negates back and keeps the high 32 bits, so -12884901895 yields 3.
     */
    public static int get2ndPartVirtualId(long vid) {
        return (int)((-vid >> 32) & 0xFFFFFFFFL);
    }

    /**
     * Packs day-of-year and year into a 14-bit value:
     * <pre>
     * +------------+--------+
     * | day-of-year|year-2k |
     * +------------+--------+
     *       9          5
     * </pre>
     */
    private static int packDate(DateTime dt) {
        // The day of year (1 to 366) fits in 9 bits and the year offset in 5, so years 2000 to
        // 2031 can be stored; day 45 with year offset 10 packs to (45 << 5) | 10 = 1450.
        return ((dt.getDayOfYear() & 511) << 5) | ((dt.getYear() - 2000) & 31);
    }

    public static DateTime unpackDate(int date) {
        // packDate never produces a day-of-year part of 0, and it is rejected here because
        // withDayOfYear needs at least 1.
        if (((date >> 5) & 511) == 0)
            throw new RuntimeException("date " + date + " " + ((date >> 5) & 511));
        return (new DateTime()).withYear((date & 31) + 2000).withDayOfYear((date >> 5) & 511);
    }

    /** Unpacks a range of two dates packed by {@link #packDate(DateTime)} */
    public static Pair<DateTime, DateTime> unpackDateRange(int dateRange) {
        // The start date sits at bit 14 and above, where packRange writes it.
        DateTime date1 = unpackDate(dateRange >> 14);
        DateTime date2 = unpackDate(dateRange & 0xffff);
        return new Pair<DateTime, DateTime>(date1, date2);
    }

    private int packRange(int start, int end) {
        // Both parts are 14-bit packed dates, so a range needs 28 bits and fits in an int; start
        // 1450 and end 1450 give (1450 << 14) | 1450 = 23758250.
        return (start << 14) | end;
    }

    private int packDateRange(DateTime start, DateTime end) {
        return packRange(packDate(start), packDate(end));
    }

    private int packDay(DateTime dt) {
        return packDateRange(dt, dt);
    }

}
