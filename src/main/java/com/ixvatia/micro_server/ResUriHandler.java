/*
 * Contract for URI-matched handlers that process a Request and release resources.
 */
package com.ixvatia.micro_server;

public interface ResUriHandler {
    public boolean matches(String uri);

    public void handler(Request request);

    public void destroy();
}
