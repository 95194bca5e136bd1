package com.belnovik.gaturro.iap.utils;

/**
 * Thrown by IabHelper's synchronous calls; carries the failed IabResult.
 */
public class IabException extends Exception {

    IabResult _result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result) {
        super(result.getMessage());
        _result = result;
    }

    public IabResult getResult() {
        return _result;
    }
}
