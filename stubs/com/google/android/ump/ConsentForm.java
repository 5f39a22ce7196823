/*
 * Stand-in for the consent form of Google's User Messaging Platform, an ad consent service that is
 * not rebuilt here; only its dismissed listener is used.
 */
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }
}
