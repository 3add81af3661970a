package com.registry.ws.client;

/**
 * Stand-in for the company registry web service client (a generated SOAP client that can't be had): the
 * listener that hears how a request went.
 */
public interface ServiceEvents {
    void onRequestStarted();

    void onRequestFinished(String methodName, Object data);

    void onRequestEnded();

    void onRequestFailed(Exception exception);
}
