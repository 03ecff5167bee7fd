/*
 * Sends an SMS for a script request on a thread of its own, then runs, through the client's script
 * engine, the script chosen by how the send went.
 */
package com.sk.jclient.io;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.services.ServiceHandler;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text of a sendsms request, args: number, text, then the
 * optional scripts to run when it was sent and when it failed.
 */
public final class SmsSender implements Runnable {
	private final Navigator client;
	private final Request request;

	public SmsSender(Navigator client, Request request, ServiceHandler service) {
		this.client = client;
		this.request = request;
	}

	public final void send() {
		new Thread(this).start();
	}

	public final void run() {
		Object[] args = request.args;
		// Starts at the failure script; only a send that returns moves it to 2, so an exception
		// from open, newMessage or send leaves 3.
		int scriptIndex = 3;
		try {
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + args[0]);
			try {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(args[1].toString());
				connection.send(message);
				scriptIndex = 2;
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			System.out.println("SMS to " + args[0] + " failed: " + e);
		}
		// A request with three args has only the success script: after a failure, index 3 is not
		// below length 3, so nothing runs.
		if (args.length > scriptIndex) {
			client.scriptEngine.execute(args[scriptIndex].toString());
		}
	}
}
