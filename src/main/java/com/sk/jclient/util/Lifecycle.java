package com.sk.jclient.util;

/**
 * Receives the events of a resource that a component asked for.
 */
public interface Lifecycle {
	/**
	 * @param event 3 (or 5) the resource arrived, 4 it has to be pulled by the content server
	 * @param url the resource's name
	 * @param param the resource (an Image) where it arrived
	 */
	public void onEvent(byte event, String url, Object param);
}
