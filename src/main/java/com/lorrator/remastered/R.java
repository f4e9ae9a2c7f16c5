package com.lorrator.remastered;

public final class R {
    private R() {
    }

    public static final class color {
        public static int splash_background = 2130837508;

        private color() {
        }
    }

    public static final class drawable {
        public static int splash = 2130968588;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int change_server = 2131296257;
        public static int connect = 2131296258;
        public static int crash_message = 2131296259;
        public static int crash_title = 2131296260;
        public static int default_server_url = 2131296261;
        public static int error_message = 2131296262;
        public static int error_title = 2131296263;
        public static int exit = 2131296264;
        public static int exit_title = 2131296265;
        public static int retry = 2131296266;
        public static int server_message = 2131296267;
        public static int server_title = 2131296268;
        public static int update_downloading = 2131296270;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pockie = 2131361797;

        private style() {
        }
    }
}
