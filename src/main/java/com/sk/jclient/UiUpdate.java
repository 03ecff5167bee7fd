package com.sk.jclient;

/**
 * A UI update sent by a component to its listener.
 */
public final class UiUpdate {
	public String source;
	public String text;
	public int code;

	public UiUpdate(String source, String text, int code) {
		this.source = source;
		this.text = text;
		this.code = code;
	}
}
