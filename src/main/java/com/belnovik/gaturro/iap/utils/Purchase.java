/*
 * Holds one purchase as reported by the store. The constructor parses the JSON once, caches its
 * order id, product id and token, and throws JSONException when the text is not a JSON object.
 * optString returns an empty string for an absent key, so those three getters give an empty string
 * rather than null when a field is missing.
 */
package com.belnovik.gaturro.iap.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature over that JSON.
 */
public class Purchase {

    String _itemType;
    String _originalJson;
    String _signature;
    String _orderId;
    String _sku;
    String _token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        _itemType = itemType;
        _originalJson = originalJson;
        _signature = signature;

        JSONObject json = new JSONObject(originalJson);
        _orderId = json.optString("orderId");
        _sku = json.optString("productId");
        _token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return _itemType;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }

    public String getOrderId() {
        return _orderId;
    }

    public String getSku() {
        return _sku;
    }

    public String getToken() {
        return _token;
    }
}
