/*
 * Holds one int code for a license check outcome, starting at CHECK_UNDEFINED. Each setter
 * overwrites the previous code.
 */
package com.dalrevio.moneydroid.licensing;

/**
 * Contains results from license checks.
 */
public class UniversalLicenseResult
{
    public static final int CHECK_ALLOW = 1;
    public static final int CHECK_DENY = 2;
    public static final int CHECK_ERROR = -1;
    public static final int CHECK_UNDEFINED = 0;
    
    private int result = CHECK_UNDEFINED;
    
    public int getResult ()
    {
        return result;
    }
    public boolean isResultAllowed ()
    {
        return result==CHECK_ALLOW;
    }
    /**
     * CHECK_ERROR and CHECK_UNDEFINED make both this and isResultAllowed return false.
     */
    public boolean isResultDenied ()
    {
        return result==CHECK_DENY;
    }
    /**
     * Accepts any int without checking, so a value outside the four constants makes both queries
     * false.
     */
    public void setResult (int result)
    {
        this.result = result;
    }
    
    public void setResultAllow()
    {
        result = CHECK_ALLOW;
    }
    
    public void setResultDeny()
    {
        result = CHECK_DENY;
    }
    
    public void setResultError()
    {
        result = CHECK_ERROR;
    }
    
    public void setResultUndefined()
    {
        result = CHECK_UNDEFINED;
    }
}
