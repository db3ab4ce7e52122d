// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.bean;

import java.util.List;

public class TimerTask {
    public List<Timer> timerList;
    /** Null until the task has had a timer. */
    public Status timerTaskStatus;

    public static class Status {
        public String timerName;
    }

    public static class Timer {
        public String timerId;
        public String date;
        public String time;
        public int status;
        public String loops;
        public String remark;
        public boolean isAppPush;
        /** The timer's dps as a JSON object. */
        public String value;
    }
}
