/*
 * Builds and sends the requests of a JSON content service: channel lists, program guides,
 * on-demand catalogs, TV grids, favorites, ratings and watched positions, plus the payload and
 * response types they carry. Each request class is filled either by a static create factory or by
 * the caller setting its public fields, and the factory stores the session ID and a nested request
 * object. sendRequest then hands the matching response class to the inherited sendRequest and, for
 * most types, also requires that `response` and its item list are non-null before it reports
 * success. For program guides and on-demand content it also passes the returned items to
 * BookmarkUtils.checkBookmarks. The expected order is create or fill, then sendRequest, then read
 * `response`.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.TVApp;
import com.caltaren.app.sqlite.data.BookmarkItem;
import com.caltaren.app.utils.BookmarkUtils;
import com.caltaren.app.utils.TimeUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only nested types; the request classes share one URL scheme through
 * BaseContentServiceRequestObject, and the classes after MarkAsWatched are the payload and
 * response shapes they exchange.
 */
public class ContentService extends JsonService {

	/**
	 * Base for every request in this service; T is the response type that the subclass passes to
	 * sendRequest, so subclasses only choose the payload fields and how strictly to check the
	 * result.
	 */
	public abstract static class BaseContentServiceRequestObject<T> extends BaseRequestObject<T> {

		public static final String CONTENT_SERVICE_URL = JsonService.BASE_SERVICE_PATH + "JsonContentService.svc/json/";

		@Override
		public String getUrl() {
			// getSimpleName of a nested class is its bare name, so the endpoint is the subclass's
			// own name, e.g. GetClientChannels resolves to CONTENT_SERVICE_URL +
			// "GetClientChannels"; renaming a request class therefore changes the endpoint it
			// calls.
			String className = getClass().getSimpleName();
			
			// If the simple name contains a "$", everything up to and including the first "$" is
			// dropped, so only the text after it becomes the endpoint name.
			if( className.contains("$") )
				className = className.substring(className.indexOf("$") + 1);
			
			return CONTENT_SERVICE_URL + className;
		}
	}
	
	/**
	 * Has no factory; the caller fills `channels` before sending, and success is whatever the
	 * inherited sendRequest returns, without any check of the response array.
	 */
	public static class RecordedChannels extends BaseContentServiceRequestObject<KeyValue[]>{
		public List<KeyValue> channels;

		@Override
		public boolean sendRequest() {
			return sendRequest( KeyValue[].class );
		}
	}

    /**
     * Requests the channel list for a session; the content type and the paging go inside the
     * nested ContentRequest, not on the outer object.
     */
    public static class GetClientChannels extends BaseContentServiceRequestObject<Channels> {

        public ContentRequest request;

        /**
         * Defaults to page 1 with 1000 items per page, so one call usually returns the whole list
         * in a single page.
         */
        public static GetClientChannels create(String sessionId, int type) {
            return create( sessionId, type, 1, 1000 );
        }

        /**
         * Builds a new ContentRequest and ItemPaging on every call, so requests never share
         * mutable payload objects.
         */
        public static GetClientChannels create(String sessionId, int type, int pageNumber, int itemsOnPage) {
            GetClientChannels channelsRequest = new GetClientChannels();

            channelsRequest.sessionID = sessionId;

            channelsRequest.request = new ContentRequest();
            channelsRequest.request.type = type;
            channelsRequest.request.paging = new ItemPaging();
            channelsRequest.request.paging.pageNumber = pageNumber;
            channelsRequest.request.paging.itemsOnPage = itemsOnPage;

            return channelsRequest;
        }

        @Override
		public boolean sendRequest() {
            // The checks short-circuit: response is inspected only after a successful send, and
            // success also requires both items and paging, so a reply without paging counts as a
            // failure even when it has channels.
            return sendRequest( Channels.class ) && response != null && response.items != null && response.paging != null;
        }
    }

    /**
     * Unlike GetClientChannels, this request carries the site ID, language and application name at
     * the top level instead of a session.
     */
    public static class GetAppChannels extends BaseContentServiceRequestObject<Channels> {

        public String appName;
        public ContentRequest request;
        public String sLang;
        public int siteID;

        public static GetAppChannels create(int type, int siteID, String sLang, String appName) {
            GetAppChannels channelsRequest = new GetAppChannels();

            // The session is left null, so this request is built only from siteID, sLang and
            // appName.
            channelsRequest.sessionID = null;
            channelsRequest.siteID = siteID;
            channelsRequest.sLang = sLang;
            channelsRequest.appName = appName;

            channelsRequest.request = new ContentRequest();
            channelsRequest.request.type = type;
            channelsRequest.request.paging = new ItemPaging();
            channelsRequest.request.paging.pageNumber = 1;
            // Page 1 with 9999 items per page asks for all channels at once.
            channelsRequest.request.paging.itemsOnPage = 9999;

            return channelsRequest;
        }

        /**
         * Only defers to the base class, so the endpoint is still derived from the class name,
         * "GetAppChannels".
         */
        @Override
        public String getUrl() {
            return super.getUrl();
        }

        @Override
        public boolean sendRequest() {
            // Success is the raw send result; unlike GetClientChannels, it does not require items
            // or paging.
            return sendRequest( Channels.class );
        }
    }

	/**
	 * The genre type goes as a top-level field instead of a nested ContentRequest.
	 */
	public static class GetClientContentGenres extends BaseContentServiceRequestObject<ContentGenres> {

		public int type;
		
		public static GetClientContentGenres create(String sessionId, int type) {
			GetClientContentGenres genresRequest = new GetClientContentGenres();
			
			genresRequest.sessionID = sessionId;
			
			genresRequest.type = type;
			
			return genresRequest;
		}

