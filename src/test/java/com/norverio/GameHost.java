package com.norverio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the game as the device does, and reads what the Unity stand-in was sent.
 */
public final class GameHost
{
    /**
     * Starts the activity that the manifest's launcher intent names.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException
    {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = application.getPackageManager()
            .getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup();
    }

    /**
     * Each message sent to Unity so far, as "gameObject.method message".
     */
    public static List<String> messages()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
