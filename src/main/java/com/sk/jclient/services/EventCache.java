package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

/**
 * Handles recording events.
 *
 * This encapsulates a cache of timestamped events that is written back as a comma separated dataset:
 * time, controlID, count, value
 * The controlID must be numerical.
 */
public final class EventCache implements ServiceHandler {
	/**
	 * The state is static and shared by all instances; init must run before handle, or buffer is
	 * null.
	 */
	private static int writeCacheSize;
	private static int pendingCount;
	private static StringBuffer buffer;

	/**
	 * Resets the cache state.
	 */
	public static void init() {
		// By default the cache is flushed after every five events.
		EventCache.writeCacheSize = 5;
		EventCache.pendingCount = 0;
		EventCache.buffer = new StringBuffer();
	}

	/**
	 * A request has come in to do something with the cache.
	 */
	public final void handle(Request req, Navigator cl) {
		if (req.command.equals("write")) {
			if (req.args.length >= 2) {
				int count = 1;
				if (req.args.length > 2) {
					try {
						// A non-numeric count keeps the default of 1.
						count = Integer.parseInt(req.args[2].toString());
					} catch (NumberFormatException nfe) { }
				}
				req.result = Long.toString(writeEvent(req.args[0].toString(), req.args[1].toString(), count));
			}
		} else if (req.command.equals("flush")) {
			flush();
		} else if (req.command.equals("setwritecachesize")) {
			if (req.args.length == 1) {
				try {
					setWriteCacheSize(Integer.parseInt(req.args[0].toString()));
				} catch (NumberFormatException nfe) { }
			}
		}
	}

	public static byte[] getLog() {
		if (Navigator.ImageLoader.exists("events_log")) {
			return Navigator.ImageLoader.read("events_log");
		}
		return null;
	}

	public static void clearLog() {
		if (Navigator.ImageLoader.exists("events_log")) {
			Navigator.ImageLoader.delete("events_log");
		}
	}


	/**
	 * Records an event and flushes once the write cache is full.
	 * @return the event's timestamp, or -1 if the controlID is not an integer
	 */
	private long writeEvent(String controlID, String value, int count) {
		long timestamp = EventCache.appendEvent(EventCache.buffer, controlID, value, count);
		EventCache.pendingCount++;
		// A cache size of zero or less flushes on every write.
		if (EventCache.pendingCount >= EventCache.writeCacheSize) {
			flush();
		}
		return timestamp;
	}

	/**
	 * Appends a new event to a buffer.
	 */
	private static long appendEvent(StringBuffer buf, String controlID, String value, int count) {
		long now = System.currentTimeMillis();
		try {
			// The ID is parsed first, so nothing is appended for a bad ID.
			Integer.parseInt(controlID);
			buf.append(now);
			buf.append(',');
			// The ID is written as its parsed integer, so "007" is logged as 7.
			buf.append(Integer.parseInt(controlID));
			buf.append(',');
			buf.append(count);
			buf.append(',');
			buf.append(value);
			buf.append('\n');
		} catch (Exception e) {
			System.out.println("Error: event ID needs to be a valid integer");
			return -1;
		}
		return now;
	}


	private static void flush() {
		if (EventCache.buffer.length() > 0) {
			// An empty buffer writes nothing, but the pending count is still reset.
			Navigator.ImageLoader.write("events_log", EventCache.buffer.toString().getBytes());
		}
		EventCache.buffer.setLength(0);
		EventCache.pendingCount = 0;
	}

	private static void setWriteCacheSize(int cacheSize) {
		EventCache.writeCacheSize = cacheSize;
	}

	public final void reset() {
		flush();
	}

	public final String toString() {
		return "skeventcache";
	}
}
