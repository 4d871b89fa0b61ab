/*
 * Gson adapter between Date and the "/Date(millis±hhmm)/" string form, passing JSON null through
 * unchanged in both directions.
 */
package com.caltaren.app.api.json;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetDateTimeAdapter extends TypeAdapter<Date> {

	@Override
	public Date read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		String date = reader.nextString();

		return getDate(date);
	}

	@NonNull
	public static Date getDate(String date) {
		// For "/Date(1000+0200)/", group 2 is "1000" and group 3 is "+0200". Without an offset,
		// group 3 is null and "GMTnull" falls back to GMT, giving ourOffset 0. A non-matching
		// string makes group(3) throw IllegalStateException.
		Pattern pattern = Pattern.compile("\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/");
		Matcher matcher = pattern.matcher(date);

		matcher.matches();
		String sTimeZone = matcher.group(3);
		date = matcher.replaceAll("$2");

		int curOffset, ourOffset;

		Calendar cal = new GregorianCalendar();
		// Shifts by the stated offset minus the device offset at the present moment. On a device
		// at UTC+1 without DST, "/Date(1000+0200)/" gives 1000 + 7200000 - 3600000 = 3601000.
		curOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		cal.setTimeZone(TimeZone.getTimeZone("GMT" + sTimeZone));
		ourOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

		cal.setTimeInMillis(Long.valueOf(date));
		return new Date(cal.getTimeInMillis() + ourOffset - curOffset);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void write(JsonWriter writer, Date value) throws IOException {
		if (value == null) {
			writer.nullValue();
			return;
		}

		// Adds the device offset in effect at value's date and writes no suffix, so at UTC+1 a
		// Date of 0 becomes "/Date(3600000)/".
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(value);
		writer.value(String
				.format("/Date(%d)/", cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
	}

}
