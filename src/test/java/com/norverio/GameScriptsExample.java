package com.norverio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.norverio.consent.GoogleUmpBridge;
import com.norverio.consent.GoogleUmpDebugBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game and plays the part of its scripts: a debug inspection for the EEA, then a
 * consent request, plainly and with force, printing every reply. Run it with
 * mvn -q test -Dtest=GameScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample
{
    @Test
    public void start() throws Exception
    {
        GameHost.launch();
        GoogleUmpDebugBridge.inspect("ConsentManager", 1, false, 1);
        shadowOf(getMainLooper()).idle();
        GoogleUmpBridge.request("ConsentManager", 2, false, false);
        shadowOf(getMainLooper()).idle();
        GoogleUmpBridge.request("ConsentManager", 3, true, false);
        shadowOf(getMainLooper()).idle();
        GameHost.messages().forEach(System.out::println);
    }
}
