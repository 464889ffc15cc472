/*
 * Wraps a span of milliseconds in a Date and renders it as an English phrase such as "2 hours 5
 * minutes ago". Comparison, equality and hashing all use that span. toString shows days with
 * optional hours, hours with optional minutes, minutes alone, or seconds alone.
 */
package ca.almemex.identity.mce;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RelativeDate implements Comparable<RelativeDate>
{

	private Date date;

	private static final String SECOND_STR = "second";
	private static final String MINUTE_STR = "minute";
	private static final String HOUR_STR = "hour";
	private static final String DAY_STR = "day";

	/**
	 * The value is read as an elapsed span, not an epoch instant. A negative span leaves every
	 * unit at zero or below, so it prints as "1 second ago".
	 */
	public RelativeDate(long relativeMilli)
	{
		date = new Date(relativeMilli);
	}

	public int compareTo(RelativeDate other)
	{
		return date.compareTo(other.date);
	}

	@Override
	public boolean equals(Object other)
	{
		return other != null && other instanceof RelativeDate
				&& date.equals(((RelativeDate) other).date);
	}

	@Override
	public int hashCode()
	{
		return date.hashCode();
	}

	@Override
	public String toString()
	{
		String str = "";
		// Example: 93,784,000 ms gives days 1 and hours 26 − 24 = 2, and the method returns "1 day
		// 2 hours ago". Minutes and seconds are dropped once days are present.
		long days = TimeUnit.MILLISECONDS.toDays(date.getTime());
		if (days > 0)
		{
			str += formatRelativeTime(days, DAY_STR) + " ";
		}
		long hours = TimeUnit.MILLISECONDS
				.toHours(date.getTime()) - TimeUnit.DAYS.toHours(days);
		if (hours > 0)
		{
			str += formatRelativeTime(hours, HOUR_STR) + " ";
		}
		if (days > 0)
		{
			return str + "ago";
		}
		// Minutes are what remains after whole days and hours. Example: 3,725,000 ms gives hours 1
		// and minutes 62 − 60 = 2, which prints as "1 hour 2 minutes ago".
		long minutes = TimeUnit.MILLISECONDS
				.toMinutes(date.getTime()) - TimeUnit.DAYS.toMinutes(days)
						- TimeUnit.HOURS.toMinutes(hours);
		if (minutes > 0)
		{
			return str + formatRelativeTime(minutes, MINUTE_STR) + " ago";
		}
		if (hours > 0)
		{
			return str + "ago";
		}
		long seconds = TimeUnit.MILLISECONDS
				.toSeconds(date.getTime()) - TimeUnit.DAYS.toSeconds(days)
						- TimeUnit.HOURS.toSeconds(hours)
						- TimeUnit.MINUTES.toSeconds(minutes);
		// Math.max keeps sub-second spans from printing "0 seconds ago"; 0 ms prints "1 second
		// ago".
		return str + formatRelativeTime(Math.max(seconds, 1), SECOND_STR)
				+ " ago";
	}

	private static String formatRelativeTime(long time, String unit)
	{
		// Adds "s" for every count except exactly 1, so a count of 0 would read "0 seconds".
		return time + " " + unit + (time == 1 ? "" : "s");
	}

}
