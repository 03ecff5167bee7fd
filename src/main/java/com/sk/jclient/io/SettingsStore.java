package com.sk.jclient.io;

import java.util.Hashtable;

/**
 * Simple key/value store of string settings.
 */
public final class SettingsStore extends BaseStore {
	protected Hashtable values;
	public boolean fullScreen;
	public boolean emulateCommands;
	
	private SettingsStore() {
		super();
		values = new Hashtable();
	}

	/**
	 * Creates a new, empty store.
	 */
	public static SettingsStore create() {
		return new SettingsStore();
	}
	
	/**
	 * Hashtable throws on a null key or value, so both must be non-null.
	 */
	public final void put(String key, String value) {
		values.put(key, value);
	}
	
	public final String get(String key) {
		return (String) values.get(key);
	}
}
