/*
 * The caller tells results apart by requestType and must cast responseObject itself.
 */
package com.quatator.app.Api;

/**
 * Callback of the request helpers: a response body with its request code, or a message with 111.
 */
public interface ResponseListener {
    void onResponseReceived(Object responseObject, int requestType);
}
