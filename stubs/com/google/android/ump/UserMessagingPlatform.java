/*
 * Stand-in for Google's User Messaging Platform, an ad consent service that is not rebuilt here.
 * It keeps one ConsentInformation per application and answers every listener later on the main
 * thread, never inside the call. Nobody can answer a form here, so a form is dismissed with no
 * error and leaves the consent status as it is.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform
{
    private static ConsentInformation information;

    public static ConsentInformation getConsentInformation(final Context context)
    {
        final Context application = context.getApplicationContext();
        if (information == null || information.application != application)
        {
            information = new ConsentInformation(application);
        }
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(final Activity activity,
        final ConsentForm.OnConsentFormDismissedListener listener)
    {
        later(() -> listener.onConsentFormDismissed(null));
    }

    /**
     * Fails when the last update did not find privacy options required.
     */
    public static void showPrivacyOptionsForm(final Activity activity,
        final ConsentForm.OnConsentFormDismissedListener listener)
    {
        final ConsentInformation information = getConsentInformation(activity);
        later(() -> listener.onConsentFormDismissed(information.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ? null
            : new FormError(3, "Privacy options are not required.")));
    }

    static void later(final Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
