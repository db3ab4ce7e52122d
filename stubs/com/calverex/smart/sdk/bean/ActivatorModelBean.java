// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.bean;

public class ActivatorModelBean {
    public long timeout;
    public String activatorModel;
    public String token;
    public String ssid;
    public String password;

    public void setToken(String token) { this.token = token; }

    public void setSsid(String ssid) { this.ssid = ssid; }

    public void setPassword(String password) { this.password = password; }
}
