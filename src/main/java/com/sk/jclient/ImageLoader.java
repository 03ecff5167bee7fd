package com.sk.jclient;

import com.sk.jclient.util.FileStore;
import com.sk.jclient.util.Lifecycle;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads images for the components and keeps the client's named files.
 * An image that is not stored yet comes back as the "missing" placeholder;
 * the asking component is told to have it pulled and hears when it arrives.
 */
public final class ImageLoader {
	private static final Hashtable images = new Hashtable();
	// url -> Vector of the Lifecycle listeners waiting for it
	private static final Hashtable waiting = new Hashtable();

	public static Image load(String url, Lifecycle listener) {
		Image image = (Image) images.get(url);
		if (image == null) {
			byte[] data = FileStore.readFile(url);
			if (data != null && (image = createImage(url, data)) != null) {
				return image;
			}
			if (listener != null && waitFor(url, listener)) {
				// the first one to wait has it pulled, once it is attached to the page
				final Lifecycle puller = listener;
				final String name = url;
				Main.timer.schedule(new TimerTask() {
					public void run() {
						puller.onEvent((byte) 4, name, null);
					}
				}, 100);
			}
			image = FileStore.missingImage();
		}
		return image;
	}

	public static Image getImage(String url, Lifecycle listener) {
		return load(url, listener);
	}

	private static Image createImage(String url, byte[] data) {
		try {
			Image image = Image.createImage(data, 0, data.length);
			images.put(url, image);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return true when the listener is the first to wait for the url
	 */
	public static synchronized boolean waitFor(String url, Lifecycle listener) {
		Vector listeners = (Vector) waiting.get(url);
		boolean first = listeners == null;
		if (first) {
			waiting.put(url, listeners = new Vector());
		}
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
		return first;
	}

	/**
	 * A resource arrived: every listener waiting for it gets it (event 3);
	 * when it could not be had (null) they keep the placeholder and the
	 * next load asks for it again.
	 */
	public static void arrived(String url, byte[] data) {
		images.remove(url);
		Image image = data == null ? null : createImage(url, data);
		Vector listeners;
		synchronized (ImageLoader.class) {
			listeners = (Vector) waiting.remove(url);
		}
		for (int i = 0; image != null && listeners != null && i < listeners.size(); i++) {
			((Lifecycle) listeners.elementAt(i)).onEvent((byte) 3, url, image);
		}
	}

	// ----- named files

	public static boolean exists(String name) {
		return FileStore.existsStored(name);
	}

	public static byte[] read(String name) {
		return FileStore.readStored(name);
	}

	public static byte[] readBytes(String path) {
		return FileStore.readFile(path);
	}

	/**
	 * Appends the data to the named file.
	 */
	public static void write(String name, byte[] data) {
		FileStore.writeStored(name, data, true);
	}

	public static void overwrite(String name, byte[] data) {
		FileStore.writeStored(name, data, false);
	}

	public static void delete(String name) {
		FileStore.deleteStored(name);
	}

	public static FileConnection openFileConnection(String url, String root, boolean write) throws IOException {
		return (FileConnection) Connector.open(root + "/" + FileStore.toKey(FileStore.toPath(url)),
				write ? Connector.READ_WRITE : Connector.READ);
	}
}