		@Override
		public boolean sendRequest() {
            // Success requires a non-null genre list, so callers can iterate `response.genres` or
            // use findGenreById after a true result.
            return sendRequest( ContentGenres.class) && response != null && response.genres != null;
        }
	}

    /**
     * Program guide request with many factories; they differ in how they derive
     * request.requestType, the date window, the paging and the time-zone strings.
     */
    public static class GetClientProgramGuide extends BaseContentServiceRequestObject<ProgramGuide> {

        public ProgramGuideRequest request;

        /**
         * Separate from request.type: the guideType factory can set this outer value to guideType
         * while request.type keeps the content type.
         */
        public int type;

        @Override
        public boolean sendRequest() {
            // `request` must be set, normally by a factory, because the next line reads
            // request.type and would throw NullPointerException if it were null.
            boolean result = sendRequest(ProgramGuide.class) && response != null && response.items != null;
            // Bookmark state is applied to the items of ArcPlus guides whenever a response object
            // exists, whatever `result` is; other content types skip this step.
            if (request.type == JsonService.ContentType.ArcPlus.getValue() && response != null) {
                BookmarkUtils.checkBookmarks(TVApp.getInstance(), response.items);
            }
            return result;
        }

        @Override
        public String getUrl() {
            return super.getUrl();
        }

        /**
         * Sends an unpaged date-range request: it sets no paging and no requestType, and it
         * explicitly asks for details with DontFetchDetails = false; both times are epoch
         * milliseconds.
         */
        public static GetClientProgramGuide create(String sessionId, int type, int channelId, long date, long dateTill, String watchZoneStr, String streamZoneStr) {

            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            getClientProgramGuide.type = type;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = type;

            getClientProgramGuide.request.channelID = channelId;
            getClientProgramGuide.request.filter = new ContentFilter();
            getClientProgramGuide.request.filter.DontFetchDetails = false;
            getClientProgramGuide.request.filter.date = new Date(date);
            getClientProgramGuide.request.filter.dateTill = new Date(dateTill);
            getClientProgramGuide.request.watchingZone = watchZoneStr;
            getClientProgramGuide.request.streamZone = streamZoneStr;

            return getClientProgramGuide;
        }

        /**
         * Uses page 1 and no ordering, then delegates to the full factory, where the guideType
         * comparison picks the request type.
         */
        public static GetClientProgramGuide create(String sessionId, int type, int guideType, int channelId, long date, long dateTill, String watchZoneStr, String streamZoneStr) {
            return create(sessionId, type, guideType, channelId, date, dateTill, 1, watchZoneStr, streamZoneStr, null);
        }

        /**
         * Uses page 1, then goes through the pageNumber overload, which passes type as guideType
         * as well.
         */
        public static GetClientProgramGuide create(String sessionId, int type, int channelId, long date, long dateTill, String watchZoneStr, String streamZoneStr, String orderby) {
            return create(sessionId, type, channelId, date, dateTill, 1, watchZoneStr, streamZoneStr, orderby);
        }

        /**
         * Passing type twice makes type == guideType in the full factory, so these callers always
         * get SearchByDateRange.
         */
        public static GetClientProgramGuide create(String sessionId, int type, int channelId, long date, long dateTill, int pageNumber, String watchZoneStr, String streamZoneStr, String orderby) {
            return create(sessionId, type, type, channelId, date, dateTill, pageNumber, watchZoneStr, streamZoneStr, orderby);
        }

        /**
         * Full factory: the date range, zones, page number and ordering are stored as given, and
         * the page size is fixed at 20 items.
         */
        public static GetClientProgramGuide create(String sessionId, int type, int guideType, int channelId, long date, long dateTill, int pageNumber, String watchZoneStr, String streamZoneStr, String orderby) {

            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            // The outer type records guideType while request.type keeps the content type; the two
            // differ only when a caller passes a different guideType.
            getClientProgramGuide.type = guideType;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = type;

            getClientProgramGuide.request.channelID = channelId;
            getClientProgramGuide.request.filter = new ContentFilter();
            getClientProgramGuide.request.filter.date = new Date(date);
            getClientProgramGuide.request.filter.dateTill = new Date(dateTill);
            getClientProgramGuide.request.watchingZone = watchZoneStr;
            getClientProgramGuide.request.streamZone = streamZoneStr;

            // When guideType equals type, the request is a date-range search; otherwise guideType
            // itself is sent as the raw request type, e.g. type 5 with guideType 7 sends
            // requestType 7 and outer type 7.
            if (type == guideType)
                getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
            else
                getClientProgramGuide.request.requestType = guideType;
            getClientProgramGuide.request.paging = new ItemPaging();
            getClientProgramGuide.request.paging.itemsOnPage = 20;
            getClientProgramGuide.request.paging.pageNumber = pageNumber;
            getClientProgramGuide.request.filter.orderBy = orderby;

            return getClientProgramGuide;
        }

