/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: it holds the current
 * activity, and hands each message meant for a game object on as one log line under the tag
 * "Unity", where a run and a test can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public final class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
