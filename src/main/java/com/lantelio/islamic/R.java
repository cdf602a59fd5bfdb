package com.lantelio.islamic;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099716;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_stat_lantelio = 2131230844;
        public static int splash = 2131230859;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class raw {
        public static int adhan = 2131623936;
        public static int adhan_classic = 2131623937;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689529;
        public static int gcm_defaultSenderId = 2131689539;
        public static int google_api_key = 2131689543;
        public static int google_app_id = 2131689544;
        public static int google_crash_reporting_api_key = 2131689545;
        public static int package_name = 2131689548;
        public static int project_id = 2131689549;
        public static int title_activity_main = 2131689552;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
