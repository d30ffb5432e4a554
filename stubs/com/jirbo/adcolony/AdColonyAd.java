package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK's ad. show() plays it on the main thread after the caller returns:
 * in a configured zone the listener hears it start and then finish shown; in any other zone there
 * is no fill and it finishes not shown.
 */
public abstract class AdColonyAd {
    final String zoneID;
    AdColonyAdListener listener;
    private boolean shown = false;
    private boolean noFill = false;

    AdColonyAd(String zoneID) {
        this.zoneID = zoneID;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                noFill = !AdColony.zoneIDs.contains(zoneID);
                if (!noFill) {
                    if (listener != null) {
                        listener.onAdColonyAdStarted(AdColonyAd.this);
                    }
                    played();
                    shown = true;
                }
                if (listener != null) {
                    listener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                }
            }
        });
    }

    /** Called when the ad has played to the end, before its attempt finishes. */
    void played() {
    }

    public boolean shown() {
        return shown;
    }

    public boolean notShown() {
        return !shown;
    }

    /**
     * Always false in this stub, whereas the AdColony SDK reports true when the viewer skipped the
     * video.
     */
    public boolean skipped() {
        return false;
    }

    /**
     * Always false in this stub, whereas the AdColony SDK reports true when the viewer backed out
     * of the ad.
     */
    public boolean canceled() {
        return false;
    }

    public boolean noFill() {
        return noFill;
    }
}
