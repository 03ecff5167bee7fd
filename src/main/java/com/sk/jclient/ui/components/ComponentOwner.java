package com.sk.jclient.ui.components;

/**
 * An object that belongs to a component.
 */
public interface ComponentOwner {
    /**
     * Get the respective component.
     * 
     * @return the component belonging to this object
     */
    public Component getComponent();

    /**
     * Returns the title of this object.
     * 
     * @return the title
     */
    public String getTitle();
}