        /**
         * Browse and search factory: the request type starts as AllItems and is overridden in
         * order by a date range, then a search string, then an explicit requestTypeName, so later
         * rules win.
         */
        public static GetClientProgramGuide create(int type, String sessionId, int onPage, int page, int genreId, int channelId, long date, long dateTill, String requestTypeName, String searchStr) {

            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            getClientProgramGuide.type = type;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = type;

            getClientProgramGuide.request.requestType = OnDemandRequestType.AllItems.getValue();

            getClientProgramGuide.request.filter = new ContentFilter();
            // Zero counts as a valid channel here; only negative IDs such as -1 skip the channel
            // and date filter.
            if (channelId > -1) {
                getClientProgramGuide.request.channelID = channelId;
                // Non-positive times leave that bound null instead of sending the epoch as a date.
                getClientProgramGuide.request.filter.date = date > 0 ? new Date(date) : null;
                getClientProgramGuide.request.filter.dateTill = dateTill > 0 ? new Date(dateTill) : null;
                // Only a window with both ends set becomes a date-range search; a single bound
                // stays under AllItems but is still sent in the filter.
                if (date > 0 && dateTill > 0) {
                    getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
                }
            }

            getClientProgramGuide.request.paging = new ItemPaging();
            getClientProgramGuide.request.paging.itemsOnPage = onPage;
            getClientProgramGuide.request.paging.pageNumber = page;
            // A search string replaces the date-range type set above; e.g. channel 3 with both
            // dates and searchStr "news" on ArcPlus ends as SearchByKeywordInChannels.
            if (searchStr != null) {
                getClientProgramGuide.request.filter.keyWord = searchStr;
                getClientProgramGuide.request.filter.IsContainerSearch = true;
                // ArcPlus searches look inside channels and sort by release date, newest first;
                // every other type searches by name, newest tv_date first.
                if (type == JsonService.ContentType.ArcPlus.getValue()) {
                    getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByKeywordInChannels.getValue();
                    getClientProgramGuide.request.filter.orderBy = "release_date DESC";
                }
                else {
                    getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByName.getValue();
                    getClientProgramGuide.request.filter.orderBy = "tv_date DESC";
                }
            }

            // The name must match an OnDemandRequestType constant exactly; when it is given, it
            // overrides the type picked by the channel and search steps.
            if (requestTypeName != null) {
                getClientProgramGuide.request.requestType = OnDemandRequestType.valueOf(requestTypeName).getValue();
            }

            // This overload always sends these fixed zone names, while the other search factories
            // read the zones from settings.
            getClientProgramGuide.request.streamZone = "TZLIVE";
            getClientProgramGuide.request.watchingZone = "CA_CST";

            // The genre filter is added only for positive IDs and is always tagged as an ArcPlus
            // genre, whatever `type` is.
            if (genreId > 0) {
                getClientProgramGuide.request.filter.contentGenre = new ContentGenre();
                getClientProgramGuide.request.filter.contentGenre.genreType = JsonService.ContentGenreType.ArcplusGenreType.getValue();
                getClientProgramGuide.request.filter.contentGenre.id = genreId;
            }

            return getClientProgramGuide;
        }

        /**
         * Search factory without caller-supplied dates; when a search string is given, it builds a
         * fixed time window around the current time.
         */
        public static GetClientProgramGuide create(int type, String sessionId, int onPage, int page, int genreId, int channelId, String searchStr) {

            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            getClientProgramGuide.type = type;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = type;

            getClientProgramGuide.request.requestType = OnDemandRequestType.AllItems.getValue();

            getClientProgramGuide.request.filter = new ContentFilter();
            // As in the other overload, zero is a valid channel ID and negative values mean no
            // channel filter; no date filter is set here.
            if (channelId > -1) {
                getClientProgramGuide.request.channelID = channelId;
            }

            getClientProgramGuide.request.paging = new ItemPaging();
            getClientProgramGuide.request.paging.itemsOnPage = onPage;
            getClientProgramGuide.request.paging.pageNumber = page;
            // Without a search string the request stays AllItems with no date window; with one, it
            // always ends as SearchByName.
            if (searchStr != null) {
                getClientProgramGuide.request.filter.keyWord = searchStr;
                getClientProgramGuide.request.filter.IsContainerSearch = true;
                // Live TV searches look forward from now and show the earliest airings first,
                // while other types look back over recent airings, newest first.
                if (type == JsonService.ContentType.LiveTV.getValue()) {
                    getClientProgramGuide.request.filter.orderBy = "tv_date ASC";
                    long nowDate = System.currentTimeMillis();
                    getClientProgramGuide.request.filter.date = new Date(nowDate);

                    // 86400000 ms is one day, so the window is now to now + 259,200,000 ms (three
                    // days); the int product fits without overflow.
                    getClientProgramGuide.request.filter.dateTill = new Date(nowDate + 86400000 * 3);
                }
                else {
                    getClientProgramGuide.request.filter.orderBy = "tv_date DESC";
                    long nowDate = System.currentTimeMillis();

                    // 86400000 * 14 = 1,209,600,000, below Integer.MAX_VALUE, so the int
                    // arithmetic is exact and the window starts 14 days back.
                    getClientProgramGuide.request.filter.date = new Date(nowDate - 86400000 * 14);

                    // Multiplying by 0 adds nothing, so the window ends at the current time.
                    getClientProgramGuide.request.filter.dateTill = new Date(nowDate + 86400000 * 0);
                }
                getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByName.getValue();
            }

            // Both zones come from the current app settings at creation time, so a request built
            // earlier keeps the old zones if settings change before it is sent.
            getClientProgramGuide.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            String watchTimeZoneStr = TimeUtils.getWatchZoneStr();
            getClientProgramGuide.request.watchingZone = watchTimeZoneStr;

            if (genreId > 0) {
                getClientProgramGuide.request.filter.contentGenre = new ContentGenre();
                getClientProgramGuide.request.filter.contentGenre.genreType = JsonService.ContentGenreType.ArcplusGenreType.getValue();
                getClientProgramGuide.request.filter.contentGenre.id = genreId;
            }

            return getClientProgramGuide;
        }

