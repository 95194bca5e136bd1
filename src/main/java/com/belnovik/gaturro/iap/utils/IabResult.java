package com.belnovik.gaturro.iap.utils;

/**
 * The outcome of a billing operation: the store's response code (or one of IabHelper's own
 * negative codes) and a message.
 */
public class IabResult {

    int _response;
    String _message;

    public IabResult(int response, String message) {
        _response = response;
        _message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + _message;
    }
}
