package com.sk.jclient.io;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.util.FileStore;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * The connector.* built-in of scripts: connector.read(url) returns the
 * content of any URL the platform can open (http, file, ...).
 */
public final class ConnectorHub {

	public static void handle(Request request, Navigator client) {
		if ("read".equals(request.command)) {
			try {
				request.result = new String(FileStore.readAll(Connector.openInputStream((String) request.args[0])), "UTF-8");
			} catch (IOException e) {
				System.out.println("connector.read " + request.args[0] + ": " + e);
				request.result = "";
			}
		} else {
			throw new RuntimeException("Unrecognized connector method: " + request.command);
		}
	}
}
