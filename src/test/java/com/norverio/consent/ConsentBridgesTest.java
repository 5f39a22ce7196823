/*
 * Drives the consent bridges as the game's scripts would. Each helper calls a bridge, drains the
 * main looper so that the stub's posted answers run, and then parses the last line the Unity stub
 * logged, which has the form "Consent.<method> <json>". The tests share four pieces of state: the
 * bridge's static debugSettings, UnityPlayer.currentActivity set by the launch, the stub's single
 * ConsentInformation per application, and the package meta-data, which the tests edit in place.
 * Order matters inside a test, because an inspection changes how the requests after it are
 * answered.
 */
package com.norverio.consent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.norverio.GameHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentBridgesTest
{
    private Activity activity;

    @Before
    public void launch() throws Exception
    {
        // The field is static, so it is cleared here to keep one test's inspection from turning
        // later tests' requests into EEA or US-state requests.
        GoogleUmpBridge.debugSettings = null;
        activity = GameHost.launch().get();
    }

    @Test
    public void requestReportsConsentAndThePrivacyStrings() throws Exception
    {
        // The stub UMP writes no privacy strings, so the test plants them itself; the padded " 1 "
        // is still expected to come back as GdprApplies 1.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_gdprApplies", " 1 ").putString("IABTCF_PurposeConsents", "1101")
            .putString("IABGPP_HDR_GppString", "DBAA").apply();
        // Without debug settings the stub answers NOT_REQUIRED (its 1), and the bridge is expected
        // to report that as Status 2, so Status is the bridge's own numbering, not the stub's.
        final JSONObject none = request(7, false);
        assertEquals(7, none.getInt("Operation"));
        assertEquals(2, none.getInt("Status"));
        assertTrue(none.getBoolean("CanRequestAds"));
        assertFalse(none.getBoolean("PrivacyOptionsRequired"));
        assertEquals(1, none.getInt("GdprApplies"));
        assertEquals("1101", none.getString("PurposeConsents"));
        assertEquals("", none.getString("UsPrivacy"));
        assertTrue(none.getBoolean("HasGpp"));
        assertEquals("DBAA", none.getString("Gpp"));
        assertEquals("", none.getString("ErrorStage"));
        assertEquals(0, none.getInt("ErrorCode"));

        // Geography 1 is the EEA; the stub then makes consent and privacy options REQUIRED, which
        // comes back as Status 1 with no ads allowed.
        inspect(8, false, 1);
        final JSONObject eea = request(9, false);
        assertEquals(1, eea.getInt("Status"));
        assertFalse(eea.getBoolean("CanRequestAds"));
        assertTrue(eea.getBoolean("PrivacyOptionsRequired"));
    }

    @Test
    public void forcedRequestOpensPrivacyOptionsOnlyWhenRequired() throws Exception
    {
        // No update has run yet, so privacy options are still UNKNOWN and the stub's
        // showPrivacyOptionsForm fails with its code 3.
        final JSONObject notRequired = request(1, true);
        assertEquals("privacy-options", notRequired.getString("ErrorStage"));
        assertEquals(3, notRequired.getInt("ErrorCode"));

        inspect(2, false, 1);
        // The plain request runs the update that sets privacy options to REQUIRED; only after it
        // does the forced request get no error.
        request(3, false);
        final JSONObject required = request(4, true);
        assertEquals("", required.getString("ErrorStage"));
        assertEquals(0, required.getInt("ErrorCode"));
    }

    @Test
    public void requestErrorPaths() throws Exception
    {
        // A null activity is expected to fail at the "activity" stage, with Status 0 and
        // GdprApplies -1 as the not-known values.
        UnityPlayer.currentActivity = null;
        final JSONObject noActivity = request(1, false);
        assertEquals("activity", noActivity.getString("ErrorStage"));
        assertEquals(0, noActivity.getInt("Status"));
        assertEquals(-1, noActivity.getInt("GdprApplies"));
        // The activity is restored, because the rest of the test needs it.
        UnityPlayer.currentActivity = activity;

        request(2, false);
        // The two requests go out with no idle between them, so the reply for 4 is already logged
        // before the looper runs, while request 3 is still waiting on the stub.
        GoogleUmpBridge.request("Consent", 3, false, false);
        GoogleUmpBridge.request("Consent", 4, false, false);
        final JSONObject rejected = reply("OnConsentResult");
        assertEquals(4, rejected.getInt("Operation"));
        assertEquals("presentation", rejected.getString("ErrorStage"));
        assertFalse(rejected.getBoolean("CanRequestAds"));
        // Lets request 3 finish here, so that its late reply cannot become the "last message" read
        // by the next step.
        shadowOf(getMainLooper()).idle();

        // Removing the app id from the live meta-data makes the stub's update fail with FormError
        // code 1.
        metadata().remove("com.google.android.gms.ads.APPLICATION_ID");
        final JSONObject noAppId = request(5, false);
        assertEquals("update", noAppId.getString("ErrorStage"));
        assertEquals(1, noAppId.getInt("ErrorCode"));
    }

    @Test
    @Config(shadows = HeldUpdate.class, instrumentedPackages = "com.google.android.ump")
    public void updateWithoutAnAnswerTimesOutOnce() throws Exception
    {
        // HeldUpdate swallows the update, so only the bridge's own timer can answer. At 19999 ms
        // nothing has been sent; one more millisecond reaches 20000 and gives the timeout reply
        // with code -2.
        GoogleUmpBridge.request("Consent", 6, false, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(19999));
        assertTrue(GameHost.messages().isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        final JSONObject timeout = reply("OnConsentResult");
        assertEquals("timeout", timeout.getString("ErrorStage"));
        assertEquals(-2, timeout.getInt("ErrorCode"));

        // The late success is delivered by hand; the count staying at 1 shows that a timed-out
        // request sends no second reply.
        HeldUpdate.success.onConsentInfoUpdateSuccess();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, GameHost.messages().size());
    }

    @Test
    public void inspectReportsSetupAndSetsLaterRequests() throws Exception
    {
        // Each key is set up for one case: a boolean true reads "true", a boolean false reads
        // "false", a string reads "invalid type", and an absent key reads "missing".
        metadata().putBoolean("firebase_analytics_collection_enabled", true);
        metadata().putBoolean("google_analytics_default_allow_ad_storage", false);
        metadata().putString("google_analytics_default_allow_ad_user_data", "true");
        // The request runs first so that the reset in the next step has a status to clear.
        request(1, false);
        final JSONObject inspected = inspect(2, true, 3);
        assertEquals("ca-app-pub-3940256099942544~3347511713", inspected.getString("AppId"));
        assertEquals("true", inspected.getString("AnalyticsDefault"));
        assertEquals("missing", inspected.getString("AnalyticsStorageDefault"));
        assertEquals("false", inspected.getString("AdStorageDefault"));
        assertEquals("invalid type", inspected.getString("AdUserDataDefault"));
        assertTrue(inspected.getBoolean("Reset"));
        assertEquals(3, inspected.getInt("Geography"));
        assertFalse(inspected.getBoolean("TestDevice"));
        // The reset leaves no consent status for a request that skips the update.
        assertEquals(0, request(3, true).getInt("Status"));
        // A plain request runs the update under geography 3, a regulated US state, so consent
        // comes back required (Status 1).
        assertEquals(1, request(4, false).getInt("Status"));

        for (int geography : new int[] { 1, 4, 2 })
        {
            // Geographies 1 and 4 are expected to echo back, while 2, which the stub's
            // DebugGeography does not define, is expected to read as 0.
            assertEquals(geography == 1 || geography == 4 ? geography : 0,
                inspect(5, false, geography).getInt("Geography"));
        }
        // The last inspection left geography 0, so the update is no longer forced and reports not
        // required (Status 2).
        assertEquals(2, request(6, false).getInt("Status"));

        UnityPlayer.currentActivity = null;
        GoogleUmpDebugBridge.inspect("Consent", 7, false, 1);
        // This reply is read with no looper idle, so it is sent during the call itself.
        assertEquals("No Unity activity", reply("OnConsentDebugResult").getString("Error"));
    }

    private Bundle metadata()
    {
        // The package's live meta-data bundle, so edits made here are seen by the stub's
        // getApplicationInfo lookups during later updates.
        return shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
    }

    private static JSONObject request(final int operation, final boolean force) throws Exception
    {
        GoogleUmpBridge.request("Consent", operation, force, false);
        shadowOf(getMainLooper()).idle();
        return reply("OnConsentResult");
    }

    private static JSONObject inspect(final int operation, final boolean reset, final int geography)
        throws Exception
    {
        GoogleUmpDebugBridge.inspect("Consent", operation, reset, geography);
        shadowOf(getMainLooper()).idle();
        return reply("OnConsentDebugResult");
    }

    private static JSONObject reply(final String method) throws Exception
    {
        final List<String> messages = GameHost.messages();
        // For example, "Consent.OnConsentResult {...}" passes the prefix check and is parsed from
        // the character after its first space; the line itself is the failure message.
        final String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("Consent." + method + " "));
        return new JSONObject(last.substring(last.indexOf(' ') + 1));
    }

    /**
     * Holds the consent update's answer back until the test gives it.
     */
    @Implements(ConsentInformation.class)
    public static class HeldUpdate
    {
        /**
         * Static, so that the test can answer the held update after the shadowed call has
         * returned.
         */
        static ConsentInformation.OnConsentInfoUpdateSuccessListener success;

        @Implementation
        protected void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            ConsentInformation.OnConsentInfoUpdateSuccessListener success,
            ConsentInformation.OnConsentInfoUpdateFailureListener failure)
        {
            HeldUpdate.success = success;
        }
    }
}
