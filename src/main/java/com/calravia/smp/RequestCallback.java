package com.calravia.smp;

/**
 * Outcome of an HttpServerAPI request: the response body, or a network error.
 */
public interface RequestCallback {
    void serverServiceHandler(String json);

    void networkErrorHandler();
}
