/*
 * Receives inbound SMS text and hands it to the client as scripts. A startup thread retries
 * opening the message connection every half second, then starts a Processor thread and registers
 * as the listener. Each listener notification adds one to the processor's pending count; the
 * processor waits when that count is zero, then calls receive once per count. stop ends that loop
 * and closes the connection.
 */
package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.ui.ScriptCommand;
import com.sk.jclient.util.Localization;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for inbound SMS messages on the port configured in Main and hands their text to the client.
 */
public final class SmsService implements MessageListener {
	protected Navigator client = null;
	protected MessageConnection connection = null;
	protected Processor  processor = null;

	public SmsService(Navigator client) {
		this.client = client;
		new Thread() {
			public void run() {
				try {
					// keep retrying until the SMS port can be opened
					while (connection == null) {
						try {
							connection = (MessageConnection) Connector.open("sms://:"+Main.midlet.port);
						} catch (java.io.IOException ioe) {
							try { Thread.sleep(500L); System.out.println("MessageHandlerService: couldnt start, trying again"); } catch (InterruptedException ie) { }
						}
					}
					System.out.println("MessageHandlerService: started");
					processor = new Processor(SmsService.this);
					(new Thread(processor)).start();
					// Registered only after processor is assigned, so listener callbacks find it
					// set.
					connection.setMessageListener(SmsService.this);
				} catch (IOException ioe) { }
			}
		}.start();
	}

	/**
	 * Stops the processor and closes the connection.
	 */
	public final void stop() {
		try {
			if (processor != null)
				processor.stop();
			connection.close();
		} catch (Exception e) { }
	}

	/**
	 * An SMS message has come in, so signal the processor to receive it.
	 */
	public final void notifyIncomingMessage(MessageConnection con) {
		// Notifications from any other connection are ignored.
		if (con == connection) 
			processor.signal();
	}

	private final class Processor implements Runnable {
		private final SmsService owner;
		private int pending;
		private boolean running;

		Processor(SmsService owner) {
			this.owner = owner;
			running = true;
		}
		
		public final void run() {
			while (running) {
				synchronized (this) {
					// Counting signals rather than waiting on a flag keeps a notification that
					// arrives during a receive from being lost; each pass consumes one.
					if (pending == 0) {
						try {
							wait();
						} catch (InterruptedException ie) { }
						// stop wakes the wait, and the loop exits without receiving.
						if (!running) {
							return;
						}
					}
					pending--;
				}
				try {
					// receive runs outside the lock, so signal and stop are not blocked while it
					// waits; non-text messages are dropped.
					Message m = owner.connection.receive();
					if (m instanceof TextMessage) {
						ScriptCommand[] cmds = new ScriptCommand[1];
						cmds[0] = new ScriptCommand(Localization.getString("incoming_SMS"), Command.ITEM, 1, ((TextMessage) m).getPayloadText(), null, null);
						owner.client.executeScripts(cmds);
					}

				} catch (Exception e) { }
			}
		}
		
		public final synchronized void signal() {
			pending++;	
			notifyAll();
		}
		
		public final synchronized void stop() {
			running = false;
			notifyAll();
		}
	}
}
