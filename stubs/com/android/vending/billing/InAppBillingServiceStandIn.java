package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, kept in memory; the store is not part of
 * this project. It answers unpaid: it owns no purchases, and the purchase screen of its buy intent
 * takes no payment, so a purchase started through it comes back cancelled. Its product listing is
 * filled by the caller (the store console's part). The host registers it for bindService.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    /** The action of the purchase screen that getBuyIntent hands out. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> productDetails = new LinkedHashMap<String, String>();
    private final Map<String, String> ownedPurchases = new LinkedHashMap<String, String>();

    public InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Lists a product in the store, as the store console does. */
    public void addProduct(String sku, String price, String title, String description) {
        // Only these five fields are listed; the Play Store's details also carry
        // price_amount_micros and price_currency_code.
        productDetails.put(sku, json("productId", sku, "type", "inapp", "price", price, "title", title,
            "description", description));
    }

    /** For a test's own call only: makes the user own sku. The purchase carries no valid signature. */
    public void addOwnedPurchase(String sku, String orderId) {
        ownedPurchases.put(sku, json("orderId", orderId, "packageName", context.getPackageName(), "productId", sku,
            "purchaseToken", "token:" + orderId));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp counts as supported; the Play Store's v3 service also answers for
        // subscriptions, type subs, where the device allows them.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (productDetails.containsKey(sku)) {
                details.add(productDetails.get(sku));
            }
        }
        Bundle response = response(0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!productDetails.containsKey(sku)) {
            return response(4);
        }
        if (ownedPurchases.containsKey(sku)) {
            return response(7);
        }
        Intent purchaseScreen = new Intent(ACTION_PURCHASE).putExtra("sku", sku)
            .putExtra("developerPayload", developerPayload);
        Bundle response = response(0);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = response(0);
        // Every owned purchase comes back in one answer with no continuation token, and
        // continuationToken is ignored; the Play Store pages long lists.
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedPurchases.keySet()));
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchases.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < ownedPurchases.size(); i++) {
            signatures.add("");
        }
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : ownedPurchases.entrySet()) {
            if (purchase.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                ownedPurchases.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int responseCode) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        return response;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
