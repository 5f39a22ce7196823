/*
 * Checks that the player activity picks its requested orientation from the display's size:
 * portrait at 411x914dp and full user rotation at 800x1280dp. The orientation is expected to be
 * recomputed on display events, on multi-window and configuration callbacks, and on resume, and
 * any orientation the game requests is replaced by the display's choice. The activity is itself a
 * DisplayListener, which should be unregistered when the activity is destroyed.
 */
package com.norverio.lastlegion;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

import com.norverio.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class LastLegionPlayerActivityTest
{
    private static final String SMALL = "w411dp-h914dp";
    private static final String LARGE = "w800dp-h1280dp";

    @Test
    public void startsInPortraitOnSmallDisplaysAndFullUserRotationOnLarge() throws Exception
    {
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, GameHost.launch().get().getRequestedOrientation());
        // The new qualifiers apply to the next launch, which then sees the large display.
        RuntimeEnvironment.setQualifiers(LARGE);
        assertEquals(SCREEN_ORIENTATION_FULL_USER, GameHost.launch().get().getRequestedOrientation());
    }

    @Test
    public void followsTheDisplayAfterChangesAndOnResume() throws Exception
    {
        final ActivityController<? extends Activity> controller = GameHost.launch();
        final Activity activity = controller.get();
        // changeDisplay raises a display-changed event, which reaches the activity as a listener.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, LARGE);
        assertEquals(SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());

        // Without display events, only the configuration callbacks and onResume can follow.
        stopDisplayEvents(activity);
        RuntimeEnvironment.setQualifiers(SMALL);
        // The callback is called directly with the configuration that now reflects the small
        // qualifiers.
        activity.onMultiWindowModeChanged(true, activity.getResources().getConfiguration());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers(LARGE);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        // The display changes while the activity is paused and with no events, so only onResume
        // can notice it.
        controller.pause();
        RuntimeEnvironment.setQualifiers(SMALL);
        controller.resume();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void stopsListeningToDisplaysWhenDestroyed() throws Exception
    {
        final ActivityController<? extends Activity> controller = GameHost.launch();
        assertTrue(listening(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(listening(controller.get()));
    }

    @Test
    public void requestedOrientationEndsAtTheDisplaysOnAnyThread() throws Exception
    {
        final Activity activity = GameHost.launch().get();
        stopDisplayEvents(activity);
        RuntimeEnvironment.setQualifiers(LARGE);
        // Landscape is asked for, but the large display's full user rotation is what is expected
        // to stand.
        activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers(SMALL);
        final Thread background = new Thread(() -> activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE));
        background.start();
        background.join();
        // The background call has not yet taken effect after join; the orientation changes only
        // once the main looper runs, so the work is handed to the main thread.
        assertEquals(SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        shadowOf(getMainLooper()).idle();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    private static void stopDisplayEvents(final Activity activity)
    {
        // The cast works because the activity registers itself as the listener; removing it leaves
        // only the callbacks and onResume to follow the display.
        activity.getSystemService(DisplayManager.class)
            .unregisterDisplayListener((DisplayManager.DisplayListener)activity);
    }

    private static boolean listening(final Activity activity)
    {
        // Reads Android's private list of listener delegates in DisplayManagerGlobal and the
        // mListener field each one wraps, so this depends on those internal field names.
        final List<?> delegates = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners");
        return delegates.stream().anyMatch(delegate -> ReflectionHelpers.getField(delegate, "mListener") == activity);
    }
}
