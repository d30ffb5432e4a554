/*
 * Drives IABBridge under Robolectric against an InAppBillingServiceStandIn that lists two
 * products, and checks, by message name through UnityHost, what the bridge sends to Unity. Each
 * test decides whether the store answers the bind, because init succeeds only after bindStore has
 * registered it. The outcomes checked follow from IabHelper: purchases that the store adds fail
 * signature checking and so are never restored, and a cancelled purchase flow is reported as a
 * failure.
 */
package com.draderel.androidiablibrary;

import static com.draderel.frisbee2.UnityHost.call;
import static com.draderel.frisbee2.UnityHost.logged;
import static com.draderel.frisbee2.UnityHost.sent;
import static com.draderel.frisbee2.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.draderel.frisbee2.UnityHost;
import com.draderel.frisbee2.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IABBridgeTest
{
    private UnityPlayerActivity activity;
    private InAppBillingServiceStandIn store;
    private IABBridge bridge;

    @Before
    public void setUp()
    {
        activity = UnityHost.start();
        // The store is built with the running activity, which is the one the purchase tests later
        // read intent sender requests from.
        store = new InAppBillingServiceStandIn(activity);
        store.addProduct("coins", "$0.99", "Coins", "A bag of coins");
        store.addProduct("noads", "$1.99", "No Ads", "Removes the ads");
        bridge = new IABBridge();
    }

    /** The host's part: the Play Store's billing service answers bindService. */
    private void bindStore()
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric answers a bindService for exactly this intent with this component and
        // binder; without it, setup ends in BILLING_UNAVAILABLE, as initFailsWithoutBillingService
        // expects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private void init() throws Exception
    {
        bindStore();
        // call invokes the bridge method by name with these arguments, the way the game scripts
        // do.
        call(bridge, "init", "");
        // Setup answers through the connection callback, so the test waits for the bridge's
        // success message instead of checking straight after init.
        waitFor("AndroidPurchaseProvider_InitSuccessful");
    }

    @Test
    public void initSucceedsWithTheBillingService() throws Exception
    {
        assertFalse(bridge.isIabPossible());
        init();
        assertTrue(bridge.isIabPossible());
    }

    @Test
    public void initFailsWithoutBillingService() throws Exception
    {
        // No bindStore here, so IabHelper's setup reports failure.
        call(bridge, "init", "");
        waitFor("AndroidPurchaseProvider_InitFailed");
        assertFalse(bridge.isIabPossible());
    }

    @Test
    public void productRequestSendsTheDetailsOfListedProducts() throws Exception
    {
        // Before init, the request fails at once with an empty message.
        bridge.requestProductInfo("coins;noads", "true;false");
        assertEquals(Collections.singletonList(""), sent("AndroidPurchaseProvider_ProductRequestFailed"));

        init();
        // The unlisted sku is asked for but gets no details, so the message counts 2 products and
        // then lists their semicolon-separated fields.
        bridge.requestProductInfo("coins;noads;unlisted", "true;false;true");
        String products = waitFor("AndroidPurchaseProvider_ProductRequestSuccessful").get(0);

        assertTrue(products, products.startsWith("2;"));
        assertTrue(products, products.contains(";coins;$0.99;Coins;A bag of coins"));
        assertTrue(products, products.contains(";noads;$1.99;No Ads;Removes the ads"));
    }

    @Test
    public void forcedProductListDecidesWhatFinishPurchaseConsumes() throws Exception
    {
        init();
        // Debug logs must be on for bridgeLogged to find these lines.
        bridge.debugLogsEnabled = true;
        // The forced list decides which skus count as consumable (true) without asking the store.
        bridge.forceUpdateProductList("coins;noads", "true;false");

        bridge.finishPurchase("noads", "order-2");
        assertTrue(bridgeLogged("Item is NOT consumable"));
        bridge.finishPurchase("coins", "order-1");
        assertTrue(bridgeLogged("Item is consumable, passing on to consume item: coins"));
        // Nothing is owned, so no consume is started.
        assertTrue(bridgeLogged("Consume failed - item is not registered as purchased"));
        // Runs any posted main-looper work, so a consume result would already have been sent if a
        // consume had started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("AndroidPurchaseProvider_ConsumeFinished").isEmpty());
    }

    @Test
    public void restoreFindsNoPurchaseWithoutValidSignature() throws Exception
    {
        init();
        // Restore returns true at once and finishes later, so the message is awaited.
        assertTrue(bridge.restoreNonConsumablePurchases("coins;noads", "true;false"));
        assertEquals(Arrays.asList("1"), waitFor("AndroidPurchaseProvider_RestoreFinished"));

        // Even once the store reports noads as owned, its purchase fails signature checking in
        // queryPurchases, so no PurchaseRestored is sent.
        store.addOwnedPurchase("noads", "order-3");
        ShadowLog.clear();
        bridge.restoreNonConsumablePurchases("coins;noads", "true;false");
        assertEquals(Arrays.asList("1"), waitFor("AndroidPurchaseProvider_RestoreFinished"));
        assertTrue(sent("AndroidPurchaseProvider_PurchaseRestored").isEmpty());
    }

    @Test
    public void cancelledPurchaseFlowSendsPurchaseFailed() throws Exception
    {
        init();
        bridge.forceUpdateProductList("coins;noads", "true;false");

        // Only the first start opens a flow; the two later starts return false, and the last
        // request recorded is still the coins flow.
        assertTrue(bridge.startPurchase("coins"));
        assertFalse(bridge.startPurchase("noads"));
        assertFalse(bridge.startPurchase("noads"));
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The bridge's request code; handleActivityResult matches the result against it.
        assertEquals(10001, request.requestCode);

        // A cancel with no data is the case that handleActivityResult reports as USER_CANCELLED
        // before it reads data.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("coins;;;;2"), sent("AndroidPurchaseProvider_PurchaseFailed"));
    }

    @Test
    public void ownedProductOutsideTheListFailsAsAlreadyOwned() throws Exception
    {
        // The store owns noads before init, and no product list is forced in this test.
        store.addOwnedPurchase("noads", "order-4");
        init();

        // startPurchase returns true, yet the bridge sends PurchaseFailed ending in 3 instead of
        // opening a purchase screen.
        assertTrue(bridge.startPurchase("noads"));
        assertEquals(Arrays.asList("noads;;;;3"), sent("AndroidPurchaseProvider_PurchaseFailed"));
    }

    @Test
    public void cookieIsThePurchasesDeveloperPayload() throws Exception
    {
        init();
        bridge.forceUpdateProductList("coins;noads", "true;false");

        assertTrue(bridge.startPurchase("noads", "cookie-7"));
        // Sending the recorded intent sender starts the store's purchase screen, whose extras show
        // what getBuyIntent received.
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("noads", purchaseScreen.getStringExtra("sku"));
        assertEquals("cookie-7", purchaseScreen.getStringExtra("developerPayload"));
    }

    private static boolean bridgeLogged(String text)
    {
        // Matches by substring against everything logged under the IABBridge tag during the test.
        return logged("IABBridge").stream().anyMatch(line -> line.contains(text));
    }
}
