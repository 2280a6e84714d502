package com.zenreno.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_BMS = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;

        private xml() {}
    }
}
