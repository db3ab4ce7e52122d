// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.enums;

public enum ActivatorModelEnum { THING_EZ, THING_AP }