        /**
         * ArcPlus listing with a caller-supplied raw request type; it sets no channel, no dates
         * and no search.
         */
        public static GetClientProgramGuide createArcPlus(String sessionId, int onPage, int page, int genreId, int reqType) {
            int type = JsonService.ContentType.ArcPlus.getValue();
            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            getClientProgramGuide.type = type;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = getClientProgramGuide.type;
            // reqType is stored as given, with no mapping through OnDemandRequestType.
            getClientProgramGuide.request.requestType = reqType;

            getClientProgramGuide.request.paging = new ItemPaging();
            getClientProgramGuide.request.paging.itemsOnPage = onPage;
            getClientProgramGuide.request.paging.pageNumber = page;

            getClientProgramGuide.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            // The watching zone comes from settings.getWatchZone, not TimeUtils.getWatchZoneStr as
            // in the search factories.
            getClientProgramGuide.request.watchingZone = TVApp.getSettings().getWatchZone();

            getClientProgramGuide.request.filter = new ContentFilter();
            // This factory repeats the content type inside the filter as well as on the request.
            getClientProgramGuide.request.filter.contentType = getClientProgramGuide.type;
            if (genreId > 0) {
                getClientProgramGuide.request.filter.contentGenre = new ContentGenre();
                getClientProgramGuide.request.filter.contentGenre.genreType = JsonService.ContentGenreType.ArcplusGenreType.getValue();
                getClientProgramGuide.request.filter.contentGenre.id = genreId;
            }

            return getClientProgramGuide;
        }


        /**
         * ArcPlus keyword search over a channel's items, with the same channel, date and search
         * precedence as the browse factory but with no requestTypeName override and no genre
         * filter.
         */
        public static GetClientProgramGuide createTtkSearch(String sessionId, int channelId, long date, long dateTill, int onPage, int page, String searchStr) {
            int type = JsonService.ContentType.ArcPlus.getValue();
            GetClientProgramGuide getClientProgramGuide = new GetClientProgramGuide();

            getClientProgramGuide.sessionID = sessionId;
            getClientProgramGuide.type = type;

            getClientProgramGuide.request = new ProgramGuideRequest();

            getClientProgramGuide.request.type = getClientProgramGuide.type;
            getClientProgramGuide.request.requestType = OnDemandRequestType.AllItems.getValue();

            getClientProgramGuide.request.filter = new ContentFilter();
            // Zero is accepted as a channel; non-positive times leave that bound null, and only a
            // window with both ends set switches to SearchByDateRange.
            if (channelId > -1) {
                getClientProgramGuide.request.channelID = channelId;
                getClientProgramGuide.request.filter.date = date > 0 ? new Date(date) : null;
                getClientProgramGuide.request.filter.dateTill = dateTill > 0 ? new Date(dateTill) : null;
                if (date > 0 && dateTill > 0) {
                    getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByDateRange.getValue();
                }
            }

            getClientProgramGuide.request.paging = new ItemPaging();
            getClientProgramGuide.request.paging.itemsOnPage = onPage;
            getClientProgramGuide.request.paging.pageNumber = page;
            // A search string always wins over the date-range type and sorts by release date,
            // newest first.
            if (searchStr != null) {
                getClientProgramGuide.request.filter.keyWord = searchStr;
                getClientProgramGuide.request.filter.IsContainerSearch = true;
                getClientProgramGuide.request.requestType = OnDemandRequestType.SearchByKeywordInChannels.getValue();
                getClientProgramGuide.request.filter.orderBy = "release_date DESC";
            }

            // The zones are read from settings and TimeUtils when the request is built, not when
            // it is sent.
            getClientProgramGuide.request.streamZone = TVApp.getSettings().getShiftTimeZoneName();
            String watchTimeZoneStr = TimeUtils.getWatchZoneStr();
            getClientProgramGuide.request.watchingZone = watchTimeZoneStr;



            return getClientProgramGuide;
        }
    }

    /**
     * On-demand catalog request; every factory here sets request.type to VOD.
     */
    public static class GetClientOnDemandContent extends BaseContentServiceRequestObject<OnDemandContent> {

        public OnDemandRequest request;

        @Override
        public boolean sendRequest() {
            // The bookmark check runs whenever items came back, even if the send reported failure.
            boolean result = sendRequest( OnDemandContent.class ) && response != null && response.items != null;
            if (response != null && response.items != null) {
                BookmarkUtils.checkBookmarks(TVApp.getInstance(), response.items);
            }
            return result;
        }

        /**
         * onDemandRequestType is sent as given; orderby may be null, which leaves the server's
         * default ordering.
         */
        public static GetClientOnDemandContent create( String sessionId, int onDemandRequestType, String orderby, int onPage
                , int page, int genreId ) {
            GetClientOnDemandContent onDemandRequest = new GetClientOnDemandContent();

            onDemandRequest.sessionID = sessionId;
            onDemandRequest.request = new OnDemandRequest();

            onDemandRequest.request.paging = new ItemPaging();
            onDemandRequest.request.paging.itemsOnPage = onPage;
            onDemandRequest.request.paging.pageNumber = page;

            onDemandRequest.request.type = ContentType.VOD.getValue();
            onDemandRequest.request.requestType = onDemandRequestType;

            onDemandRequest.request.filter = new ContentFilter();
            onDemandRequest.request.filter.DontFetchDetails = false;
            // Restricts this catalog listing to available content; the search factories below do
            // not set this flag.
            onDemandRequest.request.filter.availableOnly = true;

            onDemandRequest.request.filter.orderBy = orderby;

            // If not default request, .. set genre ID.
            if (genreId > 0) {
                onDemandRequest.request.filter.contentGenre = new ContentGenre();
                onDemandRequest.request.filter.contentGenre.id = genreId;
                onDemandRequest.request.filter.contentGenre.genreType = ContentGenreType.VodGenreType.getValue();
            }

            return onDemandRequest;
        }


