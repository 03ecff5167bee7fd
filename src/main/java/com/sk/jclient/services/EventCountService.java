package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles recording daily counts of events.
 *
 * Counts are kept per controlID (a String). When the day changes they are appended
 * to the event log as lines of the form
 * 		<val date="yyyymmdd" type="controlID" total="n" />
 * and the log is returned wrapped in a <count> element.
 */
public final class EventCountService implements ServiceHandler  {
	/**
	 * Counts and settings are static and shared, while currentDay is per instance; init must run
	 * before handle.
	 */
	static int writeCacheSize;
	private static int pendingCount;
	static Hashtable counts;

	private String currentDay;

	public final void init() {
		writeCacheSize = 5;
		pendingCount = 0;
		this.currentDay = null;
		counts = new Hashtable();
	}


	/**
	 * A request has come in to do something with the cache.
	 */
	public final void handle(Request req, Navigator cl) {
		Date d = new Date();
		if (req.command.equals("countinc")) {
			int count = 1;
			if (req.args.length > 1) {
				try {
					count = Integer.parseInt(req.args[1].toString());
				} catch (NumberFormatException nfe) { }
			}
			if (req.args.length > 0) {
				increment(req.args[0].toString(), count, d);
			}
		} else if (req.command.equals("flush")) {
			flushCounts(d);
		} else if (req.command.equals("setwritecachesize")) {
			if (req.args.length == 1) {
				try {
					setWriteCacheSize(Integer.parseInt(req.args[0].toString()));
				} catch (NumberFormatException nfe) { }
			}
		}
	}

	/**
	 * Gets the log data as a byte array.
	 * @return binary representation of log.
	 */
	public final byte[] getLog() {
		return buildLog(new Date());
	}

	/**
	 * Returns the log including counts from previous days.
	 */
	private byte[] buildLog(Date d) {
		saveCounts(d);

		if (Navigator.ImageLoader.exists("event_log")) {
			String data = new String (Navigator.ImageLoader.read("event_log"));
			// Returns null when no log exists. saveCounts runs first, so a pending day change is
			// already in the log.
			return ("<count>"+data+"</count>").getBytes();
		}
		return null;
	}

	public static void clearLog() {
		if (Navigator.ImageLoader.exists("event_log")) {
			Navigator.ImageLoader.delete("event_log");
		}
	}

	/**
	 * Increments a count for this controlID.
	 */
	private void increment(String controlID, int val, Date now) {
		// The day rollover and restore happen before adding, so the new count lands on today.
		saveCounts(now);

		if (counts.containsKey(controlID)) {
			int total = ((Integer) counts.get(controlID)).intValue();
			total = total+val;
			counts.put(controlID, new Integer(total));
		} else {
			counts.put(controlID,  new Integer(val));
		}
		pendingCount++;
		if (pendingCount >= writeCacheSize) {
			// This only snapshots counts to event_count so they survive shutdown; it does not
			// clear them.
			flushCounts(new Date());
		}
	}

	/**
	 * Handles date change. If the counts have not been loaded, load them.
	 * If the date has changed (i.e. the app has been run on a different day),
	 * append the counts to the event_log file (create one if it doesnt exist).
	 */
	private void saveCounts(Date now) {
		String today = formatDate(now);
		if (currentDay == null) {
			currentDay = today;
		}

		//restore counts that haven't been saved due to app being shut down
		if (counts.isEmpty()) {
			if (Navigator.ImageLoader.exists("event_count")) {
				String savedCounts = new String(Navigator.ImageLoader.read("event_count"));
				//first line is date
				int lineEnd = savedCounts.indexOf("\n");
				// The saved date replaces currentDay, so counts from an earlier day are moved into
				// the log below.
				currentDay = savedCounts.substring(0, lineEnd);
				savedCounts = savedCounts.substring(lineEnd+1);

				//parse savedCounts as key value pairs
				while (savedCounts.indexOf("\n") != -1) {
					int end = savedCounts.indexOf("\n");
					if (end != 0) {
						String kvpair = savedCounts.substring(0, end);

						int split = kvpair.indexOf("=");
						try {
							Integer v = Integer.valueOf(kvpair.substring(split+1));
							counts.put(kvpair.substring(0, split), v);
						} catch (Exception ex) { }
					}
					savedCounts = savedCounts.substring(end+1);
				}
			} else {
				currentDay = today;
			}
		}

		//if the date's changed, save these counts to the file
		if (!currentDay.equals(today)) {
			Enumeration e = counts.keys();
			StringBuffer data;

			if (Navigator.ImageLoader.exists("event_log")) {
				data = new StringBuffer(new String(Navigator.ImageLoader.read("event_log")));
			} else {
				data = new StringBuffer();
			}
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				String total = counts.get(next).toString();
				data.append("<val date=\""+currentDay+"\" type=\""+(String)next+"\" total=\""+total+"\" />\n");
			}
			Navigator.ImageLoader.overwrite("event_log", data.toString().getBytes());
			counts.clear();
			Navigator.ImageLoader.delete("event_count");
			currentDay = today;
		}
	}

	/**
	 * Flushes the current set of counts to disk
	 */
	private void flushCounts(Date d) {
		StringBuffer data = new StringBuffer();
		// The format is yyyymmdd on the first line, then one key=total line per count.
		data.append(formatDate(d)+"\n");	//first line is the date
		// With no counts nothing is written, so any earlier event_count file stays in place.
		if (!counts.isEmpty()) {
			Enumeration e = counts.keys();
			while (e.hasMoreElements()) {
				Object next = e.nextElement();
				data.append((String)next);
				data.append("=");
				data.append(counts.get(next));
				data.append("\n");
			}
			Navigator.ImageLoader.write("event_count", data.toString().getBytes());
		}
		pendingCount = 0;
	}

	private static void setWriteCacheSize(int cacheSize) {
		EventCountService.writeCacheSize = cacheSize;
	}

	public final void reset() {
		flushCounts(new Date());
	}


	/**
	 * Formats date as yyyymmdd
	 */
	private static String formatDate(Date d) {
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH)+1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		String monthText = Integer.toString(month);
		String dayText = Integer.toString(day);
		// Month and day are zero-padded, so month 3, day 7 gives "0307" after the year.
		if (day < 10) {
			dayText = "0"+dayText;
		}
		if (month < 10) {
			monthText = "0"+monthText;
		}
		return year+""+monthText+""+dayText;
	}

	public final String toString() {
		return "skeventcount";
	}
}
