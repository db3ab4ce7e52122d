// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.home.sdk.bean;

import com.calverex.smart.sdk.bean.DeviceBean;
import java.util.ArrayList;
import java.util.List;

public class HomeBean {
    public long homeId;
    public String name;
    public List<DeviceBean> deviceList = new ArrayList<>();
    public List<RoomBean> rooms = new ArrayList<>();

    public static class RoomBean {
        public long roomId;
        public String name;
        public String iconUrl = "";
        public int displayOrder;
    }
}
