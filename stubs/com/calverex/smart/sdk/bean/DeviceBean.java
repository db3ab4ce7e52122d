// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.bean;

import java.util.HashMap;
import java.util.Map;

public class DeviceBean {
    public String devId;
    public String devKey;
    public String name;
    public String iconUrl = "";
    public boolean isOnline = true;
    public String schema = "[]";
    public int displayOrder;
    public String productId;
    public Map<String, Object> dps = new HashMap<>();
    public Map<String, Object> dpCodes;
}
