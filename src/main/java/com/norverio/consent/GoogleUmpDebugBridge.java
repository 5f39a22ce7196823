/*
 * Gives Unity a debug inspection of consent setup: in one UI-thread pass it reads the app's
 * manifest metadata, optionally resets stored UMP consent, sets the debug geography that
 * GoogleUmpBridge uses for later requests, and sends the results as OnConsentDebugResult JSON. Any
 * failure is reported through reply with only the exception's simple class name.
 */
package com.norverio.consent;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class GoogleUmpDebugBridge
{
    /**
     * Has to run before GoogleUmpBridge.request for the debug settings it sets to affect that
     * request.
     */
    public static void inspect(final String gameObject, final int operation,
        final boolean reset, final int geography)
    {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            reply(gameObject, operation, "No Unity activity");
            return;
        }
        activity.runOnUiThread(() ->
        {
            try
            {
                final JSONObject json = new JSONObject();
                json.put("Operation", operation);
                final Bundle metadata = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                // A missing metadata bundle or key gives an empty AppId rather than an error.
                json.put("AppId", metadata == null ? "" : metadata.getString(
                    "com.google.android.gms.ads.APPLICATION_ID", ""));
                json.put("AnalyticsDefault", flag(metadata,
                    "firebase_analytics_collection_enabled"));
                json.put("AnalyticsStorageDefault", flag(metadata,
                    "google_analytics_default_allow_analytics_storage"));
                json.put("AdStorageDefault", flag(metadata,
                    "google_analytics_default_allow_ad_storage"));
                json.put("AdUserDataDefault", flag(metadata,
                    "google_analytics_default_allow_ad_user_data"));
                json.put("AdPersonalizationDefault", flag(metadata,
                    "google_analytics_default_allow_ad_personalization_signals"));

                // Stored consent is reset before the debug settings are replaced, so the next
                // request starts from a fresh state.
                if (reset)
                {
                    UserMessagingPlatform.getConsentInformation(activity).reset();
                }
                json.put("Reset", reset);

                // Only these debug geography values enable forced-testing debug settings.
                final boolean debugGeography = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                    || geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
                    || geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER;
                // Any other geography value clears debugSettings, so calling inspect again with,
                // for example, 0 turns debug mode off for later requests.
                GoogleUmpBridge.debugSettings = debugGeography
                    ? new ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(geography).setForceTesting(true).build()
                    : null;
                json.put("Geography", debugGeography ? geography
                    : ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
                // Short-circuits when debug mode is off, because debugSettings is null then.
                json.put("TestDevice", debugGeography
                    && GoogleUmpBridge.debugSettings.isTestDevice());
                UnityPlayer.UnitySendMessage(gameObject, "OnConsentDebugResult", json.toString());
            }
            catch (Exception error)
            {
                reply(gameObject, operation, error.getClass().getSimpleName());
            }
        });
    }

    /**
     * Gives "missing" when the key is absent, "true" or "false" for a boolean, and "invalid type"
     * for any other stored type, such as a string "true".
     */
    private static String flag(final Bundle metadata, final String key)
    {
        if (metadata == null || !metadata.containsKey(key)) return "missing";
        final Object value = metadata.get(key);
        return value instanceof Boolean ? value.toString() : "invalid type";
    }

    /**
     * Errors while sending are swallowed, because this is already the error path and has nowhere
     * else to report.
     */
    private static void reply(final String gameObject, final int operation, final String error)
    {
        try
        {
            final JSONObject json = new JSONObject();
            json.put("Operation", operation);
            json.put("Error", error);
            UnityPlayer.UnitySendMessage(gameObject, "OnConsentDebugResult", json.toString());
        }
        catch (Exception ignored) { }
    }
}
