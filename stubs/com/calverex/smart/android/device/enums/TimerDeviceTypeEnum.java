// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.android.device.enums;

public enum TimerDeviceTypeEnum { DEVICE }
