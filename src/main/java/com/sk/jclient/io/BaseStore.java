package com.sk.jclient.io;

import javax.microedition.rms.RecordStore;

/**
 * Base of the stores: named records kept in the record store, one
 * record store a name, for what has to outlive the application.
 */
public class BaseStore {

	protected BaseStore() {
	}

	private static String storeName(String name) {
		// record store names are limited to 32 characters
		return name.length() <= 32 ? name : name.substring(0, 23) + Integer.toHexString(name.hashCode());
	}

	/**
	 * @return the record saved under the name, or null
	 */
	public static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(name), false);
			try {
				return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Saves the data under the name, replacing what was there.
	 */
	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName(name), true);
			try {
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(storeName(name));
		} catch (Exception e) {
		}
	}
}
