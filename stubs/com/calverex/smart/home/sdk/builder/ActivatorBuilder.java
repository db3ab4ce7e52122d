// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.home.sdk.builder;

import android.content.Context;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.enums.ActivatorModelEnum;

/**
 * setContext, setActivatorModel and setTimeOut keep nothing in this stub, so pairing here never
 * depends on the mode and never times out, while the real builder keeps these settings for the
 * activator.
 */
public class ActivatorBuilder {
    public String ssid;
    public String password;
    public String token;
    public IThingSmartActivatorListener listener;

    public ActivatorBuilder setSsid(String v) { ssid = v; return this; }

    public ActivatorBuilder setContext(Context v) { return this; }

    public ActivatorBuilder setPassword(String v) { password = v; return this; }

    public ActivatorBuilder setActivatorModel(ActivatorModelEnum v) { return this; }

    public ActivatorBuilder setTimeOut(long v) { return this; }

    public ActivatorBuilder setToken(String v) { token = v; return this; }

    public ActivatorBuilder setListener(IThingSmartActivatorListener v) { listener = v; return this; }
}
