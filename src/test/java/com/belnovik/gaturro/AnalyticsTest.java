/*
 * Robolectric tests that start the activity and drive its Analytics object, checking the hits
 * logged under Tracker.TAG and the calls NativeEngine records.
 */
package com.belnovik.gaturro;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The expected lines give the tracking id, then the current screen, then the hit's fields in
     * key order.
     */
    static List<String> hits() {
        return NativeEngine.logged(Tracker.TAG);
    }

    @Test
    public void hitsReachTheTrackerAndPurchaseResultsTheEngine() {
        Robolectric.buildActivity(Gaturro.class).setup();
        Analytics analytics = Gaturro.getAnalytics();

        // The screen set here stays on later hits, so every following event and purchase line
        // carries screen=Casa.
        analytics.trackScreen("Casa");
        analytics.trackEvent("Juego", "Comprar", "Gemas");
        // An empty label is left out of the hit rather than sent empty.
        analytics.trackEvent("Juego", "Salir", "");
        // One four-argument purchase yields two hits, a transaction and an item, with quantity 1,
        // currency USD and zero tax and shipping.
        analytics.trackPurchase("GPA.7", "com.belnovik.gaturro.gemas500", "500 gemas", 0.99);
        assertEquals(List.of(
                "UA-00000000-0 screen=Casa {type=screenview}",
                "UA-00000000-0 screen=Casa {action=Comprar, category=Juego, label=Gemas, type=event}",
                "UA-00000000-0 screen=Casa {action=Salir, category=Juego, type=event}",
                "UA-00000000-0 screen=Casa {affiliation=Play Store, currency=USD, revenue=0.99, shipping=0.0, tax=0.0, transactionId=GPA.7, type=transaction}",
                "UA-00000000-0 screen=Casa {currency=USD, name=500 gemas, price=0.99, quantity=1, sku=com.belnovik.gaturro.gemas500, transactionId=GPA.7, type=item}"),
                hits());

        // The three-argument overload and trackPurchaseFailed go to the native engine, not to the
        // tracker.
        analytics.trackPurchase("com.belnovik.gaturro.pasaporte1", "GPA.8", 4);
        analytics.trackPurchaseFailed();
        assertEquals(List.of("nativeOnPurchaseFinished(com.belnovik.gaturro.pasaporte1, GPA.8, 4)", "nativeOnPurchaseFailed()"),
                NativeEngine.calls());
    }

    @Test
    public void emptyScreenCategoryOrActionSendsNothing() {
        Robolectric.buildActivity(Gaturro.class).setup();
        Analytics analytics = Gaturro.getAnalytics();

        analytics.trackScreen("");
        analytics.trackEvent("", "Comprar", "Gemas");
        analytics.trackEvent("Juego", "", "Gemas");
        assertEquals(List.of(), hits());
    }
}
