/*
 * A Unity player activity that decides the screen orientation itself: portrait when the current
 * window's smaller side is under 600 dp, otherwise full user rotation. Every orientation request,
 * including Unity's own, is routed through applyDisplayOrientation. Lifecycle callbacks,
 * multi-window and configuration changes, and display events registered through DisplayManager all
 * trigger it again. Main.Start runs first in onCreate.
 */
package com.norverio.lastlegion;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.support.Main;
import com.unity3d.player.UnityPlayerActivity;

// Forces portrait on small displays and full user rotation on large ones, ignoring Unity's own requests.
public final class LastLegionPlayerActivity
    extends UnityPlayerActivity
    implements DisplayManager.DisplayListener
{
    /**
     * Threshold in density-independent pixels, compared with the smaller of width and height.
     */
    private static final int LargeDisplaySmallestWidthDp = 600;

    /**
     * Reused buffer for the pre-R metrics path, so no new object is created on each check.
     */
    private final DisplayMetrics m_LegacyDisplayMetrics = new DisplayMetrics();
    /**
     * Skips the check once the activity is finishing or destroyed, since display events and posted
     * work can arrive after teardown.
     */
    private final Runnable m_RefreshOrientation = new Runnable()
    {
        @Override
        public void run()
        {
            if (!isFinishing() && !isDestroyed()) applyDisplayOrientation();
        }
    };

    private DisplayManager m_DisplayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Main.Start(this);
        // Runs before super.onCreate, so the base class's setup starts with the forced orientation
        // already requested.
        applyDisplayOrientation();
        super.onCreate(savedInstanceState);
        m_DisplayManager = getSystemService(DisplayManager.class);
        // A null handler delivers display events on the calling thread's looper, which is the main
        // thread here; the listener is unregistered in onDestroy.
        if (m_DisplayManager != null) m_DisplayManager.registerDisplayListener(this, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applyDisplayOrientation();
    }

    @Override
    protected void onDestroy()
    {
        if (m_DisplayManager != null)
        {
            m_DisplayManager.unregisterDisplayListener(this);
            m_DisplayManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        // The requested value is always ignored; calls off the main thread are posted to the UI
        // thread, so the window is only changed there.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            runOnUiThread(m_RefreshOrientation);
            return;
        }
        applyDisplayOrientation();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        applyDisplayOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyDisplayOrientation();
    }

    @Override
    public void onDisplayAdded(int displayId) { m_RefreshOrientation.run(); }

    @Override
    public void onDisplayRemoved(int displayId) { m_RefreshOrientation.run(); }

    @Override
    public void onDisplayChanged(int displayId) { m_RefreshOrientation.run(); }

    private void applyDisplayOrientation()
    {
        // Calling super.setRequestedOrientation bypasses the override above, which would otherwise
        // ignore the value; requests are made only when the value differs, to avoid repeated
        // orientation changes.
        final int requestedOrientation = isLargeCurrentDisplay()
            ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (getRequestedOrientation() != requestedOrientation)
        {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    private boolean isLargeCurrentDisplay()
    {
        final WindowManager windowManager = getWindowManager();
        // Without a window manager the display counts as small, so the activity falls back to
        // portrait.
        if (windowManager == null) return false;

        int width;
        int height;
        final float density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            final Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            width = bounds.width();
            height = bounds.height();
            // Density is densityDpi divided by 160; for example, 420 dpi gives 2.625.
            density = getResources().getConfiguration().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        }
        else
        {
            windowManager.getDefaultDisplay().getRealMetrics(m_LegacyDisplayMetrics);
            width = m_LegacyDisplayMetrics.widthPixels;
            height = m_LegacyDisplayMetrics.heightPixels;
            density = m_LegacyDisplayMetrics.density;
        }

        // A 1080x2400 display at 2.625 gives 1080 / 2.625 ≈ 411 dp, so portrait; 1600x2560 at
        // density 2 gives 800 dp, so full user rotation. Zero or negative values count as small.
        return density > 0.0f
            && width > 0
            && height > 0
            && Math.min(width, height) / density >= LargeDisplaySmallestWidthDp;
    }
}
