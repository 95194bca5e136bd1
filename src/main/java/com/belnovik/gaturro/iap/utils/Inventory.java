package com.belnovik.gaturro.iap.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by SKU.
 */
public class Inventory {

    Map<String, Purchase> _purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        _purchases.put(purchase.getSku(), purchase);
    }
}
