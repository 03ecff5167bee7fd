package com.sk.jclient.ui.components;

import com.sk.jclient.Request;

/**
 * An element of a page as scripts see it: the object behind
 * <code>ui.&lt;name&gt;</code>.
 */
public interface Element {
    /**
     * Returns the child element with the given name, or null.
     */
    public Element findChild(String name);

    /**
     * Sets an attribute (markup attribute or script assignment).
     */
    public void setAttribute(String name, String value);

    /**
     * Returns the value of an attribute, or null.
     */
    public String getAttribute(String name);

    /**
     * Runs a function called on this element; the answer goes to
     * <code>request.result</code>.
     */
    public void invoke(Request request);

    /**
     * Returns the script name of the focused item.
     */
    public String getFocusedItemName();
}
