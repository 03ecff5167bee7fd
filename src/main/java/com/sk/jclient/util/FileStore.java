package com.sk.jclient.util;

import com.sk.jclient.ImageLoader;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.io.BaseStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The resource store: named files kept in the file system under
 * Main.midlet.rootPath, in the record store where the file API is
 * missing, with the jar's own resources as read-only fallback.
 */
public final class FileStore {
	public static boolean fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;

	private static Image missing;

	/**
	 * Reads a named file: a file: URL, a stored file or a jar resource.
	 * @return the content or null
	 */
	public static byte[] readFile(String path) {
		try {
			if ("file".equals(getProtocol(path))) {
				return readAll(((FileConnection) Connector.open(path, Connector.READ)));
			}
		} catch (Exception e) {
			return null;
		}
		String key = toKey(toPath(path));
		byte[] data = readStored(key);
		if (data == null) {
			try {
				data = readAll(FileStore.class.getResourceAsStream("/" + key));
			} catch (Exception e) {
			}
		}
		return data;
	}

	private static byte[] readAll(FileConnection fc) throws IOException {
		try {
			return readAll(fc.openInputStream());
		} finally {
			fc.close();
		}
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * @return the last part of a path or URL, without a query
	 */
	public static String getFileName(String url) {
		int query = url.indexOf('?');
		if (query != -1) {
			url = url.substring(0, query);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * @return the protocol of a URL ("http", "file", ...) or "" for a plain path
	 */
	public static String getProtocol(String url) {
		int colon = url.indexOf(':');
		return colon > 1 ? url.substring(0, colon).toLowerCase() : "";
	}

	/**
	 * Decodes %xx escapes and turns back slashes into slashes.
	 */
	public static String normalizePath(String url) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '%' && i + 2 < url.length()) {
				try {
					sb.append((char) Integer.parseInt(url.substring(i + 1, i + 3), 16));
					i += 2;
				} catch (NumberFormatException e) {
					// not an escape: the percent sign itself
					sb.append(c);
				}
			} else {
				sb.append(c == '\\' ? '/' : c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the path of a URL, without its protocol and host part's slashes
	 */
	public static String toPath(String url) {
		String path = normalizePath(url);
		int protocolEnd = path.indexOf("://");
		return protocolEnd == -1 ? path : path.substring(protocolEnd + 3);
	}

	/**
	 * @return the name a path is stored under
	 */
	public static String toKey(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * @return the bytes free under the root, or -1 where that can't be told
	 */
	public static long getFreeSpace(String rootPath) {
		try {
			FileConnection fc = (FileConnection) Connector.open(rootPath, Connector.READ);
			try {
				return fc.availableSize();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The placeholder that stands for an image that is not stored yet.
	 */
	public static synchronized Image missingImage() {
		if (missing == null) {
			missing = Image.createImage(1, 1);
		}
		return missing;
	}

	public static boolean isMissing(Image image) {
		return image != null && image == missing;
	}

	// ----- stored files: under the root path, or in the record store

	private static FileConnection open(String key, boolean write) throws IOException {
		if (write) {
			// make the folders on the way, from the root on
			int slash = -1;
			do {
				FileConnection dir = ImageLoader.openFileConnection(key.substring(0, slash + 1), Main.midlet.rootPath, true);
				if (!dir.exists()) {
					dir.mkdir();
				}
				dir.close();
			} while ((slash = key.indexOf('/', slash + 1)) != -1);
		}
		return ImageLoader.openFileConnection(key, Main.midlet.rootPath, write);
	}

	public static byte[] readStored(String key) {
		if (!fileApiAvailable) {
			return BaseStore.readRecord(key);
		}
		try {
			FileConnection fc = open(key, false);
			if (!fc.exists() || fc.isDirectory()) {
				fc.close();
				return null;
			}
			return readAll(fc);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean existsStored(String key) {
		if (!fileApiAvailable) {
			return BaseStore.readRecord(key) != null;
		}
		try {
			FileConnection fc = open(key, false);
			boolean exists = fc.exists();
			fc.close();
			return exists;
		} catch (Exception e) {
			return false;
		}
	}

	public static void writeStored(String key, byte[] data, boolean append) {
		if (!fileApiAvailable) {
			byte[] old = append ? BaseStore.readRecord(key) : null;
			if (old != null) {
				byte[] joined = new byte[old.length + data.length];
				System.arraycopy(old, 0, joined, 0, old.length);
				System.arraycopy(data, 0, joined, old.length, data.length);
				data = joined;
			}
			BaseStore.writeRecord(key, data);
			return;
		}
		try {
			FileConnection fc = open(key, true);
			try {
				if (!fc.exists()) {
					fc.create();
				} else if (!append) {
					fc.truncate(0);
				}
				OutputStream out = fc.openOutputStream(fc.fileSize());
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteStored(String key) {
		if (!fileApiAvailable) {
			BaseStore.deleteRecord(key);
			return;
		}
		try {
			FileConnection fc = open(key, true);
			if (fc.exists()) {
				fc.delete();
			}
			fc.close();
		} catch (Exception e) {
		}
	}

	// ----- the resource store (Navigator.resourceStore)

	public final byte[] load(String name) {
		return readFile(name);
	}

	public final byte[] readResource(String name) {
		return readFile(name);
	}

	/**
	 * @return the names in a stored folder; folder names end in "/"
	 */
	public final Vector listResources(String folder) {
		Vector names = new Vector();
		String prefix = toKey(folder);
		try {
			if (fileApiAvailable) {
				FileConnection fc = open(prefix, false);
				if (fc.exists()) {
					for (Enumeration e = fc.list(); e.hasMoreElements();) {
						names.addElement(e.nextElement());
					}
				}
				fc.close();
			} else {
				String[] stores = RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++) {
					if (stores[i].startsWith(prefix)) {
						String name = stores[i].substring(prefix.length());
						int slash = name.indexOf('/');
						name = slash == -1 ? name : name.substring(0, slash + 1);
						if (!names.contains(name)) {
							names.addElement(name);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return names;
	}

	public final void store(String key, byte[] data) {
		writeStored(key, data, false);
	}

	/**
	 * Makes sure a resource is stored, pulling it from the content server
	 * when it is not; the listener hears when it arrives.
	 */
	public final void cache(String url, Lifecycle listener) {
		if (!existsStored(toKey(toPath(url)))) {
			ImageLoader.waitFor(url, listener);
			Navigator.currentPage.dispatch(new Request("contentserver", "httppulldownload", new Object[] { url }));
		}
	}
}
