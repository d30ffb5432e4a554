/*
 * Holds the results of one queryInventory in two maps keyed by sku, so a second entry for the same
 * sku replaces the first. IabHelper fills it through the package-private adders and reads
 * getAllOwnedSkus; the public getters return null for a sku that has no entry.
 */
package com.draderel.androidiablibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a queryInventory found: the details of each product that has them, and the owned purchases
 * whose signatures verified.
 */
public class Inventory
{
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
