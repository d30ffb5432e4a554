package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's video-for-virtual-currency ad. Its zone's rewards come from
 * AdColony.setV4VCZone; a zone without them has no views available. Each view played counts
 * toward the reward, which the V4VC listeners hear once a zone's views per reward are reached.
 * No person is there to answer the confirmation and results dialogs, so none is shown.
 */
public class AdColonyV4VCAd extends AdColonyAd {
    /** An ad in the first configured zone. */
    public AdColonyV4VCAd() {
        this(AdColony.zoneIDs.isEmpty() ? null : AdColony.zoneIDs.get(0));
    }

    public AdColonyV4VCAd(String zoneID) {
        super(zoneID);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public AdColonyV4VCAd withConfirmationDialog(boolean show) {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog(boolean show) {
        return this;
    }

    private AdColony.V4VCZone zone() {
        AdColony.V4VCZone zone = AdColony.v4vcZones.get(zoneID);
        return zone != null ? zone : new AdColony.V4VCZone();
    }

    public int getAvailableViews() {
        return zone().viewsLeftToday;
    }

    public String getRewardName() {
        return zone().currencyName;
    }

    public int getRewardAmount() {
        return zone().amount;
    }

    public int getViewsPerReward() {
        return zone().viewsPerReward;
    }

    public int getRemainingViewsUntilReward() {
        return zone().viewsPerReward - zone().viewsTowardReward;
    }

    @Override
    void played() {
        AdColony.V4VCZone zone = zone();
        zone.viewsLeftToday--;
        zone.viewsTowardReward++;
        if (zone.viewsTowardReward >= zone.viewsPerReward) {
            zone.viewsTowardReward = 0;
            AdColonyV4VCReward reward = new AdColonyV4VCReward(true, zone.amount);
            for (AdColonyV4VCListener v4vcListener : AdColony.v4vcListeners) {
                v4vcListener.onAdColonyV4VCReward(reward);
            }
        }
    }
}
