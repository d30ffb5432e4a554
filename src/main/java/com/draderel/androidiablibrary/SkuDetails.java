/*
 * Parses one product listing's JSON in the constructor and keeps its id, price, title and
 * description as plain strings. Missing fields become empty strings through optString, and invalid
 * JSON throws JSONException, which queryInventory reports as a bad response.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the JSON that the billing service returns in DETAILS_LIST.
 */
public class SkuDetails
{
    private String mSku;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
