/*
 * Stand-in for the form error of Google's User Messaging Platform, an ad consent service that is
 * not rebuilt here.
 */
package com.google.android.ump;

public final class FormError
{
    private final int errorCode;
    private final String message;

    FormError(final int errorCode, final String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }
}
