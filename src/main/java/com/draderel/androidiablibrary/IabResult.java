/*
 * Pairs a billing code with a message, and the constructor appends the code to the message: new
 * IabResult(-1005, "User canceled.") reads "User canceled. (response: -1005)". Only code 0 counts
 * as success.
 */
package com.draderel.androidiablibrary;

/**
 * The outcome of an in-app billing operation: a billing response code (0 is success) or one of
 * IabHelper's negative helper codes, with a message.
 */
public class IabResult
{
    int mResponse;
    String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        return "IabResult: " + getMessage();
    }
}