        /**
         * Builds the name search first, then adds vodType; the three-argument factory leaves
         * vodType at its int default of 0.
         */
        public static GetClientOnDemandContent create(String sessionId, int onPage, int page, String searchStr, int vodType) {
            GetClientOnDemandContent onDemandRequest = create(sessionId, onPage, page, searchStr);

            onDemandRequest.request.vodType = vodType;

            return onDemandRequest;
        }


        /**
         * Name search with no availability, ordering or detail flags, so only keyWord is set in
         * the filter; a null searchStr is stored as null.
         */
        public static GetClientOnDemandContent create(String sessionId, int onPage, int page, String searchStr) {
            GetClientOnDemandContent onDemandRequest = new GetClientOnDemandContent();

            onDemandRequest.sessionID = sessionId;
            onDemandRequest.request = new OnDemandRequest();

            onDemandRequest.request.paging = new ItemPaging();
            onDemandRequest.request.paging.itemsOnPage = onPage;
            onDemandRequest.request.paging.pageNumber = page;

            onDemandRequest.request.filter = new ContentFilter();
            onDemandRequest.request.filter.keyWord = searchStr;

            onDemandRequest.request.type = ContentType.VOD.getValue();
            onDemandRequest.request.requestType = OnDemandRequestType.SearchByName.getValue();


            return onDemandRequest;
        }
    }

    /**
     * Shared base for requests that expect OnDemandContent; it adds no fields, so its URL still
     * comes from each subclass name.
     */
    public abstract static class OnDemandContentRequest extends BaseContentServiceRequestObject<OnDemandContent> {
    }

    /**
     * Has no factory; the caller fills vodRequest, and success requires a non-null item list.
     */
    public static class GetFavOnDemandContentFilter extends OnDemandContentRequest {

        public OnDemandRequest vodRequest;

        @Override
        public boolean sendRequest() {
            return sendRequest( OnDemandContent.class ) && response != null && response.items != null;
        }
    }

    /**
     * Grid of channels with their programs between two times, paged by channel rows.
     */
    public static class GetTVGrid extends BaseContentServiceRequestObject<TVGrid> {

        public TVGridRequest request;

        /**
         * fromTime and tillTime are epoch milliseconds; showDetails is always requested.
         */
        public static GetTVGrid create( String sessionID, long fromTime, long tillTime, int page, int itemsOnPage, String watchingZone, String streamZone ) {
            GetTVGrid grid = new GetTVGrid();

            grid.sessionID = sessionID;
            grid.request = new TVGridRequest();
            grid.request.showDetails = true;
            grid.request.fromTime = new Date(fromTime);
            grid.request.tillTime = new Date(tillTime);

            grid.request.streamZone = streamZone;
            grid.request.watchingZone = watchingZone;

            grid.request.paging = new ItemPaging();
            grid.request.paging.itemsOnPage = itemsOnPage;
            grid.request.paging.pageNumber = page;

            return grid;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( TVGrid.class );
        }
    }

    /**
     * Fetches the children of an ArcPlus container item, such as the episodes of a series.
     */
    public static class GetClientRelatedProgramGuide extends BaseContentServiceRequestObject<ProgramGuide> {

        public RelatedRequest request;

        public static GetClientRelatedProgramGuide createArcPlusSeries(String sessionId, int id, int itemsOnPage, int pageNumber) {
            GetClientRelatedProgramGuide getClientRelatedProgramGuide = new GetClientRelatedProgramGuide();

            getClientRelatedProgramGuide.sessionID = sessionId;
            getClientRelatedProgramGuide.request = new RelatedRequest();
            getClientRelatedProgramGuide.request.id = id;
            getClientRelatedProgramGuide.request.relatedType = RelatedType.children.getValue();
            getClientRelatedProgramGuide.request.type = ContentType.ArcPlus.getValue();
            getClientRelatedProgramGuide.request.filter = new ContentFilter();
            // Children come back newest first by movie date.
            getClientRelatedProgramGuide.request.filter.orderBy = "movie_date DESC";
            getClientRelatedProgramGuide.request.paging = new ItemPaging();
            getClientRelatedProgramGuide.request.paging.itemsOnPage = itemsOnPage;
            getClientRelatedProgramGuide.request.paging.pageNumber = pageNumber;

            return getClientRelatedProgramGuide;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( ProgramGuide.class );
        }
    }

    public static class GetClientRelatedOnDemandContent extends BaseContentServiceRequestObject<ProgramGuide> {

        public RelatedRequest request;

        /**
         * Same related-children request for VOD, but the reply is parsed as ProgramGuide, the type
         * given to the base class.
         */
        public static GetClientRelatedOnDemandContent createVODSeries(String sessionId, int id, int itemsOnPage, int pageNumber) {
            GetClientRelatedOnDemandContent getClientRelatedOnDemandContent = new GetClientRelatedOnDemandContent();

            getClientRelatedOnDemandContent.sessionID = sessionId;
            getClientRelatedOnDemandContent.request = new RelatedRequest();
            getClientRelatedOnDemandContent.request.id = id;
            getClientRelatedOnDemandContent.request.relatedType = RelatedType.children.getValue();
            getClientRelatedOnDemandContent.request.type = ContentType.VOD.getValue();
            getClientRelatedOnDemandContent.request.filter = new ContentFilter();
            // VOD children are sorted oldest first, the opposite of the ArcPlus factory.
            getClientRelatedOnDemandContent.request.filter.orderBy = "movie_date ASC";
            getClientRelatedOnDemandContent.request.paging = new ItemPaging();
            getClientRelatedOnDemandContent.request.paging.itemsOnPage = itemsOnPage;
            getClientRelatedOnDemandContent.request.paging.pageNumber = pageNumber;

            return getClientRelatedOnDemandContent;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( ProgramGuide.class );
        }
    }


