/*
 * Stand-in for the debug settings of Google's User Messaging Platform, an ad consent service that
 * is not rebuilt here. No caller adds a test device id, so no device is a test device.
 */
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings
{
    public static final class DebugGeography
    {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_REGULATED_US_STATE = 3;
        public static final int DEBUG_GEOGRAPHY_OTHER = 4;
    }

    final int geography;
    final boolean forceTesting;

    private ConsentDebugSettings(final int geography, final boolean forceTesting)
    {
        this.geography = geography;
        this.forceTesting = forceTesting;
    }

    public boolean isTestDevice()
    {
        return false;
    }

    public static final class Builder
    {
        private int geography;
        private boolean forceTesting;

        public Builder(final Context context) { }

        public Builder setDebugGeography(final int geography)
        {
            this.geography = geography;
            return this;
        }

        public Builder setForceTesting(final boolean forceTesting)
        {
            this.forceTesting = forceTesting;
            return this;
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings(geography, forceTesting);
        }
    }
}
