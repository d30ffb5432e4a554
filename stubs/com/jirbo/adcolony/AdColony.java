package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AdColony ad service's SDK; the ad network is not part of this project. It keeps
 * the app's configured zones, its IDs and the V4VC listeners. What a V4VC zone rewards is the ad
 * network's side: setV4VCZone gives it, as the network's dashboard would.
 */
public class AdColony {
    static final List<String> zoneIDs = new ArrayList<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    static final Map<String, V4VCZone> v4vcZones = new HashMap<String, V4VCZone>();
    private static String customID = "";
    private static String deviceID = "";

    /** What a V4VC zone rewards, and the views counted in it. */
    static class V4VCZone {
        String currencyName;
        int amount;
        int viewsPerReward;
        int viewsLeftToday;
        int viewsTowardReward;
    }

    /** Starts the SDK afresh for the app and its zones. */
    public static void configure(Activity activity, String clientOptions, String appId, String... zones) {
        zoneIDs.clear();
        v4vcListeners.clear();
        for (String zone : zones) {
            zoneIDs.add(zone);
        }
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    /** The ad network's side: makes zoneID a V4VC zone with these rewards. */
    public static void setV4VCZone(String zoneID, String currencyName, int amount, int viewsPerReward,
            int viewsLeftToday) {
        V4VCZone zone = new V4VCZone();
        zone.currencyName = currencyName;
        zone.amount = amount;
        zone.viewsPerReward = viewsPerReward;
        zone.viewsLeftToday = viewsLeftToday;
        v4vcZones.put(zoneID, zone);
    }

    public static void setCustomID(String id) {
        customID = id;
    }

    public static String getCustomID() {
        return customID;
    }

    public static void setDeviceID(String id) {
        deviceID = id;
    }

    public static String getDeviceID() {
        return deviceID;
    }
}