    /**
     * Favorites request whose type and paging sit at the top level, not inside a nested
     * ContentRequest.
     */
    public static class GetFavPrograms extends BaseContentServiceRequestObject<ProgramGuide> {

        public int type;
        public ItemPaging paging;

        public static GetFavPrograms create(String sessionId, int type, int onPage, int page) {
            GetFavPrograms getFavPrograms = new GetFavPrograms();

            getFavPrograms.sessionID = sessionId;
            getFavPrograms.type = type;

            getFavPrograms.paging = new ItemPaging();
            getFavPrograms.paging.itemsOnPage = onPage;
            getFavPrograms.paging.pageNumber = page;

            return getFavPrograms;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( ProgramGuide.class ) && response != null && response.items != null;
        }
    }

    /**
     * Mirrors GetFavPrograms but expects OnDemandContent; success again requires a non-null item
     * list.
     */
    public static class GetFavOnDemandContent extends BaseContentServiceRequestObject<OnDemandContent> {

        public int type;
        public ItemPaging paging;

        public static GetFavOnDemandContent create(String sessionId, int type, int onPage, int page) {
            GetFavOnDemandContent getFavContent = new GetFavOnDemandContent();

            getFavContent.sessionID = sessionId;
            getFavContent.type = type;

            getFavContent.paging = new ItemPaging();
            getFavContent.paging.itemsOnPage = onPage;
            getFavContent.paging.pageNumber = page;

            return getFavContent;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( OnDemandContent.class ) && response != null && response.items != null;
        }
    }

    /**
     * Adds one item to favorites; the reply is an Integer, and success needs only a non-null
     * reply.
     */
    public static class AddFavorites extends BaseContentServiceRequestObject<Integer> {

        public ProtoItem[] items;

        public static AddFavorites create(String sessionId, int type, long id) {
        	AddFavorites addFavRequest = new AddFavorites();

            addFavRequest.sessionID = sessionId;
            addFavRequest.items = new ProtoItem[1];
            addFavRequest.items[0] = new ProtoItem();
            addFavRequest.items[0].contentType = type;
            // The cast keeps the low 32 bits, so IDs above Integer.MAX_VALUE wrap, e.g. 2147483648
            // becomes -2147483648.
            addFavRequest.items[0].id = (int)id;

            return addFavRequest;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( Integer.class ) && response != null;
        }
    }

    /**
     * Same single-item payload as AddFavorites, but success is the raw send result with no
     * response check.
     */
    public static class DeleteFavorites extends BaseContentServiceRequestObject<Integer> {

        public ProtoItem[] items;

        public static DeleteFavorites create(String sessionId, int type, long id) {
        	DeleteFavorites deleteFavRequest = new DeleteFavorites();

            deleteFavRequest.sessionID = sessionId;
            deleteFavRequest.items = new ProtoItem[1];
            deleteFavRequest.items[0] = new ProtoItem();
            deleteFavRequest.items[0].contentType = type;
            // The same long-to-int narrowing as AddFavorites applies to the deleted item's ID.
            deleteFavRequest.items[0].id = (int)id;

            return deleteFavRequest;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( Integer.class );
        }
    }

    /**
     * Has no factory; the caller fills props, ct and items, and the reply is one ItemProperties
     * entry per returned item.
     */
    public static class RequestItemProperties extends BaseContentServiceRequestObject<ItemProperties[]> {

        public List<String> props;
        public int ct;
        public List<Integer> items;

        @Override
        public boolean sendRequest() {
            return sendRequest( ItemProperties[].class );
        }
    }

    /**
     * Returns the roles and contributors for one item.
     */
    public static class GetContributions extends BaseContentServiceRequestObject<Contribution[]> {

        public ProtoItem item;

        public static GetContributions create(ProtoItem item, String sessionId) {
            GetContributions getContributions = new GetContributions();
            getContributions.sessionID = sessionId;
            getContributions.item = item;
            return getContributions;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( Contribution[].class );
        }
    }

    /**
     * Sends the given rate for one item; the reply is parsed as a Double.
     */
    public static class RateItem extends BaseContentServiceRequestObject<Double> {

        public ProtoItem item;
        public int rate;

        public static RateItem create(String sessionId, ProtoItem item, int rate) {
        	RateItem rateItem = new RateItem();
            rateItem.sessionID = sessionId;
            rateItem.item = item;
            rateItem.rate = rate;
            return rateItem;
        }

        @Override
        public boolean sendRequest() {
            return sendRequest( Double.class );
        }
    }

    /**
     * Pairs an item with a watched position; SetItemsWatchedPosition sends a list of these.
     */
    public static class ProtoItemPos extends JsonApiObject {
        public ProtoItem item;
        public int pos;
    }

    /**
     * Uploads watched positions for bookmarked items in one call.
     */
    public static class SetItemsWatchedPosition extends BaseContentServiceRequestObject<Integer> {

        public List<ProtoItemPos> positions;

