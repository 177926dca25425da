package com.evraren.internal.request;

/**
 * Gets a request's outcome on the worker thread that ran it.
 */
public interface ResponseListener {
    void onResponse(String elapsedTime, String method, int statusCode, String body);
}
