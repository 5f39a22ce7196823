/*
 * Stand-in for the consent information of Google's User Messaging Platform, an ad consent service
 * that is not rebuilt here. An update fails when the app's manifest has no
 * com.google.android.gms.ads.APPLICATION_ID; otherwise consent and privacy options become required
 * when the request's debug settings force testing in the EEA or a regulated US state, and not
 * required elsewhere. It writes nothing to shared preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ConsentInformation
{
    public static final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    final Context application;
    private int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation(final Context application)
    {
        this.application = application;
    }

    public int getConsentStatus()
    {
        return consentStatus;
    }

    public boolean canRequestAds()
    {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return privacyOptions;
    }

    public void requestConsentInfoUpdate(final Activity activity, final ConsentRequestParameters parameters,
        final OnConsentInfoUpdateSuccessListener success, final OnConsentInfoUpdateFailureListener failure)
    {
        UserMessagingPlatform.later(() ->
        {
            if (!hasAppId(activity))
            {
                failure.onConsentInfoUpdateFailure(new FormError(1,
                    "No com.google.android.gms.ads.APPLICATION_ID in the manifest."));
                return;
            }
            final ConsentDebugSettings debug = parameters.debugSettings;
            final boolean required = debug != null && debug.forceTesting
                && (debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                    || debug.geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE);
            // The real SDK takes these statuses from its server's answer. Here both are always set
            // together, so required consent always comes with required privacy options, and
            // OBTAINED is never reached.
            consentStatus = required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            privacyOptions = required ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public void reset()
    {
        consentStatus = ConsentStatus.UNKNOWN;
        privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    private static boolean hasAppId(final Activity activity)
    {
        try
        {
            final Bundle metadata = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metadata != null && metadata.getString("com.google.android.gms.ads.APPLICATION_ID") != null;
        }
        catch (PackageManager.NameNotFoundException error)
        {
            return false;
        }
    }
}