        /**
         * Builds one ProtoItemPos per bookmark in list order; an empty list produces an empty
         * positions list, and a null list throws when the loop starts.
         */
        public static SetItemsWatchedPosition create(String sessionId, List<BookmarkItem> items) {
            SetItemsWatchedPosition r = new SetItemsWatchedPosition();
            r.positions = new ArrayList<ProtoItemPos>();
            for (BookmarkItem item : items) {
                ProtoItemPos ipos = new ProtoItemPos();
                ipos.item = new ProtoItem();
                ipos.item.id = item.protoId;
                ipos.item.contentType = item.protoType;
                // Check for dvr type.
                if (ipos.item.contentType == ContentType.DVR.getValue()) {
                    ipos.item.contentType = ContentType.LiveTV.getValue();
                }
                ipos.pos = item.time;
                r.positions.add(ipos);
            }
            r.sessionID = sessionId;
            return r;
        }

        @Override
        public boolean sendRequest() {
            // The null check comes first because `response > 0` unboxes the Integer; a reply of 0
            // or less counts as failure.
            return sendRequest( Integer.class ) && response != null && response > 0;
        }
    }

    /**
     * Caller fills `request` directly; the reply is parsed as a String.
     */
    public static class MarkAsWatched extends BaseContentServiceRequestObject<String> {

        public ProtoItem request;

        @Override
        public boolean sendRequest() {
            return sendRequest( String.class );
        }

        @Override
        public String getUrl() {
            // Overrides the class-name URL scheme: this endpoint is a fixed path under
            // BASE_SERVICE_PATH, not under CONTENT_SERVICE_URL.
            return JsonService.BASE_SERVICE_PATH + "/api/content/markaswatched";
        }
    }

    // interface classes
	public static class TVGridProgram extends JsonApiObject {
		/**
		 * startTime and length describe the program's slot in a TVGridChannel row.
		 */
		public int id;
		public String name;
		public Date startTime;
		public int length;
		public String description;
		public int imageCount;
		public boolean recorded;
	}

	public static class TVGridChannel extends JsonApiObject {
		public int id;
		public String name;
		public int accessNum;
		public TVGridProgram[] programs;
		public int advisory;
		public int arX, arY;
	}

	/**
	 * Response of GetTVGrid: one entry per channel row in `grid`, with the paging totals in
	 * `paging`.
	 */
	public static class TVGrid extends JsonApiObject {
		public ItemPaging paging;
		public TVGridChannel[] grid;
	}

	public static class TVGridRequest extends JsonApiObject {
		public String streamZone;
		public String watchingZone;
		public Date fromTime;
		public Date tillTime;
		public boolean 	showDetails;
		public ItemPaging paging;
	}

	public static class DateRange extends JsonApiObject {
		public Date MaxDate;
		public Date MinDate;
	}

	public static class VodGenreMap extends JsonApiObject {
		public int ID;
		public int OldGenreID;
		public int ParentID;
	}

	/**
	 * requestType is boxed, so it stays null unless a factory sets it, unlike the primitive
	 * vodType, which defaults to 0.
	 */
	public static class OnDemandRequest extends ContentRequest {
		public Integer requestType;
        public int vodType;
	}

    public static class ProgramGuideRequest extends OnDemandRequest {
        /**
         * Starts at 1 on every guide request; the factories here never change it.
         */
        public Integer json = 1;
        public String streamZone;
        public Integer streamZoneUTCOffset;
        public String watchingZone;
        public Integer watchingZoneUTCOffset;
        public Integer channelID;
        public List<Integer> channelFilter;
        public Integer itemCountAfter;
        public Integer itemCountBefore;
    }

	public static class ContentRequest extends JsonApiObject {
		public int type;
		public ContentFilter filter;
		public ItemPaging paging;
	}

	public static class RelatedRequest extends ContentRequest {
		public int id;
		public int relatedType;
	}

	/**
	 * Program guide reply; it reuses ContentRequest, so it also carries type, filter and paging.
	 */
	public static class ProgramGuide extends ContentRequest {
		public int SiteID;
		public String CountryCode;
		public List<ProgramGuideItem> items;

        /**
         * Collects item IDs in response order; items must be non-null, which the sendRequest
         * checks of most guide requests ensure before a true result.
         */
        public List<Integer> getItemIds() {
            List<Integer> ids = new ArrayList<Integer>(this.items.size());
            for (ProgramGuideItem l : items) ids.add(l.id);
            return ids;
        }
	}

	public static class OnDemandContent extends ContentRequest {
		public int requestType;
		public List<OnDemandItem> items;
	}
	
	/**
	 * Most flags and numbers are boxed, so an unset field is null rather than false or 0, and a
	 * factory sets only what it needs.
	 */
	public static class ContentFilter extends JsonApiObject {
        public Integer contentType;
        public ContentGenre contentGenre;
        public Integer studioID;
        public Date date;
        public Date dateTill;
        public String packageIDList;
		public String orderBy;
		public String keyWord;
		public Boolean favoritesOnly, showItems, IsContainerSearch, DontFetchDetails;
		public Boolean availableOnly;
        public Boolean visibleOnly;
    }
	
	/**
	 * A genre entry, also used as the genre filter inside ContentFilter; the negative constants
	 * name special listings rather than real genres.
	 */
	public static class ContentGenre extends JsonApiObject {
		
		public static final int ON_DEMAND_REQUEST_ID_FAV		= -1;		// My Favorite Contents
		public static final int ON_DEMAND_REQUEST_ID_NEWEST		= -2;		// Newest Contents
		public static final int ON_DEMAND_REQUEST_ID_TOP100		= -3;		// Top 100 Contents
		public static final int ON_DEMAND_REQUEST_ID_BY_WEEK	= -4;		// Contents by Weeks
		public static final int ON_DEMAND_REQUEST_ID_TODAY		= -5;		// Today Contents
		public static final int ON_DEMAND_REQUEST_ID_YESTERDAY	= -6;
		public static final int ON_DEMAND_REQUEST_ID_2_DAYS_AGO	= -7;
		public static final int ON_DEMAND_REQUEST_ID_3_DAYS_AGO	= -8;
		public static final int ON_DEMAND_REQUEST_ID_4_DAYS_AGO	= -9;
		public static final int ON_DEMAND_REQUEST_ID_5_DAYS_AGO	= -10;
		public static final int ON_DEMAND_REQUEST_ID_6_DAYS_AGO	= -11;
		public static final int ON_DEMAND_REQUEST_ID_7_DAYS_AGO	= -12;
		
