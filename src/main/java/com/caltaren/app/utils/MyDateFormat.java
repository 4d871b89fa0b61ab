/*
 * A SimpleDateFormat fixed to UTC that shifts each date by the device zone's offset before
 * formatting. The printed fields therefore show device local time while the formatter's zone stays
 * UTC.
 */
package com.caltaren.app.utils;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Time zone dependent date formatter.</p>
 * <p>Coordinated Universal Time (UTC).</p>
 */
public class MyDateFormat extends SimpleDateFormat
{

	public MyDateFormat()
	{
		super();
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String template)
	{
		super(template);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String template, DateFormatSymbols value)
	{
		super(template, value);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public MyDateFormat(String template, Locale locale)
	{
		super(template, locale);
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * In a zone at UTC+2, 10:00 UTC is shifted to 12:00 and prints as 12:00. Parsing is not
	 * overridden, so it still reads fields as UTC.
	 */
	@Override
	public StringBuffer format(Date date, StringBuffer buffer, FieldPosition field)
	{
		// The device zone's offset at that date, daylight saving included
		return super.format(new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime())), buffer, field);
	}
}
