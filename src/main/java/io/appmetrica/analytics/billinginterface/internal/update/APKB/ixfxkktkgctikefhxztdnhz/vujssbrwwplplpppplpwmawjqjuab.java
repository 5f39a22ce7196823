/*
 * Holds two fixed public integer constants and has no behavior of its own.
 */
package io.appmetrica.analytics.billinginterface.internal.update.APKB.ixfxkktkgctikefhxztdnhz;

public final class vujssbrwwplplpppplpwmawjqjuab {

    /**
     * As compile-time constants, these values are inlined into callers, so changing them requires
     * recompiling those callers.
     */
    public static final int GTYFWPIECZ = 2139783754;
    public static final int OHRGVOGNCY = 1011891723;
}