		public long id;
		public String name;
		public String code;
        public long parentID;
		public List<Long> childrenIDs;
		public int itemCount;
        public int genreType;
        public int advisory;
        public Integer vodType;

		/**
		 * A null or empty children list both count as having no children.
		 */
		public boolean hasChildren() {
			return ( childrenIDs != null && childrenIDs.size() > 0);
		}
	}
	
	public static class ContentGenres extends JsonApiObject {
		public List<ContentGenre> genres;

		/**
		 * Linear scan that returns the first genre whose id equals the argument; a null list or no
		 * match returns null, and null entries are skipped.
		 */
		public ContentGenre findGenreById(int id) {
			if( genres == null)
				return null;
			
			// The int argument widens to long for the comparison with ContentGenre.id.
			for( ContentGenre g : genres )
				if( g != null && g.id == id )
					return g;
			
			return null;
		}
	}

	/**
	 * Common fields of channels and on-demand items; bookmarked is the flag that bookmark state is
	 * reflected in.
	 */
	public static class ContentItem extends ProtoItem {
		public String name;
		public String description;
		public int advisory;
		public double rating;
		public Date item_date;
		public int[] contentGenres;
		public int[] availableFormats;
		public int imageCount;
        public int status;

        public boolean isContainer;
		public int containerID;

        public int[] children;

        public int[] suggestedItems;

        public int episodeNum;

        public boolean bookmarked;

        /**
         * Every advisory value except R passes.
         */
        public boolean checkAdvisory() {
            return advisory != Advisory.R.getValue();
        }
	}
	
	public static class ItemProperties extends JsonApiObject {
		public int id;
		public List<KeyIValue> properties;
	}
	
	public static class LiteItem extends ProtoItem {
		public String name;
	}
	
	public static class LiteItemContent extends JsonApiObject {
		public LiteItem[] items;
	}
	
	/**
	 * On-demand item with purchase and availability details.
	 */
	public static class OnDemandItem extends ContentItem {
		public float price;
		public int daysAvailable;
		public String elementType;
		public int length;
		public boolean purchased;
		public boolean featured;
		public int episodesCount;
        public int startOffset;

        /**
         * Payment is needed only for a positive price on an item not yet purchased; e.g. price
         * 2.99 and purchased false gives true, while price 0 gives false.
         */
        public boolean needPay() {
            return price > 0.0f && !purchased;
        }
	}
	
	/**
	 * The negative constants are markers rather than real item IDs; schedules and showing are ID
	 * arrays.
	 */
	public static class ProgramGuideItem extends OnDemandItem {
		public static final int DAY_BEFORE_FIELD = -1;
		public static final int DAY_AFTER_FIELD = -2;
		public static final int NOTHING_TO_SHOW = -3;

		public int[] schedules;
		public int[] showing;

        /**
         * Gson reads and writes this field under the JSON name "Watched" instead of the field
         * name.
         */
        @SerializedName("Watched")
        public boolean watched;

        public Schedule recentAirTime;
    }
	

	
	public static class Channel extends ContentItem {
		public int accessNum;
        /**
         * Gson skips transient fields by default, so both sort IDs are set only locally and never
         * come from or go to the server.
         */
        public transient int appSortId;
        public transient int sortId;
        public String archiveMode;
        public boolean visible;
        public int orderNum;
        public int originalLiveUtcOffset;
        public int[] channelGroups;
        public boolean readyForDvr;
        public int arX, arY;
	}

    public static class Channels extends ContentRequest {
        public Channel[] items;
    }
	
	/**
	 * One airing of a program; channel is transient, so Gson never fills it and it must be linked
	 * locally from channelID.
	 */
	public static class Schedule extends JsonApiObject {
		public Date startTime;
		public transient Channel channel;
        public int id;
        public int channelID;
        public boolean archived;
        public boolean playingNow;

        /**
         * Gson uses a no-argument constructor when one exists, so airings missing from the JSON
         * keep these defaults, e.g. startTime at epoch 0 rather than null.
         */
        public Schedule() {
        	this.startTime = new Date(0);
        	this.id = 0;
        	this.channelID = 0;
        	this.archived = false;
        	this.playingNow = false;
        }
	}

	/**
	 * Requests set pageNumber and itemsOnPage; no factory here sets totalItems or totalPages, so
	 * they matter only as response values.
	 */
	public static class ItemPaging extends JsonApiObject {
		public int pageNumber;
		public int itemsOnPage;
		public int totalItems;
		public int totalPages;
	}

	public static class ChannelSet extends JsonApiObject {
		public int id;
		public int setId;
	}

    public static class Person extends JsonApiObject {
        public int id;
        public int imageCount;
        public String lastName;
        public String firstName;
        public String about;
        public Date birthday;
    }

    public static class ProgramRole extends JsonApiObject {
        public int id;
        public String name;
    }

    public static class PersonActivity extends JsonApiObject {
        public ProgramRole role;
        public ProtoItem artwork;
    }

    /**
     * One credit in the GetContributions reply, linking a person to a role.
     */
    public static class Contribution extends JsonApiObject {
        public ProgramRole role;
        public Person contributor;
    }
}
