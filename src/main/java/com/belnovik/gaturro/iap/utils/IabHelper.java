/*
 * Wraps the billing service's binder for one app. startSetup binds to the store, and once the
 * connection callback arrives it keeps the interface in _service, setting _setupDone only when
 * in-app billing v3 is supported. launchPurchaseFlow, queryInventory and consume call _service
 * directly, so that callback must have run first. A purchase spans two calls: launchPurchaseFlow
 * records the request code, SKU and listener, and handleActivityResult, fed from the activity's
 * onActivityResult, matches and clears them, then parses and verifies the returned purchase.
 */
package com.belnovik.gaturro.iap.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for in-app products. Purchases
 * count only when the store's signature verifies with the app's public key.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own failure codes, all negative, carried in the same IabResult field as the
     * service's codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context _context;
    String _publicKey;
    boolean _setupDone = false;
    IInAppBillingService _service = null;
    ServiceConnection _serviceConnection = null;

    // The purchase flow waiting for its activity result.
    int _requestCode;
    String _purchasingSku = null;
    /**
     * Non-null only while a flow started by launchPurchaseFlow awaits its result;
     * handleActivityResult treats it as the pending flag.
     */
    OnIabPurchaseFinishedListener _purchaseListener = null;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context keeps the helper from holding the activity, and bindService and
        // unbindService use this same context.
        _context = context.getApplicationContext();
        _publicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service and reports whether it supports in-app billing v3. Throws
     * IllegalStateException when the helper is already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {

        // Only a completed, supported setup blocks this; a setup still waiting for its connection,
        // or one that found billing unsupported, can be started again.
        if (_setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        _serviceConnection = new ServiceConnection() {
            // Called on the main thread once binding succeeds, and again whenever the system
            // reconnects, so the setup listener may be called more than once.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                _service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = _service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A binder failure yields -1001, which also leaves _setupDone false.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                _setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, _setupDone ? "Setup successful." : "In-app billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Service intents must be explicit on newer Android versions, so the store's package is
        // named.
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused the listener runs synchronously, before startSetup returns, with
        // code 3.
        if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
            _serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // check; clearing the listener makes a later purchase result fall through
        // handleActivityResult.
        if (_serviceConnection != null) {
            _context.unbindService(_serviceConnection);
        }
        _serviceConnection = null;
        _service = null;
        _setupDone = false;
        _purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {

        IabResult error;
        try {
            // Needs _service from a completed setup; the SKU is always requested as an in-app
            // product.
            Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Recorded before the buy screen starts, so that handleActivityResult can
                // recognise the result that comes back with the same request code.
                _requestCode = requestCode;
                _purchasingSku = sku;
                _purchaseListener = listener;
                // The empty Intent is the fill-in intent, and the three zeros are the flag mask,
                // flag values and extra flags.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            error = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just before the send failed; clearing it keeps a stray
            // result from being taken as this flow's.
            _purchaseListener = null;
            error = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            error = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        listener.onIabPurchaseFinished(error, null, sku);
    }

    /**
     * Reads the store's answer to the purchase flow. Returns false when the result belongs to some
     * other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // For example, a share result with request code 1 while the flow used 0 returns false, and
        // so does any result when no flow is pending.
        if (requestCode != _requestCode || _purchaseListener == null) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = _purchaseListener;
        // Cleared before the callback, so a listener that launches another purchase keeps its new
        // flow, and a repeated result returns false.
        _purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing intent counts as a bad response, but the result code is checked first, so a
        // cancel with no data still reports user cancelled.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());

        // Checked in order: cancel, any other non-OK result code, then the service code; for
        // example RESULT_OK with RESPONSE_CODE 7 yields an IabResult with code 7.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // The Purchase is built before verification, so a purchase whose signature fails
                // still reaches the listener, alongside the -1003 result.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                if (verifyPurchase(purchaseData, signature)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + _purchasingSku);
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }

        // The SKU reported is the one recorded at launch, not the productId inside the returned
        // data.
        listener.onIabPurchaseFinished(result, purchase, _purchasingSku);
        return true;
    }

    /**
     * The owned in-app purchases whose signatures verify. SKU details are not asked for.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {

        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            // Pages through owned purchases: each page's continuation token asks for the next, and
            // a null or empty token ends the loop. Entries whose signature fails are skipped
            // without error, and the data and signature lists are paired by index.
            do {
                Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                for (int i = 0; i < dataList.size(); i++) {
                    if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null && continuationToken.length() != 0);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // A failure on any page throws, so purchases collected from earlier pages are not
            // returned.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void consume(Purchase purchase) throws IabException {

        String token = purchase.getToken();
        // optString falls back to an empty string when purchaseToken is absent, which this check
        // catches before the service is called.
        if (token.length() == 0) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku: " + purchase.getSku());
        }
        int response;
        try {
            response = _service.consumePurchase(API_VERSION, _context.getPackageName(), token);
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    /**
     * Consumes on a worker thread and reports to the listener on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {

        // Created with the main looper, so the listener runs on the main thread whatever thread
        // called consumeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult consumeResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * A null bundle or an absent key reads as 0 (OK). A present value is read through Number, so
     * both Integer and Long codes work, while any other type throws ClassCastException.
     */
    static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // The store leaves the code out when all went well.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    // SHA1withRSA over the purchase data, with the app's X.509 public key in base64.
    boolean verifyPurchase(String signedData, String signature) {
        // Any failure, including a malformed key, bad base64 or a null argument, returns false, so
        // an unverifiable purchase counts as not verified; the key is decoded again on every call.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON as received, which is why
            // Purchase keeps the original string.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
