/*
 * Fills "format" requests with a date string built from a pattern and either the current time or a
 * millisecond time. Localized month and day names load into static arrays shared by all instances.
 * Name tokens are masked first, numeric tokens are replaced longest first, and names are inserted
 * last so their letters are never read as tokens.
 */
package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.util.Localization;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatService implements ServiceHandler {
	private static String[] months;
	private static String[] days;

	/**
	 * Each construction reloads the static name arrays, which formatTime indexes by Calendar month
	 * (0 to 11) and by day of week modulo 7.
	 */
	public DateFormatService() {
		months = new String[12];
		days = new String[7];

		for (int i=0; i<12; i++) {
			months[i] = Localization.getString("month"+i);
		}
		for (int i=0; i<7; i++) {
			days[i] = Localization.getString("day"+i);
		}
	}

	/**
	 * Pads 0 to 9 with a leading zero, e.g. 7 gives "07"; 10 and above are unchanged.
	 */
	private static String twoDigits(int i) {
		String result = "";
		if (i<10) {
			result = "0"+i;
		} else {
			result = ""+i;
		}
		return result;
	}

	/**
	 * Replaces every occurrence of from in text with to.
	 */
	private static String replaceAll(String text, String from, String to) {
		// Matches do not overlap; e.g. "a-b-" with "-" to "+" matches at 1 and 3 to give "a+b+",
		// and no tail is appended because lastMatch reaches 4.
		StringBuffer result = new StringBuffer();
		int len = text.length();
		int lastMatch = 0;
		int match = text.indexOf(from);
		while (match != -1) {
			result.append(text.substring(lastMatch, match));
			result.append(to);
			lastMatch = match + from.length();
			if (lastMatch < len) {
				match = text.indexOf(from, lastMatch);
			} else {
				match = -1;
			}
		}
		if (lastMatch < len) {
			result.append(text.substring(lastMatch));
		}
		return result.toString();
	}


	private String formatNow(String format) {
		return formatTime(-1, format);
	}

	/**
	 * Returns this time as a formatted date time string.
	 */
	private String formatTime(long time, String format) {
		Calendar now = Calendar.getInstance();
		if (time > -1) {
			now.setTime(new Date(time));
		}

		//Figure out what replacements need to be made
			String result = format;
			//	special cases first
			result = replaceAll(format, "MMMM", "ZZZZ");
			result = replaceAll(result, "EEEE", "XXXX");
			result = replaceAll(result, "MMM", "ZZZ");
			result = replaceAll(result, "EEE", "XXX");

			// actual replacements
			if (result.indexOf("yyyy") > -1) {
				// Longer tokens go first: replacing yy before yyyy would turn "yyyy" in 2024 into
				// "2424".
				result = replaceAll(result, "yyyy", ""+now.get(Calendar.YEAR));
			}
			if (result.indexOf("yy") > -1) {
				// Keeps the third and fourth digits of the year, e.g. 2024 gives "24".
				result = replaceAll(result, "yy", (""+now.get(Calendar.YEAR)).substring(2, 4));
			}
			if (result.indexOf("MM") > -1) {
				result = replaceAll(result, "MM", twoDigits(now.get(Calendar.MONTH)+1));
			}
			if (result.indexOf("HH") > -1) {
				result = replaceAll(result, "HH", twoDigits(now.get(Calendar.HOUR_OF_DAY)));
			}
			if (result.indexOf("dd") > -1) {
				result = replaceAll(result, "dd", twoDigits(now.get(Calendar.DAY_OF_MONTH)));
			}
			if (result.indexOf("mm") > -1) {
				result = replaceAll(result, "mm", twoDigits(now.get(Calendar.MINUTE)));
			}
			if (result.indexOf("ss") > -1) {
				result = replaceAll(result, "ss", twoDigits(now.get(Calendar.SECOND)));
			}
			if (result.indexOf("aa") > -1) {
				result = replaceAll(result, "aa",  now.get(Calendar.AM_PM)==Calendar.PM?"pm":"am");
			}
			if (result.indexOf("M") > -1) {
				result = replaceAll(result, "M", ""+(now.get(Calendar.MONTH)+1));
			}
			if (result.indexOf("d") > -1) {
				result = replaceAll(result, "d", ""+now.get(Calendar.DAY_OF_MONTH));
			}
			if (result.indexOf("h") > -1) {
				// Calendar.HOUR runs 0 to 11; (h+11)%12+1 maps 0 to 12 and leaves 1 to 11 as they
				// are, e.g. 0 gives 12 and 5 gives 5.
				result = replaceAll(result, "h", ""+((now.get(Calendar.HOUR) + 11) % 12 + 1));
			}
			if (result.indexOf("ZZZZ") > -1) {
				result = replaceAll(result, "ZZZZ", months[now.get(Calendar.MONTH)]);
			}
			if (result.indexOf("XXXX") > -1) {
				// DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so modulo 7 puts Saturday at
				// index 0 and Sunday at index 1.
				result = replaceAll(result, "XXXX", days[now.get(Calendar.DAY_OF_WEEK) % 7]);
			}
			if (result.indexOf("ZZZ") > -1) {
				result = replaceAll(result, "ZZZ", months[now.get(Calendar.MONTH)].length()>3?months[now.get(Calendar.MONTH)].substring(0, 3):months[now.get(Calendar.MONTH)]);
			}
			if (result.indexOf("XXX") > -1) {
				result = replaceAll(result, "XXX", days[now.get(Calendar.DAY_OF_WEEK) % 7].length()>3?days[now.get(Calendar.DAY_OF_WEEK) % 7].substring(0, 3):days[now.get(Calendar.DAY_OF_WEEK) % 7]);
			}

		return result;
	}

	/**
	 * Handles "format" requests: the arguments are a format pattern
	 * and an optional time in milliseconds (defaults to now).
	 */
	public final void handle(Request req, Navigator cl) {
		if ("format".equals(req.command)) {
			// The result stays empty when the time argument is not a number or the argument count
			// is neither 1 nor 2.
			req.result = "";
			String format = req.args[0].toString();
			if (req.args.length == 2) {
				try {
					//time is in millis
					req.result = formatTime(Long.parseLong(req.args[1].toString()), format);
				} catch (NumberFormatException nfe) { }
			} else if (req.args.length == 1) {
				req.result = formatNow(format);
			}
		}
	}

	public final void reset() {
	}

	public final String toString() {
		return "skdateformat";
	}
}
