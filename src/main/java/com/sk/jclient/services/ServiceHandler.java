/*
 * Contract for services: handle processes one Request using the Navigator, and every
 * implementation also provides reset.
 */
package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

public interface ServiceHandler {
    public void handle(Request request, Navigator context);
    public void reset();
}
