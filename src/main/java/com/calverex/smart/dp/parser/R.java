package com.calverex.smart.dp.parser;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int thing_dp_control_color_blue = 2131755258;
        public static int thing_dp_control_color_cyan = 2131755259;
        public static int thing_dp_control_color_cyan_green = 2131755260;
        public static int thing_dp_control_color_green = 2131755261;
        public static int thing_dp_control_color_indigo = 2131755262;
        public static int thing_dp_control_color_magenta = 2131755263;
        public static int thing_dp_control_color_orange = 2131755264;
        public static int thing_dp_control_color_purple = 2131755265;
        public static int thing_dp_control_color_purple_red = 2131755266;
        public static int thing_dp_control_color_red = 2131755267;
        public static int thing_dp_control_color_yellow = 2131755268;
        public static int thing_dp_control_color_yellow_green = 2131755269;
    }
}
