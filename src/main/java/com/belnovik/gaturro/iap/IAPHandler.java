/*
 * Connects the game's purchase requests to Google Play billing through IabHelper. Requests arrive
 * on the UI thread from the base class, and each is wrapped in an IabTask that runs the helper's
 * setup first and then purchases or consumes. Outcomes go to analytics and back to native code
 * through the base class's callNative helpers. A finished purchase is turned into a JSON
 * transactionInfo string for native code, which hands it back later so the purchase can be rebuilt
 * and consumed. A purchase of an item that is already owned is recovered by consuming the earlier
 * purchase and starting the flow again.
 */
package com.belnovik.gaturro.iap;

import android.app.Activity;
import android.content.Intent;

import com.belnovik.gaturro.Analytics;
import com.belnovik.gaturro.iap.utils.IabException;
import com.belnovik.gaturro.iap.utils.IabHelper;
import com.belnovik.gaturro.iap.utils.IabResult;
import com.belnovik.gaturro.iap.utils.Inventory;
import com.belnovik.gaturro.iap.utils.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPHandler extends IAPHandlerBase implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {

    //############################################## Constants ############################################

    // The base64EncodedPublicKey that should be here. You can get it from your Google Play account
    final String kKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

    // Request code for the purchase flow. Only one purchase is handled at a time, so a single value is used.
    private static final int RC_REQUEST = 0;

    /**
     * These store SKUs are matched case-insensitively by convertSKUToProductType, and the
     * doStartPurchase overrides pass them to startPurchase.
     */
    final String kGems500SKU = "com.belnovik.gaturro.gemas500";
    final String kGems2000SKU = "com.belnovik.gaturro.gemas2000";
    final String kGems5000SKU = "com.belnovik.gaturro.gemas5000";
    final String kPassport1Month = "com.belnovik.gaturro.pasaporte1";
    final String kPassport3Months = "com.belnovik.gaturro.pasaporte3";
    final String kPassport6Months = "com.belnovik.gaturro.pasaporte6";


    //############################################## Members ############################################

    IabHelper _iabHelper = null;

    Activity _mainActivity = null;
    Analytics _analytics = null;


    //############################################## Public interface ############################################

    public IAPHandler(Activity mainActivity, Analytics analytics) {

        _mainActivity = mainActivity;

        // The helper is created here but is set up lazily by the first IabTask launch; doDispose
        // replaces it with a fresh one.
        _iabHelper = new IabHelper(mainActivity, kKey);

        _analytics = analytics;
    }


    public boolean handleIABActivityResult(int requestCode, int resultCode, Intent data) {

        // Purchase flows are started from _mainActivity with RC_REQUEST, so the activity hands its
        // results here, and the helper's boolean is returned unchanged.
        return _iabHelper.handleActivityResult(requestCode, resultCode, data);
    }


    //############################################## Implementation ############################################

    void startPurchase(String productId) {

        // productId must be non-null; an empty id is dropped without any callback to native code.
        if (productId.length() != 0) {
            new IabTaskPurchase(productId).launch();
        }
    }


    /**
     * Maps a store SKU to the product type sent to native code: 1 to 3 for 500, 2000 and 5000
     * gems, 4 to 6 for 1, 3 and 6 passport months. Any other SKU gives -1. Case is ignored, so
     * "COM.BELNOVIK.GATURRO.GEMAS500" also gives 1.
     */
    int convertSKUToProductType(String sku) {

        if (sku.compareToIgnoreCase(kGems500SKU) == 0) {

            return 1;

        } else if (sku.compareToIgnoreCase(kGems2000SKU) == 0) {

            return 2;

        } else if (sku.compareToIgnoreCase(kGems5000SKU) == 0) {

            return 3;

        } else if (sku.compareToIgnoreCase(kPassport1Month) == 0) {

            return 4;

        } else if (sku.compareToIgnoreCase(kPassport3Months) == 0) {

            return 5;

        } else if (sku.compareToIgnoreCase(kPassport6Months) == 0) {

            return 6;

        } else {
            return -1;
        }
    }


    String buildTransactionInfo(Purchase purchase) {

        // Packs the three fields that the Purchase constructor in buildPurchase needs, so the
        // string can make the round trip through native code. On a JSON error the result stays
        // empty, and buildPurchase cannot parse that.
        String transactionInfo = "";

        JSONObject json = new JSONObject();
        try {
            json.put("itemType", purchase.getItemType());
            json.put("originalJson", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());

            transactionInfo = json.toString();
        } catch (JSONException e) {
            // keep empty transactionInfo in case of exception
        }

        return transactionInfo;
    }


    Purchase buildPurchase(String transactionInfo) {

        Purchase purchase = null;

        try {
            // Malformed or empty input makes parsing fail, and the method returns null; missing
            // keys instead become empty strings through optString, so a purchase is still built.
            JSONObject json = new JSONObject(transactionInfo);
            String itemType = json.optString("itemType");
            String originalJson = json.optString("originalJson");
            String signature = json.optString("signature");

            purchase = new Purchase(itemType, originalJson, signature);
        } catch (JSONException e) {
            // keep purchase in null in case of exception
        }

        return purchase;
    }


    // Listener that's called when we finish a purchase flow. We check if everything went Ok and notify callback.
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase, String productId) {

        // Computed before the branch so that success and every failure path report the same type,
        // which is -1 for an unknown SKU.
        int productType = convertSKUToProductType(productId);

        if (result.isSuccess()) {

            _analytics.trackPurchase(productId, purchase.getOrderId(), productType);

            String transactionInfo = buildTransactionInfo(purchase);
            callNativeOnIAPPurchaseFinished(purchase.getOrderId(), transactionInfo, productType);

        } else {

            // The failure is recorded even when the already-owned path below retries and later
            // succeeds.
            _analytics.trackPurchaseFailed();

            if (result.getResponse() == 7) {
                // Item was already bought previously so we can try to consume

                try {
                    // A blocking inventory query without extra SKU details; it and the consume
                    // below run on the thread that delivers this callback.
                    Inventory inventory = _iabHelper.queryInventory(false, null);

                    Purchase oldPurchase = inventory.getPurchase(productId);

                    if (oldPurchase != null) {
                        // The old purchase is consumed synchronously, and no consume callback goes
                        // to native code. The fresh startPurchase then runs a new IabTaskPurchase,
                        // and its outcome returns to this method.
                        _iabHelper.consume(oldPurchase);

                        startPurchase(productId);

                    } else {
                        callNativeOnIAPPurchaseFailed(productType);
                    }

                } catch (IabException e) {
                    callNativeOnIAPPurchaseFailed(productType);
                }

            } else {
                callNativeOnIAPPurchaseFailed(productType);
            }
        }
    }


    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {

        // This is the listener passed to consumeAsync in IabTaskConsume; the synchronous path
        // reports its outcome itself.
        if (result.isSuccess()) {
            callNativeOnIAPConsumeFinished(purchase.getOrderId());

        } else {
            callNativeOnIAPConsumeFailed(purchase.getOrderId());
        }
    }


    //############################################## IABHelper Tasks ############################################

    // wrapper for IabHelper calls because setup is async and it needs a callback

    abstract public class IabTask implements IabHelper.OnIabSetupFinishedListener {

        /**
         * Each launch asks for setup. An IllegalStateException is taken to mean that setup already
         * happened, so the task proceeds at once on this thread instead of waiting for
         * onIabSetupFinished.
         */
        public void launch() {

            boolean already_set_up = false;

            try {
                _iabHelper.startSetup(this);
            }
            catch (IllegalStateException e) {
                // helper was already set up
                already_set_up = true;
            }

            if (already_set_up) {
                afterSetupFinished();
            }
        }

        protected abstract void afterSetupFinished();
        protected abstract void afterSetupFailed();

        @Override
        public void onIabSetupFinished(IabResult result) {

            if (result.isSuccess()) {
                afterSetupFinished();

            } else {
                afterSetupFailed();
            }
        }
    }


    public class IabTaskPurchase extends IabTask {
        /**
         * Holds the SKU so that the setup callback, which carries no request data, knows what to
         * buy.
         */
        String sku;

        IabTaskPurchase(String sku_) {
            sku = sku_;
        }

        @Override
        protected void afterSetupFinished() {
            // IAPHandler itself is the listener, so the outcome arrives in onIabPurchaseFinished.
            _iabHelper.launchPurchaseFlow(_mainActivity, sku, RC_REQUEST, IAPHandler.this);
        }

        @Override
        protected void afterSetupFailed() {

            int productType = convertSKUToProductType(sku);
            callNativeOnIAPPurchaseFailed(productType);
        }
    }


    public class IabTaskConsume extends IabTask {
        Purchase purchase;
        /**
         * async chooses between consumeAsync, which reports through onConsumeFinished, and a
         * blocking consume that reports here.
         */
        boolean async;

        IabTaskConsume(Purchase purchase_, boolean async_) {
            purchase = purchase_;
            async = async_;
        }

        @Override
        protected void afterSetupFinished() {

            if (async) {
                _iabHelper.consumeAsync(purchase, IAPHandler.this);

            } else {
                try {
                    _iabHelper.consume(purchase);
                    // Reached only if consume did not throw, so success is reported right after it
                    // returns.
                    callNativeOnIAPConsumeFinished(purchase.getOrderId());
                }
                catch (IabException e) {
                    callNativeOnIAPConsumeFailed(purchase.getOrderId());
                }
            }
        }

        @Override
        protected void afterSetupFailed() {
            // A setup failure counts as a consume failure for this order id.
            callNativeOnIAPConsumeFailed(purchase.getOrderId());
        }
    }


    //############################################## Override base class ############################################

    @Override
    protected void doStartPurchaseGems500() {
        startPurchase(kGems500SKU);
    }

    @Override
    protected void doStartPurchaseGems2000() {
        startPurchase(kGems2000SKU);
    }

    @Override
    protected void doStartPurchaseGems5000() {
        startPurchase(kGems5000SKU);
    }

    @Override
    protected void doStartPurchasePassport1Month() {
        startPurchase(kPassport1Month);
    }

    @Override
    protected void doStartPurchasePassport3Months() {
        startPurchase(kPassport3Months);
    }

    @Override
    protected void doStartPurchasePassport6Months() {
        startPurchase(kPassport6Months);
    }

    @Override
    protected void doConsumeAsync(String transactionId, String transactionInfo) {

        // When transactionInfo cannot be parsed, no Purchase exists, so the caller's transactionId
        // is reported instead of an order id.
        Purchase purchase = buildPurchase(transactionInfo);
        if (purchase != null) {
            new IabTaskConsume(purchase, true).launch();

        } else {
            callNativeOnIAPConsumeFailed(transactionId);
        }
    }

    @Override
    protected void doConsume(String transactionId, String transactionInfo) {

        Purchase purchase = buildPurchase(transactionInfo);
        if (purchase != null) {
            new IabTaskConsume(purchase, false).launch();

        } else {
            callNativeOnIAPConsumeFailed(transactionId);
        }
    }

    @Override
    protected void doDispose() {

        // The fresh helper is not set up yet; the next task launch calls startSetup on it.
        _iabHelper.dispose();

        _iabHelper = new IabHelper(_mainActivity, kKey);
    }
}
