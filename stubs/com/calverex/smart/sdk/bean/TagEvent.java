// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One logged data-point change: the dps it set, by whom and when. */
public class TagEvent {
    public static class PayLoad {
        public Map<String, Object> dps;
    }

    private final Map<String, Object> dps;
    private final String user;
    private final long time;
    private final PayLoad payLoad = new PayLoad();

    public TagEvent(Map<String, Object> dps, String user, long time) {
        this.dps = dps;
        this.user = user;
        this.time = time;
        payLoad.dps = dps;
    }

    public Map<String, Object> getDps() { return dps; }

    public String getUser() { return user; }

    public List<String> getTags() { return new ArrayList<>(dps.keySet()); }

    public long getTime() { return time; }

    public PayLoad getPayLoad() { return payLoad; }
}
