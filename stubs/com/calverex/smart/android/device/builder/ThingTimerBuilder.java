// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.android.device.builder;

import com.calverex.smart.android.device.enums.TimerDeviceTypeEnum;

/** A timer as the app describes it; actions is a JSON object with "time" and "dps". */
public class ThingTimerBuilder {
    public String taskName;
    public String devId;
    public long timerId;
    public String aliasName;
    public String loops;
    public String actions;
    public boolean appPush;
    public int status;

    public static class Builder {
        private final ThingTimerBuilder timer = new ThingTimerBuilder();

        public Builder taskName(String v) { timer.taskName = v; return this; }

        public Builder devId(String v) { timer.devId = v; return this; }

        public Builder timerId(long v) { timer.timerId = v; return this; }

        public Builder aliasName(String v) { timer.aliasName = v; return this; }

        public Builder loops(String v) { timer.loops = v; return this; }

        public Builder deviceType(TimerDeviceTypeEnum v) { return this; }

        public Builder actions(String v) { timer.actions = v; return this; }

        public Builder appPush(boolean v) { timer.appPush = v; return this; }

        public Builder status(int v) { timer.status = v; return this; }

        public ThingTimerBuilder build() { return timer; }
    }
}
