package com.jirbo.adcolony;

/** Stand-in for the AdColony SDK's plain video ad. */
public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneID) {
        super(zoneID);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }
}
