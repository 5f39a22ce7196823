/*
 * Stand-in for an outside component that the player activity starts first; no registry serves it
 * and no caller shows its work, so it does nothing and lets onCreate go on.
 */
package com.android.support;

import android.content.Context;

public final class Main
{
    public static void Start(Context context) { }
}
