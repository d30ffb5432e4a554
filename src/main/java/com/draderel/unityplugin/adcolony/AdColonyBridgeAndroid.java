/*
 * Bridges Unity game code to the AdColony SDK. Calls that change SDK state are posted to the UI
 * thread of UnityPlayer.currentActivity, and SDK listener events are sent back to a Unity object
 * through UnitySendMessage as semicolon-separated strings. _currentAd and _currentZoneID track the
 * single ad in progress. playVideoAdForZoneWithPopups sets them, onAdColonyAdAttemptFinished
 * clears them, and reward and start messages use them to tag the zone. configure takes effect only
 * on its first call.
 */
package com.draderel.unityplugin.adcolony;

import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.unity3d.player.UnityPlayer;

public class AdColonyBridgeAndroid implements AdColonyAdListener, AdColonyV4VCListener {

    private static final String ADCOLONY_ANDROID_BRIDGE = "AdColony Android Bridge"; 

    /**
     * Unity GameObject that receives every callback below; each CALLBACK_ constant is a method
     * name on that object.
     */
    private final String ADCOLONY_CALLBACK_RECEIVER_NAME = "AdColonyBridgeReceiver";

    /**
     * Separates fields in callback payloads; a field that itself contains ';' would add an extra
     * split point for the receiver.
     */
    private final String PARAMETER_SEPARATOR = ";";

    private final String CALLBACK_onAdAttemptFinished = "_callback_onAdAttemptFinished";
    private final String CALLBACK_onAdStartedInZone = "_callback_onAdStartedInZone";
    private final String CALLBACK_onV4VCReward = "_callback_onV4VCReward";
    private final String CALLBACK_onAdAvailabilityChange = "_callback_onAdAvailabilityChange";

    /**
     * Non-null while an ad requested through this bridge is in progress; canShowNewAd relies on it
     * being null again after the attempt finishes.
     */
    private AdColonyAd _currentAd = null;
    private String _currentZoneID = "";
    private boolean _configured = false;
    /**
     * Global switch ANDed with the per-call popup flags, so false suppresses both V4VC dialogs
     * whatever the caller asks for.
     */
    public boolean activatePopups = true;

    public boolean debugLogEnabled = true;
    public boolean errorLogEnabled = true;

    public AdColonyBridgeAndroid() {
    }

    private boolean canShowNewAd(){
        return _currentAd == null;
    }

