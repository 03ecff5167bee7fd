package com.sk.jclient;

/**
 * One part of a wildcard pattern matched by the ScriptEngine.
 */
final class JClosure {
	private int type;
	private String text;

	JClosure(ScriptEngine engine) {
	}

	final void setType(int type) {
		this.type = type;
	}

	final int getType() {
		return type;
	}

	final void setText(String text) {
		this.text = text;
	}

	final String getText() {
		return text;
	}
}
