/*
 * Tries three routes in order: a whole-string ISO 8601 match converted by hand in UTC, then each
 * RFC 822 pattern on the text with any leading weekday removed, then yyyy-MM-dd on the full text.
 * Whitespace is trimmed and runs of it are collapsed first, so the patterns only need single
 * spaces. SimpleDateFormat parsing is strict and uses the US locale, so month names must be
 * English and a pattern must cover the whole text.
 */
package com.pelvemex.Dobson;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses feed dates: RSS (RFC 822/1123, with or without weekday or seconds, numeric or named
 * zone), Atom (ISO 8601 with Z or an offset and an optional fraction) and a plain yyyy-MM-dd.
 */
final class DateParser
{

	/** RFC 822 forms, tried after any leading weekday is dropped. */
	private static final String[] RFC822_FORMATS = {
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm z",
	};

	/**
	 * Matches a leading word, a comma and any spaces after it, such as "Tue, ".
	 */
	private static final Pattern WEEKDAY = Pattern.compile("^[A-Za-z]+,\\s*");

	/**
	 * Group 1 to 3 hold the date, 4 and 5 the hour and minute, 6 the optional seconds, 7 the
	 * optional fraction and 8 the zone. The zone is required, so text without one falls through to
	 * the other formats.
	 */
	private static final Pattern ISO8601 = Pattern.compile(
		"(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?"
		+ "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)");

	private DateParser()
	{
	}

	/**
	 * The date, or null for null, empty or unparseable text (callers then show the text as is).
	 */
	static Date parse(String text)
	{
		if (text == null)
			return null;
		String s = text.trim().replaceAll("\\s+", " ");
		if (s.length() == 0)
			return null;

		Matcher m = ISO8601.matcher(s);
		if (m.matches())
			return parseIso(m);

		// The weekday is dropped rather than parsed: feeds often carry one that does not match
		// the date.
		String rfc = WEEKDAY.matcher(s).replaceFirst("");
		for (String format : RFC822_FORMATS)
		{
			Date d = parseWhole(rfc, format);
			if (d != null)
				return d;
		}
		return parseWhole(s, "yyyy-MM-dd");
	}

	/**
	 * Parses with the pattern only when it takes the whole text.
	 */
	private static Date parseWhole(String s, String format)
	{
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = df.parse(s, pos);
		// parse with a ParsePosition stops at the first character it cannot use, so comparing the
		// index with the length rejects text that has anything left over.
		return (d != null && pos.getIndex() == s.length()) ? d : null;
	}

	private static Date parseIso(Matcher m)
	{
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.clear();
		// With lenient off, a month of 13 or day 31 of April makes getTimeInMillis throw, and that
		// is answered as null below.
		cal.setLenient(false);
		// Calendar months start at zero, so "04" becomes 3.
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
			Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
			(m.group(6) != null) ? Integer.parseInt(m.group(6)) : 0);
		if (m.group(7) != null)
		{
			// Fraction of a second: ".5" is 500 ms; digits past milliseconds are dropped.
			String ms = (m.group(7) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(ms));
		}
		long time;
		try
		{
			time = cal.getTimeInMillis();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		String zone = m.group(8);
		if (!"Z".equalsIgnoreCase(zone))
		{
			String digits = zone.replace(":", "");
			// Example: "+05:30" becomes "+0530", which is 5*60+30 = 330 minutes. Local 12:00 at
			// +05:30 is 06:30 UTC, so 330 minutes are subtracted, while a "-02" zone adds 120.
			int minutes = Integer.parseInt(digits.substring(1, 3)) * 60
				+ ((digits.length() > 3) ? Integer.parseInt(digits.substring(3, 5)) : 0);
			time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
		}
		return new Date(time);
	}
}