    private void log(String msg){
        if(debugLogEnabled)
            Log.i(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid: " + msg);
    }

    private void logErr(String msg){
        if(errorLogEnabled)
            Log.e(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid: " + msg);
    }

    public void configure(final String appId, final String[] zoneIDs){
        Log.i("AdColonyBridgeAndroid", "AdColonyBridgeAndroid.configure");
        // _configured is set on the calling thread before posting, so a second call is ignored
        // even if the first runnable has not run yet.
        if(_configured) {
            Log.w(ADCOLONY_ANDROID_BRIDGE, "AdColonyBridgeAndroid has already been configured. Ignoring new parameters." );
            Log.w(ADCOLONY_ANDROID_BRIDGE, "Do not call configure() more than once." );
        } else {
            _configured = true;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AdColony.configure(UnityPlayer.currentActivity, "", appId, zoneIDs);
                    // Registers this object so onAdColonyV4VCReward receives reward events;
                    // ad-level listeners are attached per ad instead.
                    AdColony.addV4VCListener(AdColonyBridgeAndroid.this);
                }
            });
        }
    }

    public void setCustomID(final String customID){
        log("setCustomID");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdColony.setCustomID(customID);
            }
        });
    }

    public String getCustomID(){
        log("getCustomID");
        // Read directly on the calling thread, so a setCustomID still queued on the UI thread is
        // not reflected yet.
        return AdColony.getCustomID();
    }

    public void setDeviceID(final String deviceID){
        log("setDeviceID");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdColony.setDeviceID(deviceID);
            }
        });
    }

    public String getDeviceID(){
        log("getDeviceID");
        return AdColony.getDeviceID();
    }

    /**
     * Prefers a V4VC ad when the zone has views left, otherwise plays a plain video ad. For
     * example, prePopupV4VC=true with activatePopups=false gives no confirmation dialog.
     */
    public void playVideoAdForZoneWithPopups(final String zoneID, final boolean prePopupV4VC, final boolean postPopupV4VC){
        log("playVideoAdForZoneWithPopups");
        if(canShowNewAd()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again here: a request posted earlier may have started an ad after the check above.
                    if(!canShowNewAd()){
                        logErr("Already showing an ad.");
                        return;
                    }
                    AdColonyV4VCAd adV4VC = new AdColonyV4VCAd(zoneID).withListener(AdColonyBridgeAndroid.this);
                    if (adV4VC.getAvailableViews() > 0 ) {
                        // State is recorded before show() so the started and finished callbacks
                        // can match this ad by identity.
                        _currentAd = adV4VC;
                        _currentZoneID = zoneID;
                        adV4VC
                            .withConfirmationDialog(prePopupV4VC && activatePopups)
                            .withResultsDialog(postPopupV4VC && activatePopups).show();
                    } else {
                        AdColonyVideoAd ad = new AdColonyVideoAd(zoneID).withListener(AdColonyBridgeAndroid.this);
                        _currentAd = ad;
                        _currentZoneID = zoneID;
                        ad.show();
                    }
                }
            });
        }else {
            logErr("Already showing an ad.");
        }
    }

    public boolean isVirtualCurrencyRewardAvailableForZone(final String zoneID){
        log("isVirtualCurrencyRewardAvailableForZone");
        AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
        // A fresh ad object is built per query; any views left count as an available reward.
        return (ad.getAvailableViews() > 0); 
    }

    public String getVirtualCurrencyNameForZone(final String zoneID){
        log("getVirtualCurrencyNameForZone");
        AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
        return ad.getRewardName();
    }

    public int getVirtualCurrencyRewardsAvailableTodayForZone(final String zoneID){
        log("getVirtualCurrencyRewardsAvailableTodayForZone");
        logErr("This implementation is questionable.");
        AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
        return ad.getAvailableViews();
    }

    public int getVirtualCurrencyRewardAmountForZone(final String zoneID){
        log("getVirtualCurrencyRewardAmountForZone");
        logErr("This implementation is questionable.");
        AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
        return ad.getRewardAmount();
    }

    public int getVideosPerReward(final String currencyName){
        log("getVideosPerReward");
        logErr("This implementation is questionable.");
        // currencyName is not used; the zone-less constructor is queried instead.
        AdColonyV4VCAd ad = new AdColonyV4VCAd();
        return ad.getViewsPerReward();
    }

    public int getVideoCreditBalance(final String currencyName){
        log("getVideoCreditBalance");
        logErr("This implementation is questionable.");
        AdColonyV4VCAd ad = new AdColonyV4VCAd();
        // Credits earned toward the next reward. For example, 3 views per reward with 1 still
        // remaining gives 2.
        return ad.getViewsPerReward() - ad.getRemainingViewsUntilReward();
    }

    public boolean videoAdCurrentlyRunning(){
        log("videoAdCurrentlyRunning");
        logErr("This implementation is questionable.");
        // Reflects only ads started through playVideoAdForZoneWithPopups, not ads shown by other
        // callers.
        return _currentAd != null;
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        log("onAdColonyV4VCReward");
        AdColonyV4VCAd currentV4VC = null;
        // The reward name is filled in only when the tracked ad is V4VC; otherwise that field
        // stays empty.
        if(_currentAd instanceof AdColonyV4VCAd)
            currentV4VC = (AdColonyV4VCAd) _currentAd;
        StringBuilder unitymsg = new StringBuilder();
        // Payload is success flag (1 or 0), reward name, amount, zone, for example
        // "1;Coins;10;zone1".
        unitymsg.append(reward.success() ? 1 : 0);
        unitymsg.append(PARAMETER_SEPARATOR);
        unitymsg.append(currentV4VC != null ? currentV4VC.getRewardName() : "");
        unitymsg.append(PARAMETER_SEPARATOR);
        unitymsg.append(reward.amount());
        unitymsg.append(PARAMETER_SEPARATOR);
        unitymsg.append(_currentZoneID);
        UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onV4VCReward, unitymsg.toString());
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad){
        log("onAdColonyAdAttemptFinished");
        // Identity comparison; an event for any other ad is only logged and leaves the tracked
        // state untouched.
        if(ad == _currentAd){
            StringBuilder unitymsg = new StringBuilder();
            // Payload is shown flag (1 or 0), zone, then a free-text status summary meant for
            // reading rather than parsing.
            unitymsg.append(ad.shown() ? 1 : 0);
            unitymsg.append(PARAMETER_SEPARATOR);
            unitymsg.append(_currentZoneID);
            unitymsg.append(PARAMETER_SEPARATOR);
            unitymsg.append(" Shown:" + ad.shown());
            unitymsg.append(" NotShown:" + ad.notShown());
            unitymsg.append(" Skipped:" + ad.skipped());
            unitymsg.append(" Cancelled:" + ad.canceled());
            unitymsg.append(" NoFill:" + ad.noFill());

            // Cleared before notifying Unity so that a new ad can be requested in response to this
            // message.
            _currentAd = null;
            _currentZoneID = "";

            UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onAdAttemptFinished, unitymsg.toString());
            log( unitymsg.toString() );
        } else { 
            logErr("Received onAdColonyAdAttemptFinished for a different ad than expected.");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad){
        Log.i(ADCOLONY_ANDROID_BRIDGE, "onAdColonyAdStarted");
        log("onAdColonyAdStarted");
        // A mismatch is only logged; the message is still sent with whatever zone is currently
        // tracked.
        if(_currentAd != ad){
            logErr("Received onAdColonyAdStarted for a different ad than expected.");
        }
        UnityPlayer.UnitySendMessage(ADCOLONY_CALLBACK_RECEIVER_NAME, CALLBACK_onAdStartedInZone, _currentZoneID );
    }
}
