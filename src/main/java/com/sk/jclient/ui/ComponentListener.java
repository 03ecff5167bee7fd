package com.sk.jclient.ui;

import com.sk.jclient.ui.components.Component;

/**
 * Receives events fired by components
 */
public interface ComponentListener {
    /**
     * Handler for component events
     * @param c Component sending the event
     * @param type Code for the event
     * @param param Optional parameter associated with event
     */
	public void handleEvent(Component c, byte type, Object param);
}
