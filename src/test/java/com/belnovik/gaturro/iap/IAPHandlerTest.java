/*
 * Robolectric tests of IAPHandler against a BillingStore installed in the application, covering
 * purchase starts and failures, consumes, SKU mapping and transaction info. The store field comes
 * before the activity field, so the store is in place when onCreate creates the handler. Results
 * reach the engine as native calls, checked through NativeEngine.
 */
package com.belnovik.gaturro.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belnovik.gaturro.Gaturro;
import com.belnovik.gaturro.iap.utils.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import standin.BillingStore;
import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class IAPHandlerTest {

    static final String GEMS500 = "com.belnovik.gaturro.gemas500";

    BillingStore store = BillingStore.install(RuntimeEnvironment.getApplication());
    Gaturro activity = Robolectric.buildActivity(Gaturro.class).setup().get();
    IAPHandler iap = Gaturro.getIAPHandler();

    // The SKU on the buy screen the purchase flow opened, or null when none opened.
    String buyScreenSku() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) {
            return null;
        }
        request.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku");
    }

    String transactionInfo(String orderId, String token) throws JSONException {
        // Builds purchase JSON for GEMS500 with the given order id and token and a fixed
        // signature, then has the handler turn it into transaction info text.
        String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + GEMS500 + "\",\"purchaseToken\":\"" + token + "\"}";
        return iap.buildTransactionInfo(new Purchase("inapp", json, "c2ln"));
    }

    @Test
    public void eachPurchaseReachesItsBuyScreenAndLeavingItUnpaidFails() {
        // Product types in the expected failure calls run 1 to 6 in this order, with gemas500 as 1
        // and pasaporte6 as 6.
        Runnable[] starts = {iap::startPurchaseGems500, iap::startPurchaseGems2000, iap::startPurchaseGems5000,
                iap::startPurchasePassport1Month, iap::startPurchasePassport3Months, iap::startPurchasePassport6Months};
        String[] skus = {"gemas500", "gemas2000", "gemas5000", "pasaporte1", "pasaporte3", "pasaporte6"};
        for (int i = 0; i < starts.length; i++) {
            starts[i].run();
            assertEquals("com.belnovik.gaturro." + skus[i], buyScreenSku());
            // Request code 0 belongs to the purchase flow; cancelling the buy screen must report
            // that product as failed.
            shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
            NativeEngine.await("nativeOnIAPPurchaseFailed(" + (i + 1) + ")");
        }
        // Each cancelled flow also sends one nativeOnPurchaseFailed, six in all.
        assertEquals(6, Collections.frequency(NativeEngine.calls(), "nativeOnPurchaseFailed()"));
    }

    @Test
    public void alreadyOwnedWithNothingVerifiedInTheInventoryFails() throws JSONException {
        // Because the SKU is already owned, no buy screen opens, and with nothing verified the
        // start is reported as failed for product 1.
        store.addOwnedPurchase(GEMS500, "GPA.1", "token1");
        iap.startPurchaseGems500();
        assertNull(buyScreenSku());
        NativeEngine.await("nativeOnIAPPurchaseFailed(1)");
        // The unverified purchase was not consumed.
        iap.consume("GPA.1", transactionInfo("GPA.1", "token1"));
        NativeEngine.await("nativeOnIAPConsumeFinished(GPA.1)");
    }

    @Test
    public void consumeReportsByOrderIdAndDisposeLeavesPurchasesWorking() throws JSONException {
        store.addOwnedPurchase(GEMS500, "GPA.1", "token1");
        store.addOwnedPurchase("com.belnovik.gaturro.pasaporte1", "GPA.2", "token2");

        // Consume results are reported under the order id inside the transaction info, not under
        // the first argument.
        iap.consume("t1", transactionInfo("GPA.1", "token1"));
        NativeEngine.await("nativeOnIAPConsumeFinished(GPA.1)");
        iap.consumeAsync("t2", transactionInfo("GPA.2", "token2"));
        NativeEngine.await("nativeOnIAPConsumeFinished(GPA.2)");
        iap.consume("t3", transactionInfo("GPA.3", "unknown"));
        NativeEngine.await("nativeOnIAPConsumeFailed(GPA.3)");
        // token1 was consumed above, so consuming it a second time fails.
        iap.consumeAsync("t1", transactionInfo("GPA.1", "token1"));
        NativeEngine.await("nativeOnIAPConsumeFailed(GPA.1)");
        // Text that is not JSON has no order id, so the failure is reported under the first
        // argument.
        iap.consume("t5", "not json");
        NativeEngine.await("nativeOnIAPConsumeFailed(t5)");

        iap.dispose();
        // dispose must not stop a later purchase from reaching its buy screen.
        iap.startPurchasePassport6Months();
        assertEquals("com.belnovik.gaturro.pasaporte6", buyScreenSku());
    }

    @Test
    public void skusMapToProductTypesIgnoringCase() {
        // Matching ignores case, and a SKU that is only a prefix of a known one maps to -1.
        assertEquals(1, iap.convertSKUToProductType("COM.BELNOVIK.GATURRO.GEMAS500"));
        assertEquals(6, iap.convertSKUToProductType("com.belnovik.gaturro.pasaporte6"));
        assertEquals(-1, iap.convertSKUToProductType("com.belnovik.gaturro.gemas"));
    }

    @Test
    public void transactionInfoRoundTripsAndBadTextGivesNoPurchase() throws JSONException {
        Purchase purchase = iap.buildPurchase(transactionInfo("GPA.9", "token9"));
        assertEquals("inapp", purchase.getItemType());
        assertEquals("GPA.9", purchase.getOrderId());
        assertEquals("token9", purchase.getToken());
        assertEquals("c2ln", purchase.getSignature());
        // Text that is not JSON, or JSON without the purchase fields, yields null rather than an
        // exception.
        assertNull(iap.buildPurchase("not json"));
        assertNull(iap.buildPurchase("{\"itemType\":\"inapp\"}"));
    }
}
