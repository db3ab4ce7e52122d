// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.bean;

public class MultiModeActivatorBean {
    public int deviceType;
    public String uuid;
    public String address;
    public String mac;
    public String ssid;
    public String pwd;
    public String token;
    public long homeId;
    public long timeout;
}
