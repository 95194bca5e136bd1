// Stand-in for Google Analytics' hit builders, which no registry serves: each builds the hit's
// parameters as a map for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
  protected static class HitBuilder<T extends HitBuilder<T>>
  {
    private final Map<String, String> _params = new HashMap<String, String>();

    HitBuilder(String type)
    {
      // Keys in this stub are plain words such as type, category, action and label; the Google
      // Analytics builders key the map with Measurement Protocol names such as &t, &ec and &ea.
      _params.put("type", type);
    }

    @SuppressWarnings("unchecked")
    T set(String name, Object value)
    {
      _params.put(name, String.valueOf(value));
      return (T) this;
    }

    public Map<String, String> build()
    {
      return new HashMap<String, String>(_params);
    }
  }

  public static class AppViewBuilder extends HitBuilder<AppViewBuilder>
  {
    public AppViewBuilder()
    {
      super("screenview");
    }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder>
  {
    public EventBuilder(String category, String action)
    {
      super("event");
      set("category", category);
      set("action", action);
    }

    public EventBuilder setLabel(String label)
    {
      return set("label", label);
    }
  }

  public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
  {
    public TransactionBuilder()
    {
      super("transaction");
    }

    public TransactionBuilder setTransactionId(String transactionId) { return set("transactionId", transactionId); }
    public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
    public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
    public TransactionBuilder setTax(double tax) { return set("tax", tax); }
    public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
    public TransactionBuilder setCurrencyCode(String currencyCode) { return set("currency", currencyCode); }
  }

  public static class ItemBuilder extends HitBuilder<ItemBuilder>
  {
    public ItemBuilder()
    {
      super("item");
    }

    public ItemBuilder setTransactionId(String transactionId) { return set("transactionId", transactionId); }
    public ItemBuilder setName(String name) { return set("name", name); }
    public ItemBuilder setSku(String sku) { return set("sku", sku); }
    public ItemBuilder setPrice(double price) { return set("price", price); }
    public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
    public ItemBuilder setCurrencyCode(String currencyCode) { return set("currency", currencyCode); }
  }
}
