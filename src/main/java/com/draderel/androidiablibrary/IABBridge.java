/*
 * Connects a Unity game to in-app billing through IabHelper, turning Unity calls into helper
 * requests and helper callbacks into UnitySendMessage calls on one callback object. Unity supplies
 * product IDs and consumable flags as ';'-separated strings, which fill a map that later decides
 * whether an owned item is reported as purchased, restored or consumed. Product lookups and
 * restores share queryInventoryState, so only one asynchronous inventory query is scheduled at a
 * time and its callback knows which Unity message to send. Purchases are guarded by
 * purchaseRequestIsInProgress, which is cleared whenever any purchase outcome is forwarded to
 * Unity. Setup must finish successfully in onIabSetupFinished before isIabPossible lets requests
 * through, and a consumable is consumed only after Unity confirms it through finishPurchase.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Passes itself (instance) as the listener to every helper call, so setup, query, purchase and
 * consume callbacks all arrive on this same object.
 */
public class IABBridge
    extends BaseUnityPlugin
    implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
    IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener
{

    // OTHER VARS
    private String TAG = "IABBridge";
    /**
     * Gates logDebug only; the Log.i call in onQueryInventoryFinished logs whether or not this is
     * set.
     */
    public boolean debugLogsEnabled = false;
    /**
     * Created once by init; isIabPossible refuses every request while it is null.
     */
    IabHelper mHelper;
    /**
     * Always this, set in the constructor; the anonymous runnables use it to hand this object to
     * the helper as listener.
     */
    private IABBridge instance = null;
    /**
     * Stays false until onIabSetupFinished runs, whatever its result.
     */
    private boolean didSetupFinish = false;
    /**
     * Set only by onIabSetupFinished, and only true when the helper reported success.
     */
    private boolean didSetupFinishWithSuccess = false;
    /**
     * Written on the UI thread just before a purchase flow launches; failure callbacks use it when
     * the helper gives no purchase, and onIabPurchaseFinished reads its consumable flag.
     */
    private String lastProductAttemptedBought = null;
    /**
     * Blocks a second startPurchase and any restore while a flow runs; cleared only by
     * startPurchase's own refusal paths and by purchaseFeedbackCallToUnity.
     */
    private boolean purchaseRequestIsInProgress = false;

    // CONSTS
    //Use this to diferentiate between PurchaseFaileds that should be treated as Restores
    private static final int PURCHASE_RESTORED_CODE = 987654321;

    private static final boolean DEBUG_FAIL_CONSUMES_SOMETIMES = false; //used for debugging

    //Codes for queryInventoryState
    //This code means that the bridge is not doing anything related to query products
    private static final int QUERY_INVENTORY_STATE_READY = 0;

    //Product request was made for showing on the shop
    private static final int QUERY_INVENTORY_STATE_NORMAL = 1;

    //Product request was made to restore items
    private static final int QUERY_INVENTORY_STATE_RESTORE_PRODUCTS = 2;

    //Codes describing Purchase result in Unity
    private static final int UNITY_IAP_PURCHASE_RESULT_COMPLETED = 0;
    /**
     * Purchase result codes sent to Unity as the last ';' field of PurchaseFailed;
     * translatePurchaseResultToUnity chooses among them.
     */
    private static final int UNITY_IAP_PURCHASE_RESULT_FAILED = 1;
    private static final int UNITY_IAP_PURCHASE_RESULT_CANCELED = 2;
    private static final int UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED = 3;
    private static final int UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE = 4;
    private static final int UNITY_IAP_PURCHASE_RESULT_RESTORED = 5;

    //Codes describing possible Restore results in Unity
    private static final int UNITY_IAP_RESTORE_RESULT_FAILED = 0;
    /**
     * Sent as the whole payload of RestoreFinished; onQueryInventoryFinished picks
     * NO_ITEMS_TO_RESTORE or COMPLETED by how many non-consumables it reported as restored.
     */
    private static final int UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE = 1;
    private static final int UNITY_IAP_RESTORE_RESULT_COMPLETED = 2;

    /**
     * Used both to split Unity's input strings and to delimit fields in every payload sent back;
     * String.split treats it as a regex, in which ';' is literal.
     */
    private static final String SEPARATOR_CHAR = ";";

    /**
     * Product ID to consumable flag from Unity; cleared and refilled on every parse, so it holds
     * only the latest list. An ID missing from it is never consumed or restored.
     */
    private Map<String, Boolean> isIABItemConsumableMap = new HashMap<String, Boolean>();
    /**
     * Set before an async query is posted and reset to READY at the end of
     * onQueryInventoryFinished, whatever the result.
     */
    private int queryInventoryState = QUERY_INVENTORY_STATE_READY;
    /**
     * When true, a shop product request also reports owned non-consumables as restored, though it
     * still ends with ProductRequestSuccessful rather than RestoreFinished.
     */
    public boolean shouldAutorestoreOnProductRequest = false;

    // Constants
    private static final String BRIDGE_DELEGATE_GAMEOBJECT_NAME = "AndroidPurchaseBridge_callback";
    /**
     * The request code the purchase activity is launched with, so its result comes back to
     * onActivityResult under the same code.
     */
    private static final int REQUEST_CODE = 10001;

    public IABBridge()
    {
        instance = this;
    }

    /**
     * Does nothing once mHelper exists. Registers this object with the current activity as a
     * plugin, then starts setup, whose answer arrives in onIabSetupFinished.
     */
    private void init(final String base64PublicKey)
    {
        if (mHelper == null)
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(UnityPluginActivity.getCurrent(), base64PublicKey);
            UnityPluginActivity pluginActivity = UnityPluginActivity.getCurrent();
            if (pluginActivity != null)
            {
                pluginActivity.addPlugin(instance);

                mHelper.startSetup(instance);
            }
            else
            {
                logDebug(TAG, "FATAL ERROR: Could not initialize IAB system, because the current pluginActivity is null.");
            }
        }
    }

    /**
     * Logs only the first unmet condition, in the order setup finished, setup succeeded, helper
     * present, while the return value checks all three.
     */
    public boolean isIabPossible()
    {
        if (didSetupFinish == false)
        {
            logDebug(TAG, "In App Billing is not possible because setup didn't finish yet.");
        }
        else
            if (didSetupFinishWithSuccess == false)
            {
                logDebug(TAG, "In App Billing is not possible because setup didn't complete with success.");
            }
            else
                if (mHelper == null)
                {
                    logDebug(TAG, "In App Billing is not possible because the helper class is null");
                }
        return didSetupFinish && didSetupFinishWithSuccess && mHelper != null;
    }

    /*
     * Updates the local product list and consumable status without querying the inventory.
     */
    public void forceUpdateProductList(final String productIDsAsString, final String productIsConsumableAsString)
    {
        // Parses on the caller's thread and replaces the whole consumable map; the returned ID
        // list is discarded.
        parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
    }

    /**
     * Answers Unity asynchronously: ProductRequestFailed at once when a query is pending or
     * billing is not ready, otherwise ProductRequestSuccessful or ProductRequestFailed later from
     * onQueryInventoryFinished. The strings are parsed on the UI thread when the query starts, not
     * on the calling thread.
     */
    public void requestProductInfo(final String productIDsAsString, final String productIsConsumableAsString)
    {
        logDebug(TAG, "Calling requestProductInfo");

        if (queryInventoryState == QUERY_INVENTORY_STATE_READY)
        {
            // Perform price lookup for all products
            if (isIabPossible())
            {
                Runnable runnableCode = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The map is replaced just before the query, so the callback reads the
                        // consumable flags of this request.
                        ArrayList<String> listProductIDS = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
                        // The true argument asks for product details as well as owned purchases;
                        // those details supply price, title and description in the callback.
                        mHelper.queryInventoryAsync(true, listProductIDS, instance);
                    }
                };
                // The state is set before the query is posted, so a second request is refused at
                // once, and the callback can tell a shop request from a restore.
                queryInventoryState = QUERY_INVENTORY_STATE_NORMAL;
                UnityPluginActivity.getCurrent().runOnUiThread(runnableCode);
            }
            else
            {
                logDebug(TAG, "Product request failed because IAB system has not yet been initialized");
                // Same empty ProductRequestFailed as the busy case below, so Unity receives no
                // reason.
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
            }
        }
        else
        {
            logDebug(TAG, "Product request failed because queryInventoryState is in a wrong state (current state is): " + queryInventoryState);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
        }

    }

    /**
     * Returns true only when the inventory query was scheduled. Every refusal sends
     * RestoreFinished with UNITY_IAP_RESTORE_RESULT_FAILED.
     */
    public boolean restoreNonConsumablePurchases(final String productIDsAsString, final String productIsConsumableAsString)
    {
        boolean ret = false;
        logDebug(TAG, "Calling restoreNonConsumablePurchases");

        if (isIabPossible())
        {
            // A pending purchase flow blocks a restore; requestProductInfo has no such check.
            if (!purchaseRequestIsInProgress)
            {
                if (queryInventoryState == QUERY_INVENTORY_STATE_READY)
                {
                    //This runnable will ask for the Helper to query the available IAB products
                    Runnable runnableCode = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ArrayList<String> listProductIDS = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
                            mHelper.queryInventoryAsync(true, listProductIDS, instance);
                            logDebug(TAG, "mHelper queryInventoryAsync called to begin restore");
                        }
                    };
                    // This state, set before the query is posted, decides that onQueryInventoryFinished
                    // reports owned non-consumables as restores and sends RestoreFinished rather than
                    // ProductRequestSuccessful.
                    queryInventoryState = QUERY_INVENTORY_STATE_RESTORE_PRODUCTS;
                    UnityPluginActivity.getCurrent().runOnUiThread(runnableCode);
                    // true means only scheduled; the outcome arrives later as RestoreFinished.
                    ret = true;
                }
                else
                {
                    logDebug(TAG,
                        "Not possible to restore because the IAB bridge is already queryring products");
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", UNITY_IAP_RESTORE_RESULT_FAILED+"");
                }
            }
            else
            {
                logDebug(TAG,
                    "Not possible to restore at this moment, because a purchase flow is already running");
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", UNITY_IAP_RESTORE_RESULT_FAILED+"");
            }
        }
        else
        {
            logDebug(TAG, "Cannot restore because in app billing was not set up yet");
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", UNITY_IAP_RESTORE_RESULT_FAILED+"");
        }
        return ret;
    }

    /**
     * Same as the two-argument form with no extra data passed to the purchase flow.
     */
    public boolean startPurchase(final String productID)
    {
        return startPurchase(productID, null);
    }

    /**
     * Returns true once the purchase flow is posted to the UI thread, not when it succeeds; the
     * outcome comes later through onIabPurchaseFinished. Every refusal only logs and returns
     * false, with no message to Unity.
     */
    public boolean startPurchase(final String productID, final String cookieString)
    {
        boolean success = true;

        // The flag is set before the checks below, and every refusal path after that sets it back to
        // false; a call refused because a flow is running leaves it set. A launched flow clears it
        // only when a result reaches purchaseFeedbackCallToUnity.
        if (purchaseRequestIsInProgress == false)
        {
            purchaseRequestIsInProgress = true;
            if (isIabPossible())
            {
                ArrayList<String> list = new ArrayList<String>();
                list.add(productID);
                try
                {
                    // queryInventory blocks the calling thread until the helper answers and throws
                    // IabException when the query fails.
                    Inventory inv = mHelper.queryInventory(true, list);
                    Purchase currentPurchaseCheckForAcknowledge = inv.getPurchase(productID);
                    // Only an item with no owned purchase may be bought, so an owned consumable
                    // must be consumed through finishPurchase before it can be bought again.
                    if (currentPurchaseCheckForAcknowledge == null)
                    {
                        Runnable runnableCode = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // keep trace of last product attempted to purchase, so we can answer to unity correctly
                                //  the IAB is not returning the requested SKU on error, so if purchase finishes with error, we
                                // will not know which productId triggered it, then we need to store locally
                                lastProductAttemptedBought = productID;

                                logDebug(TAG, "Starting purchase for id: " + productID);

                                // A null cookie selects the four-argument launch, so no extra data
                                // is passed.
                                if (cookieString == null)
                                {
                                    mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID,
                                        REQUEST_CODE, instance);
                                }
                                else
                                {
                                    mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID,
                                        REQUEST_CODE, instance, cookieString);
                                }
                            }
                        };
                        // Posted so the launch runs on the UI thread; this method returns true
                        // before the runnable runs.
                        UnityPluginActivity.getCurrent().runOnUiThread(runnableCode);
                    }
                    else
                    {
                        logDebug(TAG,
                            "Purchase is already owned by user: " + currentPurchaseCheckForAcknowledge.getSku()
                            + " - purchase not initiated");
                        purchaseRequestIsInProgress = false;
                        success = false;
                    }
                }
                catch (IabException e)
                {
                    logDebug(TAG,
                        "Checking if the purchase is already in the list of purchases failed and threw exception: "
                        + productID);
                    e.printStackTrace();
                    purchaseRequestIsInProgress = false;
                    success = false;
                }
            }
            else
            {
                purchaseRequestIsInProgress = false;
                logDebug(TAG, "ERROR: Android IAB Purchase not initialized properly");
                purchaseRequestIsInProgress = false;
                success = false;
            }
        }
        else
        {
            logDebug(TAG, "ERROR: Android IAB Purchase is already in progress, you cannot start another purchase");
            // The flag is left set here because it belongs to the flow already running.
            success = false;
        }
        return success;
    }

    /**
     * Called by Unity after it has handled a purchase; consumes only IDs flagged consumable in the
     * current map and only with a non-empty transaction ID, which handleConsume then matches
     * against the owned purchase's order ID. Non-consumables and unknown IDs are only logged, and
     * Unity hears back through ConsumeFinished only when consumption succeeds.
     */
    public void finishPurchase(final String productId, final String transactionId)
    {
        logDebug(TAG,
            "Purchase of consumable item succeded in Unity productId:" + productId + " orderId: " + transactionId);
        Boolean isConsumable = isIABItemConsumableMap.get(productId);

        if (isConsumable == null)
        {
            logDebug(TAG,
                "Could not find the IAB id in the Map of IDs from Unity. Did you change or update the Map incorrectly?");
        }
        else
            if (isConsumable == true && transactionId != null && transactionId.length() > 0)
            {
                logDebug(TAG, "Item is consumable, passing on to consume item: " + productId);
                handleConsume(productId, transactionId);
            }
            else
            {
                logDebug(TAG,
                    "Item is NOT consumable, or orderId is missing, do not do anything. productId: " + productId
                    + "orderId: " + transactionId);
            }
    }

    /**
     * Maps a billing response or internal code to a Unity result string: for example response 1
     * gives "2" (canceled), 7 gives "3", PURCHASE_RESTORED_CODE gives "5", and any unlisted code
     * gives "1" (failed). The initial "0" is always overwritten because the switch has a default.
     */
    private String translatePurchaseResultToUnity(int purchaseResultcode)
    {
        String retResult = "0";
        switch (purchaseResultcode)
        {
            case IabHelper.BILLING_RESPONSE_RESULT_OK:
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_COMPLETED;
                break;
            case 1: // user canceled
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_CANCELED;
                break;
            case 4: // item unavailable
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE;
                break;
            case 7: // item already owned
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED;
                break;
            case PURCHASE_RESTORED_CODE:
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_RESTORED;
                break;
            // The helper's own cancel code maps to the same Unity result as billing response 1.
            case IabHelper.IABHELPER_USER_CANCELLED:
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_CANCELED;
                break;
            default:
                retResult = ""+UNITY_IAP_PURCHASE_RESULT_FAILED;
                break;
        }

        return retResult;
    }

    /**
     * Re-reads the owned purchase for the ID instead of relying on Unity, and starts consumption
     * only when the item is owned, flagged consumable, and its order ID equals the one Unity
     * passed. Every other outcome is only logged, so Unity receives no ConsumeFinished for it.
     */
    private void handleConsume(final String productID, final String orderId)
    {
        Runnable runnableCode = new Runnable()
        {
            @Override
            public void run()
            {
                logDebug(TAG, "Handle consume called: " + productID + " orderId: " + orderId);

                //Check which items are purchased
                ArrayList<String> list = new ArrayList<String>();
                list.add(productID);
                Purchase needToConsume = null;
                try
                {
                    logDebug(TAG, "Handle consume called 1.2");
                    // Runs inside the UI-thread runnable, so this blocking query executes on the
                    // UI thread.
                    Inventory inv = mHelper.queryInventory(true, list);
                    needToConsume = inv.getPurchase(productID);
                    logDebug(TAG, "Purchase object: " + needToConsume);
                }
                catch (IabException e)
                {
                    String message = generatePurchaseMessage(null, productID);
                    logDebug(TAG, "Consume failed when quering the inventory and threw exception: " + message);
                    e.printStackTrace();
                }

                //Consume the purchase
                if (needToConsume != null)
                {
                    Boolean isConsumable = isIABItemConsumableMap.get(needToConsume.getSku());
                    if (isConsumable != null)
                    {
                        if (isConsumable == true)
                        {
                            // A different order ID means the owned purchase is not the transaction
                            // Unity confirmed, so nothing is consumed.
                            if (needToConsume.getOrderId().equals(orderId))
                            {
                                // The result arrives in onConsumeFinished.
                                mHelper.consumeAsync(needToConsume, instance);
                                logDebug(TAG, "IAB" + productID + " with orderId " + orderId
                                    + " was sent to consumption");
                            }
                            else
                            {
                                logDebug(TAG, "IAB" + productID + " with orderId " + orderId
                                    + " did not matcht the orderId in the current purchase. consume not started.");
                            }
                        }
                        else
                        {
                            logDebug(TAG, productID + " is not consumable, and purchase should already be handled");
                        }
                    }
                    else
                    {
                        String message = generatePurchaseMessage(null, productID);
                        logDebug(TAG,
                            "Consume failed - could not find productID in list of products transferred from Unity: "
                            + message + ". Did you update the item list before initiating the purchase");
                    }
                }
                else
                {
                    String message = generatePurchaseMessage(null, productID);
                    logDebug(TAG, "Consume failed - item is not registered as purchased: " + message);
                }
            }
        };

        //Run all of this on UI thread
        UnityPluginActivity.getCurrent().runOnUiThread(runnableCode);
    }

    //*****************************************************************************
    //* IAB Callbacks
    //*****************************************************************************

    @Override
    public void onIabSetupFinished(IabResult result)
    {
        // Set before the success check so isIabPossible can tell setup not finished from setup
        // finished with failure.
        didSetupFinish = true;
        if (result.isSuccess())
        {
            didSetupFinishWithSuccess = true;
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                "AndroidPurchaseProvider_InitSuccessful", "");
            logDebug(TAG, "Success setting up In-app Billing: " + result);
        }
        else
        {
            didSetupFinishWithSuccess = false;
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                "AndroidPurchaseProvider_InitFailed", "");
            logDebug(TAG, "Problem setting up In-app Billing: " + result);
        }
    }

    /**
     * Builds the product payload and reports owned items in one pass, then sends one final message
     * chosen by queryInventoryState. With two products the payload reads like
     * "2;gems;0.99;Gems;Small pack;noads;1.99;No Ads;Removes ads": the count first, then ID,
     * price, title and description per product.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        // Log.i is not gated by debugLogsEnabled, so this line logs on every callback.
        Log.i(TAG, "onQueryInventoryFinished: " + result + " - state: " + queryInventoryState);
        logDebug(TAG, "onQueryInventoryFinished: " + result + " - state: " + queryInventoryState);

        if (result.isSuccess())
        {
            StringBuffer productsDataStringBuffer = new StringBuffer();
            // Counts the products the inventory holds details for, not the IDs Unity sent.
            int iabItemCount = inv.mSkuMap.size();
            productsDataStringBuffer.append(iabItemCount);
            Iterator<String> productIterator = inv.mSkuMap.keySet().iterator();
            int amountOfRestoredItems = 0;

            logDebug(TAG, "onQueryInventoryFinished: product count: " + iabItemCount);
            while (productIterator.hasNext())
            {
                String currentKey = productIterator.next();
                productsDataStringBuffer.append(SEPARATOR_CHAR + currentKey);
                productsDataStringBuffer.append(SEPARATOR_CHAR + inv.getSkuDetails(currentKey).getPrice());
                productsDataStringBuffer.append(SEPARATOR_CHAR + inv.getSkuDetails(currentKey).getTitle());
                productsDataStringBuffer.append(SEPARATOR_CHAR + inv.getSkuDetails(currentKey).getDescription());

                // Owned items are reported as they are found, so Unity receives these purchase
                // messages before the final message below.
                if (inv.hasPurchase(currentKey) == true)
                {
                    Purchase purchase = inv.getPurchase(currentKey);
                    String resultMessage = generatePurchaseMessage(purchase, currentKey);

                    Boolean isCachedAsConsumable = isIABItemConsumableMap.get(currentKey);
                    if (isCachedAsConsumable != null)
                    {
                        if (isCachedAsConsumable == true)
                        {
                            logDebug(TAG, "Purchase of consumable succeded: " + resultMessage);
                            // An owned consumable is forwarded as a purchase in every query state,
                            // shop request or restore; purchaseFeedbackCallToUnity sends
                            // PurchasePurchased only when the query's response code is 0, and it
                            // also clears purchaseRequestIsInProgress.
                            purchaseFeedbackCallToUnity(result.getResponse(), resultMessage);
                        }
                        else
                        {
                            // Non-consumables count as restored only during a restore, or during a
                            // shop request with shouldAutorestoreOnProductRequest set; otherwise
                            // nothing is sent for them.
                            if (queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS || shouldAutorestoreOnProductRequest)
                            {
                                logDebug(TAG, "Possibly restore item: " + currentKey);
                                purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, resultMessage);
                                amountOfRestoredItems++;
                            }
                        }
                    }
                    else
                    {
                        logDebug(TAG, "Item " + currentKey
                        + " is not in the Map of valid IAB items from Unity (did you update that Map yet?)");
                    }
                }
            }

            // Example: a restore that finds two owned non-consumables sends two PurchaseRestored
            // messages, then RestoreFinished with "2" (COMPLETED); with none owned it sends "1".
            if (queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS)
            {
                if (amountOfRestoredItems == 0)
                {
                    logDebug(TAG, "No items to restore: " + productsDataStringBuffer);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                        "AndroidPurchaseProvider_RestoreFinished",
                        UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE+"");
                }
                else
                {
                    logDebug(TAG, "Restore made. Amount of items that were restored: " + amountOfRestoredItems);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                        "AndroidPurchaseProvider_RestoreFinished", UNITY_IAP_RESTORE_RESULT_COMPLETED+"");
                }
            }
            else
                if (queryInventoryState == QUERY_INVENTORY_STATE_NORMAL)
                {
                    logDebug(TAG, "Product request suceeded: " + productsDataStringBuffer);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                        "AndroidPurchaseProvider_ProductRequestSuccessful", productsDataStringBuffer.toString());
                }
                else
                {
                    // Any other state, such as READY, ends as ProductRequestFailed even though the
                    // query succeeded.
                    logDebug(TAG, "queryInventoryState not handled - state: " + queryInventoryState);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                        "AndroidPurchaseProvider_ProductRequestFailed", "");
                }
        }
        else
        {
            if (queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS)
            {
                logDebug(TAG, "Restore of products failed: " + result);
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                    "AndroidPurchaseProvider_RestoreFinished", UNITY_IAP_RESTORE_RESULT_FAILED+"");
            }
            else
            {
                logDebug(TAG, "Product request failed: " + result.getMessage());
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                    "AndroidPurchaseProvider_ProductRequestFailed", "");
            }
        }

        // Reset on every path, so the next requestProductInfo or restore is accepted after any
        // result.
        queryInventoryState = QUERY_INVENTORY_STATE_READY;
    }

    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        // Read before the result check because on failure the helper may give no purchase, so the
        // last launched ID's flag is the only way to decide on a restore.
        Boolean isCachedAsConsumable = isIABItemConsumableMap.get(lastProductAttemptedBought);

        if (result.isSuccess())
        {
            // On success the purchase's own SKU replaces the last-attempted ID for the lookup.
            Boolean isConsumable = isIABItemConsumableMap.get(purchase.getSku());
            if (isConsumable != null)
            {
                isCachedAsConsumable = isConsumable;
                String resultMessage = generatePurchaseMessage(purchase, purchase.getSku());

                logDebug(TAG, "Purchase succeded: " + resultMessage);
                purchaseFeedbackCallToUnity(result.getResponse(), resultMessage);
            }
            else
            {
                String resultMessage = generatePurchaseMessage(purchase, purchase.getSku());

                logDebug(TAG,
                    "Purchase succeded, but item was not in the map of available items from Unity: " + resultMessage
                    + ". Did you forget to update the list of IABs before initating the purchases?");
                // Unknown IDs are still forwarded as purchased, so Unity hears the result and the
                // progress flag is cleared.
                purchaseFeedbackCallToUnity(result.getResponse(), resultMessage);
            }
        }
        else
        {
            Purchase purchaseFailed = purchase;
            String resultMessage = generatePurchaseMessage(purchaseFailed, lastProductAttemptedBought);

            logDebug(TAG, "Purchase failed: " + result.mMessage + "response code: " + result.mResponse);
            //See if we should treat this Purchase check as a Restore (7 = item already owned)
            if (result.mResponse == 7
                && Boolean.FALSE.equals(isCachedAsConsumable))
            {
                // Example: buying a non-consumable that is already owned fails with 7 and is
                // reported as PurchaseRestored; an owned consumable or unknown ID, whose flag is
                // true or null, gets PurchaseFailed with result "3" instead.
                purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, resultMessage);
            }
            else
            {
                // Failure payload is the four purchase fields plus ';' and the translated result;
                // a cancel (1) with no purchase for "gems" gives "gems;;;;2".
                purchaseFeedbackCallToUnity(result.getResponse(), resultMessage);
            }
        }
    }

    // Called when consumption is complete
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result)
    {
        // Success sends only the order ID to Unity; a failure is logged and Unity gets no message.
        if (result.isSuccess())
        {
            String resultMessage = generatePurchaseMessage(purchase, purchase.getSku());
            logDebug(TAG, "Consume succeded: " + resultMessage);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                "AndroidPurchaseProvider_ConsumeFinished", purchase.getOrderId());
        }
        else
        {
            // lastProductAttemptedBought fills the ID only when purchase is null.
            String resultMessage = generatePurchaseMessage(purchase,  lastProductAttemptedBought);
            logDebug(TAG, "Consume failed: " + result + " message: "+resultMessage);
        }
    }

    /**
     * Forwards every activity result to the helper, which reports false for a result that is not
     * its purchase request.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            logDebug(TAG, "onActivityResult handled by the In App Billing library - this should not happen!");
        }
    }

    //*****************************************************************************
    //* Utility Methods
    //*****************************************************************************

    private String generatePurchaseMessage(Purchase purchase, String productID)
    {
        // Always four ';'-separated fields: SKU, order ID, signature, developer payload. Without a
        // purchase only the given ID is filled, as in "gems;;;", and a null productID is appended
        // as the text null.
        StringBuffer purchaseMessageBuffer = new StringBuffer();
        if (purchase != null)
        {
            //Purchase fields may be null, so empty strings are used instead
            purchaseMessageBuffer.append(purchase.getSku() == null ? "" : purchase.getSku());
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append(purchase.getOrderId() == null ? "" : purchase.getOrderId());
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append(purchase.getSignature() == null ? "" : purchase.getSignature());
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append(purchase.getDeveloperPayload() == null ? "" : purchase.getDeveloperPayload());
        }
        else
        {
            purchaseMessageBuffer.append(productID);
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append("");
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append("");
            purchaseMessageBuffer.append(SEPARATOR_CHAR);
            purchaseMessageBuffer.append("");
        }
        return purchaseMessageBuffer.toString();
    }

    /**
     * The single point where purchase outcomes reach Unity: code 0 sends PurchasePurchased,
     * PURCHASE_RESTORED_CODE sends PurchaseRestored, and any other code sends PurchaseFailed with
     * the translated result appended. Every call clears purchaseRequestIsInProgress first,
     * including calls made for owned items found by an inventory query.
     */
    private void purchaseFeedbackCallToUnity(int purchaseResultcode, String productIDandSignature)
    {
        purchaseRequestIsInProgress = false;

        // 0 = billing result OK
        if (purchaseResultcode == 0)
        {
            logDebug(TAG, "Purchase SUCCEEDED callback made to Unity: " + productIDandSignature);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                "AndroidPurchaseProvider_PurchasePurchased", productIDandSignature);
        }
        else
        {
            if (purchaseResultcode == PURCHASE_RESTORED_CODE)
            {
                logDebug(TAG, "Purchase RESTORED callback made to Unity: " + productIDandSignature);
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                    "AndroidPurchaseProvider_PurchaseRestored", productIDandSignature);
            }
            else
            {
                productIDandSignature = productIDandSignature + SEPARATOR_CHAR;
                productIDandSignature = productIDandSignature + translatePurchaseResultToUnity(purchaseResultcode);
                logDebug(TAG, "Purchase FAILED callback made to Unity: " + productIDandSignature);
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
                    "AndroidPurchaseProvider_PurchaseFailed", productIDandSignature);
            }
        }
    }

    /**
     * Replaces the consumable map and returns the IDs in order. Flags pair with IDs by position
     * and Boolean.valueOf is true only for "true" in any case, so "gems;noads" with "true;false"
     * maps gems to true and noads to false. Each ID needs a flag at its index or
     * listConsumable.get throws IndexOutOfBoundsException; extra flags are ignored, and a
     * duplicate ID keeps its last flag.
     */
    private ArrayList<String> parseProductIDsAndConsumableStatus(final String productIDsAsString,
        final String productIsConsumableAsString)
    {
        //1. The list of consumable items should be cleaned before adding new values
        isIABItemConsumableMap.clear();

        //2. Parse the items IDs
        ArrayList<String> listProductIDS = new ArrayList<String>(Arrays.asList(productIDsAsString.split(SEPARATOR_CHAR)));
        ArrayList<String> listConsumable = new ArrayList<String>(Arrays.asList(productIsConsumableAsString.split(SEPARATOR_CHAR)));

        //3. Keep local consumable items table, so we can know if we should treat the items differently after a purchase is made
        int i = 0;
        for (String productID : listProductIDS)
        {
            isIABItemConsumableMap.put(productID, Boolean.valueOf(listConsumable.get(i)));
            i++;
        }

        logDebug(TAG, "product values from Unity: " + productIDsAsString);
        logDebug(TAG, "product values after parsing on Android: " + listProductIDS);
        logDebug(TAG, "product values from Unity (consumable data): " + productIsConsumableAsString);

        return listProductIDS;
    }

    /**
     * The TAG parameter shadows the field, and callers pass the field. Nothing is logged unless
     * debugLogsEnabled is true.
     */
    private void logDebug(String TAG, String message)
    {
        if (debugLogsEnabled)
        {
            Log.d(TAG, message);
        }
    }
}
