package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.util.Localization;
import com.sk.jclient.util.ProductInfo;

import java.util.Vector;

/**
 * Service for interacting with and managing channels on the device.
 */
public final class ChannelManagerService implements ServiceHandler {
	
	/**
	 * Handle a service request.
	 * @param req The service request
	 * @param nav A Navigator instance
	 */
	public final void handle(Request req, Navigator nav) {
		// Handle subscription
		if (req.command.equals("setsubscription")) {
			// The first two arguments are required and index access fails if they are missing. The
			// third, the event callback, is optional.
			final String item;
			final String channelId = (String) req.args[0];
			final String subscribeFlag = (String) req.args[1];
			String eventCallback = null;
			// Without a third argument the callback stays null, and sendRequest stores that null
			// on the navigator.
			if (req.args.length > 2)
				eventCallback = (String) req.args[2];
			// Defined the request string
			if (Component.parseBoolean(subscribeFlag))
				item = buildRequestUrl(channelId, "subscribeToChannel");
			else
				item = buildRequestUrl(channelId, "unsubscribeFromChannel");
			// Display progress screen
			nav.setError(true, Localization.getString("please_wait"));
			// Send the request
			sendRequest(item, nav, eventCallback);

		} else if (req.command.equals("getchannelattributes")) {
			req.result = getChannelAttributes((String) req.args[0]);

		} else if (req.command.equals("listchannels")) {
			req.result = listChannels((String) req.args[0]);

		} else if (req.command.equals("setsyncenabled")) {
			final String item;
			final String channelId = (String) req.args[0];
			final String syncEnabledFlag = (String) req.args[1];
			String eventCallback = null;
			if (req.args.length > 2)
				eventCallback = (String) req.args[2];
			// Create the request string
			if (Component.parseBoolean(syncEnabledFlag))
				item = buildRequestUrl(channelId, "setClientChannelSyncEnabled");
			else
				item = buildRequestUrl(channelId, "setClientChannelSyncDisabled");
			// Display progress screen
			nav.setError(true, Localization.getString("please_wait"));
			// Send the request
			sendRequest(item, nav, eventCallback);

		} else if (req.command.equals("settimetolive")) {
			final String channelId = (String) req.args[0];
			final String timeToLiveSeconds = (String) req.args[1];
			String eventCallback = null;
			if (req.args.length > 2)
				eventCallback = (String) req.args[2];
			// Create the request string
			String item = buildRequestUrl(channelId, "setClientChannelTtl&timeToLive=" + timeToLiveSeconds);
			// Display progress screen
			nav.setError(true, Localization.getString("please_wait"));
			// Send the request
			sendRequest(item, nav, eventCallback);
			
		} else if (req.command.equals("getchannelroot")) {
			req.result = getChannelRoot();

		} else if (req.command.equals("getchannelid")) {
			req.result = getChannelId((String) req.args[0]);
		}
	}

	/**
	 * Send a sync request
	 */
	private static void sendRequest(String item, Navigator nav,
			String eventCallback) {
		// The callback is set before run() so it is already in place when the queued item is
		// synced.
		nav.syncManager.addItem(item, 1);
		nav.eventCallback = eventCallback;
		nav.syncManager.run();
	}

	/**
	 * Builds a sync request for the channel with the specified activity
	 * 
	 * @param channelId A channel ID
	 * @param activity
	 */
	private static String buildRequestUrl(String channelId, String activity) {
		// The values are concatenated as given, e.g. ("7", "subscribeToChannel") gives
		// "application=channelManager&channelId=7&activity=subscribeToChannel".
		return "application=channelManager&channelId=" + channelId 
			+ "&activity=" + activity;
	}

	/**
	 * Nothing to reset.
	 */
	public final void reset() {
	}

	/**
	 * Gets an attributes array for the request channel.
	 * 
	 * @param channelPath
	 * @return attributes array for the channel
	 * @see ProductInfo
	 */
	private static String[] getChannelAttributes(String channelPath) {
		// The slot order is fixed for callers. Any read or parse failure returns the array as
		// filled so far, with the remaining slots null.
		String[] attrs = new String[12];
		try {
			String content = null;
			content = new String(Navigator.resourceStore.readResource(channelPath + "/channel.desc"));
			ProductInfo pi = new ProductInfo(content);
			attrs[0] = pi.canBeSubscribedTo ? "true" : "false";
			attrs[1] = pi.autoDelivery ? "true" : "false";
			attrs[2] = pi.subscribed ? "true" : "false";
			attrs[3] = pi.syncEnabled != null ? pi.syncEnabled : null;
			attrs[4] = pi.subscriptionAutoRenew;
			attrs[5] = pi.subscriptionPeriod;
			attrs[6] = pi.timeToLive != null ? pi.timeToLive : null;
			attrs[7] = pi.subscriptionCost;
			attrs[8] = pi.productId;
			attrs[9] = pi.description;
			attrs[10] = pi.name;
			attrs[11] = pi.billingInfo;
		} catch (Exception e) {
		}
		return attrs;
	}

	/**
	 * Gets an attributes array for the channels contained in a channel bundle.
	 * 
	 * @param channelPath
	 * @return product attributes
	 * @see ProductInfo
	 */
	private static String[] listChannels(String channelPath) {
		String content = null;
		try {
			content = new String(Navigator.resourceStore.readResource(channelPath + "/channel.desc"));
			return new ProductInfo(content).children;
		} catch (Exception e) {
		}
		// An unreadable or unparsable channel.desc yields an empty array rather than null.
		return new String[0];
	}

	/**
	 * Gets the channel path from the resource store.
	 * @return the channel's path, /CH/<channel>
	 */
	private static String getChannelRoot() {
		Vector channelNames;
		channelNames = Navigator.resourceStore.listResources("CH/");
		// A root is returned only when exactly one non-empty entry is listed. Zero or several
		// entries give "".
		if (channelNames.size() == 1 &&
			channelNames.elementAt(0).toString().length() > 0) 
		{
			String channelName = channelNames.elementAt(0).toString();
			// This drops the final character of the entry, so "news/" becomes "/CH/news".
			channelName = channelName.substring(0, channelName.length() - 1);
			return ("/CH/" + channelName);
		}
		return "";
	}

	/**
	 * Gets the channel product ID from the desc file in the specified directory.
	 * 
	 * @param channelPath
	 * @return the channel product ID
	 */
	private static String getChannelId(String channelPath) {
		String content = null;
		try {
			content = new String(Navigator.resourceStore.readResource(channelPath + "/channel.desc"));
			return new ProductInfo(content).productId;
		} catch (Exception e) {
		}
		// On any failure to read or parse the description, this returns "".
		return "";
	}

	public final String toString() {
		return "skchannelmgr";
	}
}
