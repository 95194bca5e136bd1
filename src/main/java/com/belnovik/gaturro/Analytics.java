package com.belnovik.gaturro;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Thin wrapper over a Google Analytics Tracker. A null tracker makes every hit method a no-op, but
 * the two native purchase callbacks still run.
 */
public class Analytics
{
  Tracker _tracker = null;

  Analytics(Tracker tracker)
  {
    _tracker = tracker;
  }

  public void trackScreen(String screenName)
  {
    // screenName must be non-null, since isEmpty is called on it. An empty name sends nothing.
    if (_tracker == null || screenName.isEmpty()) return;

    // Screen names need to be set explicitly in order to later use the Screens reports.
    _tracker.setScreenName(screenName);

    // Send a screen view.
    HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
    _tracker.send(builder.build());
  }

  public void trackEvent(String category, String action, String label)
  {
    // category and action are required. label must be non-null but may be empty, in which case the
    // event is sent without a label.
    if (_tracker == null || category.isEmpty() || action.isEmpty()) return;

    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
    if (!label.isEmpty())
    {
      builder.setLabel(label);
    }

    // Send an event hit.
    _tracker.send(builder.build());
  }

  /**
   * Sends one transaction hit and one item hit with the same transactionId, so the item is tied to
   * its order. Quantity is always 1, so the item price equals the revenue. For example, price 0.99
   * gives revenue 0.99 and unit price 0.99, both in USD.
   */
  public void trackPurchase(String transactionId, String productId, String productName, double price)
  {
    if (_tracker == null) return;

    // Send a transaction hit.
    HitBuilders.TransactionBuilder transactionBuilder = new HitBuilders.TransactionBuilder()
            .setTransactionId(transactionId)                // (String) Unique transaction ID.
            .setAffiliation("Play Store")                   // (String) Store or affiliation from which this transaction occurred.
            .setRevenue(price)                              // (double) Specifies total revenue or grand total associated with the transaction (i.e., revenue plus tax plus shipping, minus discounts).
            .setTax(0.0d)                                   // (double) Specifies total tax associated with transaction.
            .setShipping(0.0d)                              // (double) Specifies total shipping cost associated with transaction.
            .setCurrencyCode("USD");                        // (String) Specifies a default currency that will be associated with all sales.
    _tracker.send(transactionBuilder.build());

    // Send information about each item purchases as part of the transaction.
    HitBuilders.ItemBuilder itemBuilder = new HitBuilders.ItemBuilder()
            .setTransactionId(transactionId)                // (String) Specify the transaction ID of the transaction with which this item is associated.
            .setName(productName)                           // (String) Specify the name of the item.
            .setSku(productId)                              // (String) Specify the SKU or item ID.
            .setPrice(price)                                // (double) Specify the unit price for a single unit of the item.
            .setQuantity(1)                                 // (long) Specify the quantity of items purchased.
            .setCurrencyCode("USD");                        // (String) Specifies a default currency that will be associated for currency.
    _tracker.send(itemBuilder.build());
  }

  /**
   * Overload that bypasses the tracker and only forwards to native code, so it runs even when
   * _tracker is null.
   */
  public void trackPurchase(String sku, String orderId, int what)
  {
    nativeOnPurchaseFinished(sku, orderId, what);
  }

  public void trackPurchaseFailed()
  {
    nativeOnPurchaseFailed();
  }

  native void nativeOnPurchaseFinished(String sku, String orderId, int what);
  native void nativeOnPurchaseFailed();
}
