package com.sk.jclient;

import com.sk.jclient.ui.components.MenuCanvas;

/**
 * A call from a script to a service, the navigator or a component:
 * name.command(args). The handler leaves its answer in result.
 */
public final class Request {
	public String name;
	public String command;
	public Object[] args;
	public Object result;
	// handed on after this one
	public Request followUp;
	// the canvas a video plays on
	public MenuCanvas canvas;

	public Request(String name, String command, Object[] args) {
		this.name = name;
		this.command = command;
		this.args = args;
	}
}
