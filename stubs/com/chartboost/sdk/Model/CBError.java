package com.chartboost.sdk.Model;

/** Stand-in for the Chartboost SDK's errors, with the impression errors its stand-in reports. */
public class CBError {
    /**
     * The SDK's enum has more values than these two.
     */
    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        NO_AD_FOUND
    }
}
