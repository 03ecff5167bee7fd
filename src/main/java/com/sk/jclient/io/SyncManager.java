package com.sk.jclient.io;

import com.sk.jclient.ImageLoader;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.services.EventCache;
import com.sk.jclient.services.EventCountService;
import com.sk.jclient.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Talks to the SK sync server: queued items are posted with the event
 * logs, and the server's content list is downloaded into the store, then
 * copied into place.
 */
public final class SyncManager implements Runnable {
	/**
	 * Downloads are staged under this prefix until copyFiles moves them.
	 */
	private static final String STAGING = "sync/";

	public boolean stopRequested;
	private final Navigator client;
	private Vector items = new Vector();

	public SyncManager(Navigator client) {
		this.client = client;
	}

	/**
	 * Queues an item for the next send.
	 */
	public final synchronized void addItem(String item, int type) {
		// Items are queued as "type:item", one per line of the body.
		items.addElement(type + ":" + item);
	}

	/**
	 * Sends in the background.
	 */
	public final void send() {
		new Thread(this).start();
	}

	/**
	 * Posts the queued items and the event logs to the sync server, then
	 * runs the page's event callback.
	 */
	public final void run() {
		Vector sent;
		synchronized (this) {
			// The queue is swapped under the lock, so items added during the send wait for the
			// next one.
			sent = items;
			items = new Vector();
		}
		EventCountService counts = (EventCountService) client.findService("skeventcount");
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < sent.size(); i++) {
				body.write((sent.elementAt(i) + "\n").getBytes());
			}
			byte[] events = EventCache.getLog();
			byte[] counted = counts.getLog();
			if (events != null) {
				body.write(events);
			}
			if (counted != null) {
				body.write(counted);
			}
			// The flag is set inside try, so finally always clears it.
			NetworkUtil.setUpdating(true);
			NetworkUtil.request(Main.settings.get("syncUrl"), body.toByteArray());
			// The logs are cleared only when the request returned without an IOException.
			EventCache.clearLog();
			EventCountService.clearLog();
		} catch (IOException e) {
			System.out.println("Send failed: " + e);
			// keep what was not sent for the next time
			for (int i = 0; i < sent.size(); i++) {
				// Unsent items are appended after anything queued meanwhile.
				items.addElement(sent.elementAt(i));
			}
		} finally {
			NetworkUtil.setUpdating(false);
		}
		// The message is cleared and the callback runs after a failed send too.
		client.setError(false, null);
		client.runEventCallback();
	}

	/**
	 * Downloads the server's content list into the store in the background
	 * and marks it ready (sync_files); args: the optional script to run then.
	 */
	public final void sync(final Request request) {
		stopRequested = false;
		if (request.args.length > 0) {
			// The script replaces the page's event callback.
			client.eventCallback = (String) request.args[0];
		}
		new Thread() {
			public void run() {
				NetworkUtil.setUpdating(true);
				try {
					String url = Main.settings.get("syncUrl");
					String list = new String(NetworkUtil.request(url, null));
					int start = 0;
					// A last line without '\n' is not fetched. A stop takes effect between files.
					for (int end; (end = list.indexOf('\n', start)) != -1 && !stopRequested; start = end + 1) {
						String path = list.substring(start, end).trim();
						if (path.length() > 0) {
							Navigator.resourceStore.store(STAGING + path, NetworkUtil.request(url + path, null));
						}
					}
					if (!stopRequested) {
						// The list is written only when every file was fetched, so copyFiles finds
						// nothing after a stopped or failed sync.
						ImageLoader.overwrite("sync_files", list.getBytes());
					}
				} catch (IOException e) {
					System.out.println("Sync failed: " + e);
				} finally {
					NetworkUtil.setUpdating(false);
				}
				// The callback runs after a failure as well.
				client.runEventCallback();
			}
		}.start();
	}

	/**
	 * Moves the downloaded content into place.
	 */
	public final void copyFiles(Request request) {
		byte[] list = ImageLoader.read("sync_files");
		// Nothing has been staged.
		if (list == null) {
			return;
		}
		String files = new String(list);
		int start = 0;
		// As in sync, a last line without '\n' is skipped.
		for (int end; (end = files.indexOf('\n', start)) != -1; start = end + 1) {
			String path = files.substring(start, end).trim();
			byte[] data = ImageLoader.read(STAGING + path);
			// A listed file that is not staged is skipped.
			if (data != null) {
				Navigator.resourceStore.store(path, data);
				ImageLoader.delete(STAGING + path);
			}
		}
		// The list is removed last, so calling this a second time does nothing.
		ImageLoader.delete("sync_files");
	}
}
