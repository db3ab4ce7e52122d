// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.home.sdk.bean;

public class ConfigProductInfoBean {
    public String name;
}
