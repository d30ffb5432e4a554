/*
 * Parses one purchase's JSON once, in the constructor, and keeps the fields it needs along with
 * the signature. optString turns a missing field into an empty string, so getSku and getToken give
 * an empty string rather than null, and IabHelper's consume relies on this when it checks the
 * token. Invalid JSON throws JSONException.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned product, read from the purchase data JSON that the billing service signed.
 */
public class Purchase
{
    private String mOrderId;
    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
