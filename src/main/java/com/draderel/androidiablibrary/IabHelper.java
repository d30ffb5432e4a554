/*
 * Talks to the Play Store's in-app billing v3 service through a bound AIDL interface. startSetup
 * must run first, and its listener must report success, because every later call uses mService,
 * which is set only once the connection arrives. queryInventory pages through the owned purchases
 * and keeps only those whose signature verifies, then optionally fetches listing details. The
 * async variants run a query or a consume on a new thread and post the listener call to the main
 * looper. A purchase is split in two: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, uses them once.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing version 3 against the Play Store's billing service. Setup binds to the service;
 * the async calls work off the calling thread and report on the main thread. Purchases whose
 * signature does not verify against the public key given to the constructor are not accepted.
 */
public class IabHelper
{
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * startSetup also reports this code itself when bindService fails or the binder is null, so
     * both cases look the same to the listener.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // Keys and values of the billing service's bundles
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String TAG = "IabHelper";

    /**
     * The application context from the constructor; bindService and every getPackageName go
     * through it.
     */
    private Context mContext;
    private String mSignatureBase64;
    /**
     * Null until onServiceConnected sets it, and null again after a disconnect; the query,
     * purchase and consume calls use it directly, so they may only run after setup has reported
     * success.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Async results are posted here, so their listeners run on the main thread whichever thread
     * made the call.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with mPurchaseListener, records the single pending purchase flow; a later
     * launchPurchaseFlow overwrites both, so only one flow is tracked at a time.
     */
    private int mRequestCode;
    /**
     * Non-null only while a flow waits for its result; handleActivityResult treats null as meaning
     * no flow is pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The async methods call their listeners on the main thread; startSetup and launchPurchaseFlow
     * may call theirs on the caller's thread when they find a failure at once.
     */
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's public key from the store console, that purchase signatures
     *        are verified with
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx.getApplicationContext();
        // Decoded again on each verifyPurchase; a key that fails to decode makes every purchase
        // fail verification, rather than failing here.
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the billing service; the listener hears whether it supports in-app billing v3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // The outcome arrives later through onServiceConnected, except when bindService refuses
        // outright below; the connection is kept in mServiceConn.
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null only for a null binder, and that is reported the same way
                // as an absent service.
                if (mService == null)
                {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
                    return;
                }
                try
                {
                    // The code from isBillingSupported becomes the result's code unchanged: for
                    // example, 3 yields a failed setup with the error message, and 0 yields a
                    // successful one.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
                }
                catch (RemoteException e)
                {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // A later reconnection runs onServiceConnected again, which sets mService and
                // calls the setup listener a second time.
                mService = null;
            }
        };

        // The package makes the intent explicit, which bindService requires on Android 5.0 and
        // later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // On false, no connection callback will come, so the listener hears the failure here, on
        // the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
        }
    }

    /**
     * Returns the owned purchases whose signatures verify and, when querySkuDetails is set, the
     * details of those and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
    {
        // Owned purchases must be loaded first, because querySkuDetails starts its sku list from
        // them.
        Inventory inv = new Inventory();
        try
        {
            // The remote calls made from here block the calling thread until the service answers.
            queryPurchases(inv);
            if (querySkuDetails)
            {
                querySkuDetails(inv, moreSkus);
            }
        }
        catch (RemoteException e)
        {
            // Remote and JSON failures both become IabException, so callers handle one type; an
            // IabException thrown by the helpers passes through with its own code.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
        final QueryInventoryFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This stays the reported result unless queryInventory throws; in that case the
                // exception's result replaces it and the inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try
                {
                    inv = queryInventory(querySkuDetails, moreSkus);
                }
                catch (IabException e)
                {
                    result = e.getResult();
                }
                final IabResult resultToReport = result;
                final Inventory invToReport = inv;
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onQueryInventoryFinished(resultToReport, invToReport);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        // An empty developer payload is sent when the caller gives none.
        launchPurchaseFlow(act, sku, requestCode, listener, "");
    }

    /**
     * Asks the service for a buy intent and starts it for result; handleActivityResult completes
     * the flow. extraData is the developer payload that the purchase carries.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
        String extraData)
    {
        try
        {
            // Needs a connected service, so setup must have succeeded; a RemoteException here is
            // thrown before any pending state is set.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // Any non-zero code ends the flow at once with that code and no purchase, and nothing
            // is stored for this flow.
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent is started, so that handleActivityResult can match the
            // result to this flow when it comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // No fill-in extras or flags are set; the activity receives the result under
            // requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (SendIntentException e)
        {
            // Clears the listener just stored, so that a stray result with the same code is not
            // reported for a flow that never started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Completes the purchase flow started with requestCode. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Example: after a launch with code 10001, a result for 10001 is handled once and returns
        // true; a second result for 10001, or a result for any other code, returns false and
        // changes nothing.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so each branch below reports the flow once and the
        // listener may start a new flow.
        mPurchaseListener = null;

        // Checked before data, which may be null for a cancel.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // Example: null data yields -1002 and "Problem purchasing item."; data without a
        // RESPONSE_CODE extra counts as 0 and goes on to read the purchase extras.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || signature == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                "IAB returned null purchase data or signature."), null);
            return true;
        }
        try
        {
            // Parsed before verifying, so a failed check can still name the sku; the listener then
            // gets the purchase with code -1003 and must check isSuccess before granting anything.
            Purchase purchase = new Purchase(purchaseData, signature);
            if (verifyPurchase(purchaseData, signature))
            {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
            else
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            }
        }
        catch (JSONException e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final IabResult result = consume(purchase);
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase)
    {
        // Purchase reads the token with optString, so a missing token arrives as an empty string
        // and is rejected here without calling the service.
        if (TextUtils.isEmpty(purchase.getToken()))
        {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try
        {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            // The service's code passes through, so isSuccess is true only when the service
            // answered 0.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        }
        catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    private void queryPurchases(Inventory inv) throws RemoteException, JSONException, IabException
    {
        // Null asks for the first page; each page names the next one through
        // INAPP_CONTINUATION_TOKEN, and a null or empty token ends the loop.
        String continueToken = null;
        do
        {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Example: code 0 with a missing signature list throws -1002, while a non-zero code
            // throws with that code whatever the lists hold; purchases added from earlier pages
            // stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK || purchaseDataList == null || signatureList == null)
            {
                throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying owned items).");
            }
            // The lists run in parallel: signature i signs purchase data i.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                {
                    // The inventory is keyed by sku, so a later purchase of the same sku replaces
                    // an earlier one.
                    inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                else
                {
                    Log.w(TAG, "Purchase signature verification failed. Not adding item.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (!TextUtils.isEmpty(continueToken));
    }

    private void querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException,
        IabException
    {
        // Example: owned [noads] and moreSkus [coins, noads] give a request for [noads, coins],
        // each sku once; moreSkus must not be null.
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
        for (String sku : moreSkus)
        {
            if (!skuList.contains(sku))
            {
                skuList.add(sku);
            }
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // Only a missing list is an error; any sku the response leaves out simply gets no details
        // entry.
        if (detailsList == null)
        {
            int response = skuDetails.getInt(RESPONSE_CODE);
            // A code of 0 without a list is still a failure, and is reported as -1002.
            throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                "Error refreshing inventory (querying prices of items).");
        }
        for (String json : detailsList)
        {
            inv.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData by the public key.
     */
    private boolean verifyPurchase(String signedData, String signature)
    {
        try
        {
            // The key is decoded and built again on every call; bad Base64 or an invalid key
            // throws and lands in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform charset, which is UTF-8 on Android, so these are the
            // bytes the signature must cover.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
