/*
 * Handles only sendsms, handing the request to a new SmsSender when it has at least two arguments;
 * other commands and shorter requests are ignored.
 */
package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.io.SmsSender;

/**
 * Service for sending SMS messages.
 */
public final class MessagingService implements ServiceHandler {

	public final void reset() {
	}

	public final void handle(Request request, Navigator context) {

		if ("sendsms".equals(request.command)) {

			if (request.args.length > 1) {
				new SmsSender(context, request, this).send();
			}

		}
	}

	public final String toString() {
		return "skmessaging";
	}
}
