/*
 * Stand-in for the Unity engine's player activity, which is not rebuilt here: it makes itself the
 * current activity when created, as the engine's player does, and shows nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
