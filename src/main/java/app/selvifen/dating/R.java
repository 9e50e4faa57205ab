package app.selvifen.dating;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_calculator = 0x7f040015;
        public static int ic_calculator_reference = 0x7f040016;
        public static int ic_notice = 0x7f040017;
        public static int ic_site_heart = 0x7f040018;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int branded_launcher_name = 0x7f090001;
        public static int calculator_name = 0x7f090002;
        public static int privacy_disable_message = 0x7f09001a;
        public static int privacy_enable_instructions = 0x7f09001b;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security = 0x7f0c0002;
        public static int update_paths = 0x7f0c0003;
        private xml() {}
    }
}
