/*
 * Models the media service: plain records mirroring its JSON objects, plus one request class per
 * remote call. Every request class extends BaseMediaServiceRequestObject, whose getUrl appends the
 * request class's own simple name to MEDIA_SERVICE_URL, so renaming a class changes the endpoint
 * it calls. Each sendRequest passes the expected reply type to the inherited sendRequest(Class).
 * Several also check response, so a reply that parses but carries no usable data still counts as
 * failure. GetClientStreamUri.create assembles the nested MediaRequest, ProtoItem and
 * StreamSettings a stream lookup needs.
 */
package com.caltaren.app.api.json;

import com.caltaren.app.TVApp;

import java.util.Date;

public class MediaService extends JsonService {

	public static class BalancingArea extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class DeliveryNetwork extends JsonApiObject {
		public int id;
		public String name;
	}

	public static class MediaApp extends JsonApiObject {
		public String name;
		public String details;
		public int id;
		public boolean isActive;
	}

	public static class MediaFormat extends JsonApiObject {
		public int[] applications;
		public String[] bitrateSet;
		public String details;
		public String displayName;
		public int id;
		public boolean isActive;
		public String name;
		public String protocol;
	}

	public static class MediaImageType extends JsonApiObject {
		public String description;
		public int id;
		public String name;
	}

	public static class MediaLanguage extends JsonApiObject {
		public int id;
		public String iso_name;
		public String name;
	}

	/**
	 * Both create methods below leave mediaFormat null and clientSidePlaylist false.
	 */
	public static class MediaRequest extends JsonApiObject {
		public boolean clientSidePlaylist;
		public ProtoItem item;
		public MediaFormat mediaFormat;
		public int startOffset;
		public StreamSettings streamSettings;
	}

	public static class MediaStream extends JsonApiObject {
		public String DAR;
		public int MediaFormatID;
		public String Playlist;
		public String URL;
	}

	public static class MediaTimeZone extends JsonApiObject {
		public String id;
		public String name;
		public boolean stream;
		public String userName;
		public int utcOffset;
	}

	public static class StreamSettings extends JsonApiObject {
		public BalancingArea balancingArea;
		public DeliveryNetwork cdn;
		public int qualityPreset;
		public String shiftTimeZoneName;
	}

	public static class GetMediaImageTypes extends BaseMediaServiceRequestObject<MediaImageType[]> {

		@Override
		public boolean sendRequest() {
			return sendRequest(MediaImageType[].class);
		}
	}

	public static class GetCurrentUtcTime extends BaseMediaServiceRequestObject<Date> {

		@Override
		public boolean sendRequest() {
			// Success also needs a non-null Date after the epoch, so a reply decoding to 0 or
			// earlier counts as failure.
			return sendRequest(Date.class) && response != null && response.getTime() > 0;
		}

		@Override
		public String getUrl() {
			// replaceAll treats its first argument as a regex and rewrites every occurrence of
			// https in the URL, so this call goes over plain HTTP even when the base path names a
			// secure scheme.
			return super.getUrl().replaceAll("https", "http");
		}

	}

	public static class GetUTCOffset extends BaseMediaServiceRequestObject<Integer> {

		public String sTimeZone;

		@Override
		public boolean sendRequest() {
			return sendRequest(Integer.class);
		}

	}

	public static class GetMediaZoneInfo extends BaseMediaServiceRequestObject<MediaTimeZone[]> {

		@Override
		public boolean sendRequest() {
			return sendRequest(MediaTimeZone[].class) && response != null;
		}

	}

	public static class GetMediaZones extends BaseMediaServiceRequestObject<String[]> {
		@Override
		public boolean sendRequest() {
			return sendRequest(String[].class);
		}
	}

	public static class GetClientStreamUri extends BaseMediaServiceRequestObject<MediaStream> {

		public MediaRequest mediaRequest;

		@Override
		public boolean sendRequest() {
			// A stream counts as found only when URL is non-empty; a reply that carries only
			// Playlist still fails.
			return sendRequest(MediaStream.class) && response != null && response.URL != null && response.URL.length() > 0;
		}

		public static GetClientStreamUri create(String sessionId, int contentType, int itemId, int startOffset,
				StreamSettings streamSettings) {
			GetClientStreamUri getClientStreamUri = new GetClientStreamUri();
			getClientStreamUri.sessionID = sessionId;
			getClientStreamUri.mediaRequest = new MediaRequest();
			getClientStreamUri.mediaRequest.startOffset = startOffset;
			getClientStreamUri.mediaRequest.item = new ProtoItem();
			getClientStreamUri.mediaRequest.item.id = itemId;
			getClientStreamUri.mediaRequest.item.contentType = contentType;
			getClientStreamUri.mediaRequest.streamSettings = streamSettings;
			// This writes into the caller's StreamSettings object, so the app-settings shift zone
			// replaces whatever the caller set there. A null streamSettings throws
			// NullPointerException on this line.
			getClientStreamUri.mediaRequest.streamSettings.shiftTimeZoneName = TVApp.getSettings()
					.getShiftTimeZoneName();
			return getClientStreamUri;
		}

		/**
		 * Unlike the other overload, this builds fresh StreamSettings from the arguments, so
		 * nothing the caller holds is changed. The shift zone comes from the argument rather than
		 * app settings, and cdn stays null.
		 */
		public static GetClientStreamUri create(String sessionId, int contentType, int itemId, int startOffset,
				int areaID, int qualityPreset, String shiftTimeZoneName) {
			GetClientStreamUri getClientStreamUri = new GetClientStreamUri();
			getClientStreamUri.sessionID = sessionId;
			getClientStreamUri.mediaRequest = new MediaRequest();
			getClientStreamUri.mediaRequest.startOffset = startOffset;
			getClientStreamUri.mediaRequest.item = new ProtoItem();
			getClientStreamUri.mediaRequest.item.id = itemId;
			getClientStreamUri.mediaRequest.item.contentType = contentType;
			getClientStreamUri.mediaRequest.streamSettings = new StreamSettings();
			getClientStreamUri.mediaRequest.streamSettings.shiftTimeZoneName = shiftTimeZoneName;
			getClientStreamUri.mediaRequest.streamSettings.qualityPreset = qualityPreset;
			getClientStreamUri.mediaRequest.streamSettings.balancingArea = new BalancingArea();
			getClientStreamUri.mediaRequest.streamSettings.balancingArea.id = areaID;
			return getClientStreamUri;
		}
	}

	public static class MediaImageUrlTemplate extends BaseMediaServiceRequestObject<String> {

		public int siteID;

		@Override
		public boolean sendRequest() {
			boolean ok = sendRequest(String.class);
			// An empty template string is treated the same as a failed call.
			ok = ok && response != null && response.length() != 0;
			return ok;
		}

	}

	public static abstract class BaseMediaServiceRequestObject<T> extends BaseRequestObject<T> {

		/**
		 * Evaluated once, when this class is initialised, so it captures BASE_SERVICE_PATH as it
		 * stands then. An end point set later by ResolveService.Init is not picked up unless Init
		 * completed before any media request class was first used.
		 */
		public static final String MEDIA_SERVICE_URL = BASE_SERVICE_PATH + "JsonMediaService.svc/json/";

		@Override
		public String getUrl() {
			// For GetMediaZones this yields MEDIA_SERVICE_URL + "GetMediaZones"; if the simple
			// name contains "$", only the text after the first one is kept.
			String name = getClass().getSimpleName();
			if (name.contains("$"))
				name = name.substring(name.indexOf("$") + 1);
			return MEDIA_SERVICE_URL + name;
		}
	}
}
