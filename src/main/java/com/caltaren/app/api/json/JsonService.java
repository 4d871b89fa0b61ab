/*
 * Shared vocabulary for the JSON API layer: int-coded enums that convert between wire numbers and
 * constants, small key/value records, and the base address that service classes build request URLs
 * from. Each enum stores its wire number in mValue, returns it from getValue, and maps a number
 * back with getByInt. getByInt is a linear scan over values() that yields null when no constant
 * carries that number, so callers must null-check decoded values. KeyValue adds lookups over lists
 * of pairs that fall back to a caller default. BASE_SERVICE_PATH is static and non-final, so a
 * later write is seen by every reader that comes after it.
 */
package com.caltaren.app.api.json;

import java.util.Collection;
import java.util.Iterator;

public class JsonService {

	public static enum ContentType {
		SVOD(0), DVR(1), Games(2), Karaoke(3), LiveTV(4), Music(5), Podcast(6), Radio(7), ArcPlus(8), VOD(9);

		private int mValue;

		private ContentType(int value) {
			mValue = value;
		}

		/**
		 * For example getByInt(4) gives LiveTV and getByInt(10) gives null, because no constant
		 * here carries 10.
		 */
		public static ContentType getByInt(int value) {
			for (ContentType type : ContentType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum Status {
		/**
		 * Numbering starts at 1, so getByInt(0) returns null rather than a default Status.
		 */
		Available(1), Enabled(2), NA(3), PreviewAvailable(4);

		private int mValue;

		private Status(int value) {
			mValue = value;
		}

		public static Status getByInt(int value) {
			for (Status status : Status.values())
				if (status.mValue == value)
					return status;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum StreamQualityPreset {
		VQ(0), SQ(1), HQ(2), GQ(3), EQ(4), BQ(5);

		private int mValue;

		private StreamQualityPreset(int value) {
			mValue = value;
		}

		public static StreamQualityPreset getByInt(int value) {
			for (StreamQualityPreset type : StreamQualityPreset.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum Period {
		NA(0), Day(1), Week(2), SemiMonth(3), Month(4), Year(5);

		private int mValue;

		private Period(int value) {
			mValue = value;
		}

		public static Period getByInt(int value) {
			for (Period type : Period.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum Advisory {
		NR(0), PG1(1), PG2(2), PG3(3), PG4(4), R(5);

		private int mValue;

		private Advisory(int value) {
			mValue = value;
		}

		public static Advisory getByInt(int value) {
			for (Advisory type : Advisory.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum RegisterInfoType {
		NA(0), Activate(1), Confirm(2), Register(3), RequestAdultPIN(4);

		private int mValue;

		private RegisterInfoType(int value) {
			mValue = value;
		}

		public static RegisterInfoType getByInt(int value) {
			for (RegisterInfoType type : RegisterInfoType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}

	}

	public static enum ContentGenreType {
		UnknownGenreType(0), TVGenreType(1), VodGenreType(2), ProgramGenreType(3), ArcplusGenreType(4);

		private int mValue;

		private ContentGenreType(int value) {
			mValue = value;
		}

		public static ContentGenreType getByInt(int value) {
			for (ContentGenreType type : ContentGenreType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum OnDemandRequestType {
		/**
		 * Values are not contiguous: -1, then 0 to 7, then 100 to 107, then 120 to 128. Always
		 * send getValue(), never ordinal(); for example ordinal() of LastWeek is 9 while its wire
		 * number is 100.
		 */
		AllItems(-1), Today(0), Yesterday(1), BeforeYesterday(2), ThreeDaysAgo(3), FourDaysAgo(4), FiveDaysAgo(5), SixDaysAgo(
				6), SevenDaysAgo(7), LastWeek(100), JustAdded(101), Featured(102), TopHundredWatched(
				103), TopHundredRated(104), TopHundredWatchedMonth(105), TopHundredWatchedWeek(106), TopHundredNew(
				107), SearchByActors(120), SearchByDirectors(121), SearchByName(122), SearchByDescription(
				123), SearchByDate(124), SearchByDateRange(125), FreeItems(126), SearchByDateRangExpanded(
				127), SearchByKeywordInChannels(128);

		private int mValue;

		private OnDemandRequestType(int value) {
			mValue = value;
		}

		public static OnDemandRequestType getByInt(int value) {
			for (OnDemandRequestType type : OnDemandRequestType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum RelatedType {
		children(1), showing(2), similar(3), details(4), IDs(5);

		private int mValue;

		private RelatedType(int value) {
			mValue = value;
		}

		public static RelatedType getByInt(int value) {
			for (RelatedType type : RelatedType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Minimal reference to an item by content type number and id; GetClientStreamUri.create fills
	 * one per stream request.
	 */
	public static class ProtoItem extends JsonApiObject {
		public int contentType;
		public int id;
	}

	public static class KeyValue extends JsonApiObject {
		public String key;
		public String value;
		public String description;

		public KeyValue() {
		}

		public KeyValue(String key, String value) {
			this(key, value, null);
		}

		public KeyValue(String key, String value, String description) {
			this.key = key;
			this.value = value;
			this.description = description;
		}

		/**
		 * Only the first entry whose key equals key is parsed; later duplicates are never
		 * consulted, even when the first fails. Any exception is printed and defValue returned.
		 * This covers a non-numeric value ("12a" gives defValue), a null value, a null list, or a
		 * null key with a non-empty list.
		 */
		public static int getIValue(Collection<KeyValue> list, String key, int defValue) {
			try {
				for (KeyValue keyValue : list) {
					if (key.equals(keyValue.key)) {
						return Integer.parseInt(keyValue.value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defValue;
		}

		/**
		 * Same first-match rule as getIValue but parsed with Float.parseFloat, so "1.5" gives 1.5f
		 * and an unparsable value gives defValue.
		 */
		public static float getFValue(Collection<KeyValue> list, String key, float defValue) {
			try {
				for (KeyValue keyValue : list) {
					if (key.equals(keyValue.key)) {
						return Float.parseFloat(keyValue.value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defValue;
		}

		/**
		 * Returns the first matching value as stored, even if that value is null; defValue comes
		 * back only when no key matches or the lookup throws.
		 */
		public static String getSValue(Collection<KeyValue> list, String key, String defValue) {
			try {
				for (KeyValue keyValue : list) {
					if (key.equals(keyValue.key)) {
						return keyValue.value;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defValue;
		}
	}

	/**
	 * Boxed Integer lets an absent value stay null; the int constructor autoboxes its argument.
	 */
	public static class KeyIValue extends JsonApiObject {
		public String key;
		public Integer value;

		public KeyIValue() {

		}

		public KeyIValue(String key, int value) {
			this.key = key;
			this.value = value;
		}
	}

	public static enum VodType {
		All(0), VOD(1), SVOD(2), PPV(3);

		private int mValue;

		private VodType(int value) {
			mValue = value;
		}

		public static VodType getByInt(int value) {
			for (VodType type : VodType.values())
				if (type.mValue == value)
					return type;
			return null;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * ResolveService.Init overwrites this with the end point it receives plus a trailing slash, so
	 * code appending a path to it can rely on the slash.
	 */
	protected static String BASE_SERVICE_PATH = "http://media-service.example/";

}
