// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.constant;

public final class ThingActivatorModelConstant {
    public static final String THING_MODE_SMART = "THING_MODE_SMART";
}
