package com.sk.jclient.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP requests to the SK servers, and whether a sync is under way.
 */
public final class NetworkUtil {
	static boolean updating;

	public static boolean isUpdating() {
		return updating;
	}

	public static void setUpdating(boolean flag) {
		updating = flag;
	}

	/**
	 * Fetches a URL, posting the body when there is one.
	 * @return the answer's content
	 * @throws IOException when the server can't be reached or does not answer 200
	 */
	public static byte[] request(String url, byte[] body) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			if (body != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Length", Integer.toString(body.length));
				OutputStream out = connection.openOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(url + ": " + connection.getResponseCode());
			}
			return FileStore.readAll(connection.openInputStream());
		} finally {
			connection.close();
		}
	}
}
