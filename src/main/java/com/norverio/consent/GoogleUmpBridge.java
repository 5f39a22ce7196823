/*
 * Bridges Unity to Google's User Messaging Platform, so that a call from the game runs a consent
 * update and form flow on the UI thread and always answers with one JSON message, OnConsentResult,
 * sent to the named game object. request drives the flow, and every ending, whether success,
 * error, timeout or rejection, goes through finish or send. send takes a snapshot of the consent
 * status and the privacy strings stored in default shared preferences. The static busy flag lets
 * only one flow run at a time, and debugSettings is shared with GoogleUmpDebugBridge, which sets
 * it.
 */
package com.norverio.consent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class GoogleUmpBridge
{
    /**
     * Assigned by GoogleUmpDebugBridge.inspect, which is why it is package-private; while it is
     * null, requests are built without debug settings.
     */
    static ConsentDebugSettings debugSettings;
    /**
     * Set to true when a flow starts and cleared by finish, by the timeout task or by a catch
     * path, so every ending must clear it or later requests are rejected; it is only touched on
     * the UI thread.
     */
    private static boolean busy;
    /**
     * Covers only the consent info update; once the update answers, the consent form may take as
     * long as it needs.
     */
    private static final long UPDATE_TIMEOUT_MS = 20000L;

    /**
     * Never returns a value; the result always arrives later as an OnConsentResult message tagged
     * with operation, so the caller can match replies to calls.
     */
    public static void request(final String gameObject, final int operation,
        final boolean force, final boolean underAge)
    {
        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
        {
            // With no activity and no consent information, the snapshot reports status 0 and empty
            // preference values.
            send(gameObject, operation, null, null, "activity", -1, "No foreground Unity activity.");
            return;
        }

        // The rest of the flow runs on the UI thread because the consent forms need a live
        // activity.
        currentActivity.runOnUiThread(() ->
        {
            final ConsentInformation information;
            try
            {
                information = UserMessagingPlatform.getConsentInformation(currentActivity);
            }
            catch (Exception error)
            {
                send(gameObject, operation, currentActivity, null, "information", -1, error.toString());
                return;
            }

            // A rejection uses stage "presentation", which also makes send report CanRequestAds as
            // false.
            if (busy || currentActivity.isFinishing() || currentActivity.isDestroyed())
            {
                send(gameObject, operation, currentActivity, information, "presentation", -1,
                    "Consent presentation unavailable.");
                return;
            }

            busy = true;
            try
            {
                // force skips the info update and its timeout and opens the privacy options form
                // directly; its callback still clears busy through finish.
                if (force)
                {
                    UserMessagingPlatform.showPrivacyOptionsForm(currentActivity, error ->
                        finish(gameObject, operation, currentActivity, information, "privacy-options", error));
                    return;
                }

                final ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(underAge);
                if (debugSettings != null) builder.setConsentDebugSettings(debugSettings);
                final ConsentRequestParameters parameters = builder.build();
                // Shared between the timeout and the update callbacks so only the first one reports.
                final boolean[] completed = new boolean[1];
                final Handler timeout = new Handler(Looper.getMainLooper());
                final Runnable timeoutTask = () ->
                {
                    if (completed[0]) return;
                    completed[0] = true;
                    busy = false;
                    send(gameObject, operation, currentActivity, information, "timeout", -2,
                        "Consent update timed out.");
                };
                // If the update gives no answer within 20000 ms, the timeout task reports stage
                // "timeout" with code -2 and clears busy, and any callback that arrives later
                // returns without reporting.
                timeout.postDelayed(timeoutTask, UPDATE_TIMEOUT_MS);
                information.requestConsentInfoUpdate(
                    currentActivity,
                    parameters,
                    () ->
                    {
                        // The pending timeout is removed first, so it cannot fire while the form
                        // is loading.
                        timeout.removeCallbacks(timeoutTask);
                        if (completed[0]) return;
                        completed[0] = true;
                        try
                        {
                            // When the form closes, finish reports success with stage "" and code
                            // 0 if error is null, so success and failure share one message shape.
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(currentActivity,
                                error -> finish(gameObject, operation, currentActivity, information, "form", error));
                        }
                        catch (Exception error)
                        {
                            busy = false;
                            send(gameObject, operation, currentActivity, information, "form", -1, error.toString());
                        }
                    },
                    error ->
                    {
                        timeout.removeCallbacks(timeoutTask);
                        if (completed[0]) return;
                        completed[0] = true;
                        finish(gameObject, operation, currentActivity, information, "update", error);
                    }
                );
            }
            catch (Exception error)
            {
                // Catches anything thrown while the flow is being started; busy is cleared here
                // because no callback will run to clear it.
                busy = false;
                send(gameObject, operation, currentActivity, information, "native", -1, error.toString());
            }
        });
    }

    /**
     * Clears busy and turns a null FormError into success (stage "", code 0, message "");
     * otherwise it reports the given stage with the UMP error code and message.
     */
    private static void finish(final String gameObject, final int operation, final Activity activity,
        final ConsentInformation information, final String stage, final FormError error)
    {
        busy = false;
        send(gameObject, operation, activity, information, error == null ? "" : stage,
            error == null ? 0 : error.getErrorCode(), error == null ? "" : error.getMessage());
    }

    /**
     * The snapshot is taken at send time, so on success it reflects the state after the form has
     * closed.
     */
    private static void send(final String gameObject, final int operation, final Activity activity,
        final ConsentInformation information, final String stage, final int errorCode,
        final String errorMessage)
    {
        try
        {
            final JSONObject json = new JSONObject();
            json.put("Operation", operation);
            // Null information reads as 0; REQUIRED, NOT_REQUIRED and OBTAINED map to 1, 2 and 3,
            // and any other value also maps to 0.
            final int status = information == null ? 0 : information.getConsentStatus();
            json.put("Status", status == ConsentInformation.ConsentStatus.REQUIRED ? 1
                : status == ConsentInformation.ConsentStatus.NOT_REQUIRED ? 2
                : status == ConsentInformation.ConsentStatus.OBTAINED ? 3 : 0);
            json.put("CanRequestAds",
                !"presentation".equals(stage) && information != null && information.canRequestAds());
            json.put("PrivacyOptionsRequired", information != null
                && information.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);

            // With no activity, preferences stays null, and the readers return -1 or "" for every
            // key.
            final SharedPreferences preferences = activity == null ? null
                : PreferenceManager.getDefaultSharedPreferences(activity);
            json.put("GdprApplies", readInt(preferences, "IABTCF_gdprApplies", -1));
            json.put("ConsentMode", readString(preferences, "UMP_consentModeValues"));
            json.put("PurposeConsents", readString(preferences, "IABTCF_PurposeConsents"));
            json.put("AdditionalConsent", readString(preferences, "IABTCF_AddtlConsent"));
            json.put("UsPrivacy", readString(preferences, "IABUSPrivacy_String"));
            final String gpp = readString(preferences, "IABGPP_HDR_GppString");
            // HasGpp is true exactly when the stored GPP string is not empty.
            json.put("HasGpp", !gpp.isEmpty());
            json.put("Gpp", gpp);

            json.put("ErrorStage", stage);
            json.put("ErrorCode", errorCode);
            json.put("ErrorMessage", errorMessage);
            UnityPlayer.UnitySendMessage(gameObject, "OnConsentResult", json.toString());
        }
        catch (Exception error)
        {
            // If building the JSON fails, a fixed minimal message is sent so Unity still gets a
            // reply for this operation.
            UnityPlayer.UnitySendMessage(gameObject, "OnConsentResult",
                "{\"Operation\":" + operation + ",\"ErrorStage\":\"snapshot\",\"ErrorCode\":-1,"
                    + "\"ErrorMessage\":\"Invalid native consent snapshot\"}");
        }
    }

    /**
     * Tries the key as an int first; if it is stored as a string, it is trimmed and parsed, so "1
     * " gives 1, while "" or text that is not a number gives fallback.
     */
    private static int readInt(final SharedPreferences preferences, final String key, final int fallback)
    {
        try
        {
            return preferences == null ? fallback : preferences.getInt(key, fallback);
        }
        catch (ClassCastException error)
        {
            try
            {
                return Integer.parseInt(preferences.getString(key, "").trim());
            }
            catch (RuntimeException parseError)
            {
                return fallback;
            }
        }
    }

    /**
     * Returns "" for missing preferences, a missing key, a null value or a value that is not a
     * string, so callers never see null.
     */
    private static String readString(final SharedPreferences preferences, final String key)
    {
        if (preferences == null) return "";
        try
        {
            final String value = preferences.getString(key, "");
            return value == null ? "" : value;
        }
        catch (ClassCastException error)
        {
            return "";
        }
    }
}
