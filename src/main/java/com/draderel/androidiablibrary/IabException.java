/*
 * Wraps a failed billing outcome as a checked exception: the constructor builds an IabResult from
 * the same code and message, and getResult hands that result back.
 */
package com.draderel.androidiablibrary;

/**
 * Thrown by the synchronous IabHelper calls; carries the failed IabResult.
 */
public class IabException extends Exception
{
    private IabResult mResult;

    public IabException(int response, String message)
    {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult()
    {
        return mResult;
    }
}
