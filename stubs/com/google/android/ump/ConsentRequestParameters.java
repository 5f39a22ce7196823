/*
 * Stand-in for the consent request parameters of Google's User Messaging Platform, an ad consent
 * service that is not rebuilt here. Only the debug settings change an answer here.
 */
package com.google.android.ump;

public final class ConsentRequestParameters
{
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(final ConsentDebugSettings debugSettings)
    {
        this.debugSettings = debugSettings;
    }

    public static final class Builder
    {
        private ConsentDebugSettings debugSettings;

        public Builder setTagForUnderAgeOfConsent(final boolean underAge)
        {
            return this;
        }

        public Builder setConsentDebugSettings(final ConsentDebugSettings debugSettings)
        {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
