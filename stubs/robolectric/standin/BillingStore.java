// Stand-in for the Play Store's billing service, which is not rebuilt. It answers unpaid: billing is
// supported, a buy intent opens a purchase screen on which nobody pays, nothing is owned, and the
// consumption of an unknown token is refused. Only a test's own call (addOwnedPurchase) gives it
// owned purchases, and it can sign none of them. install() puts it where bindService finds it, as a
// device has its store installed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {

    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    final Application application;
    final Map<String, JSONObject> owned = new LinkedHashMap<>(); // by sku

    BillingStore(Application application) {
        this.application = application;
    }

    public static BillingStore install(Application application) {
        BillingStore store = new BillingStore(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    public void addOwnedPurchase(String sku, String orderId, String token) throws JSONException {
        owned.put(sku, new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseToken", token));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7); // item already owned
            return answer;
        }
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue().toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8; // item not owned
    }
}
