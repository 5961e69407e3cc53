package com.cyrara.tienlen.rules.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("greet")
public interface GreetingService extends RemoteService {
    /**
     * The "greet" path is resolved against the module base URL, so the servlet mapping must use
     * it.
     */
    String greetServer(String name) throws IllegalArgumentException;
}
