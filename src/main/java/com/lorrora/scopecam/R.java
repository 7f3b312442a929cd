package com.lorrora.scopecam;

public final class R {
    private R() {}

    public static final class style {
        public static int ScopeCamTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_monochrome = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;
        private mipmap() {}
    }

    public static final class xml {
        public static int community_paths = 0x7f0c0000;
        private xml() {}
    }
}
