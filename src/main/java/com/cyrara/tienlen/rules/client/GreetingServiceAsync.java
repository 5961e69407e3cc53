/*
 * Async form of greetServer: the server's reply string reaches the callback instead of being
 * returned.
 */
package com.cyrara.tienlen.rules.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>GreetingService</code>.
 */
public interface GreetingServiceAsync {
    void greetServer(String input, AsyncCallback<String> callback)
            throws IllegalArgumentException;
}
