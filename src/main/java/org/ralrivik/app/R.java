package org.ralrivik.app;

public final class R {
    private R() {}

    public static final class xml {
        public static int widget_rpg = 0x7f110006;
        public static int widget_aurora = 0x7f110002;
        public static int widget_laget = 0x7f110003;
        public static int widget_route = 0x7f110005;
        public static int widget_power = 0x7f110004;
        public static int file_paths = 0x7f110000;
        public static int shortcuts = 0x7f110001;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int widget_aurora_desc = 0x7f0e0050;
        public static int widget_rpg_desc = 0x7f0e0054;
        public static int widget_laget_desc = 0x7f0e0051;
        public static int widget_route_desc = 0x7f0e0053;
        public static int widget_power_desc = 0x7f0e0052;
        public static int ch_find = 0x7f0e0025;
        public static int ch_track = 0x7f0e0027;
        public static int ch_remind = 0x7f0e0026;
        public static int ch_alert = 0x7f0e0024;
        public static int chooser = 0x7f0e0028;
        public static int stop = 0x7f0e004d;
        public static int track_drive = 0x7f0e004e;
        public static int track_game = 0x7f0e004f;
        public static int sc_norrsken = 0x7f0e0048;
        public static int sc_rpg = 0x7f0e0049;
        public static int sc_trafik = 0x7f0e004a;
        public static int sc_laget = 0x7f0e0047;

        private string() {}
    }

    public static final class drawable {
        public static int widget_bg = 0x7f080084;

        private drawable() {}
    }

    public static final class color {
        public static int bg = 0x7f060022;
        public static int accent = 0x7f060019;
        public static int icon_bg = 0x7f060043;

        private color() {}
    }

    public static final class id {
        public static int w_root = 0x7f0900cd;
        public static int w_value = 0x7f0900cf;
        public static int w_label = 0x7f0900cc;
        public static int w_sub = 0x7f0900ce;
        public static int c1_v = 0x7f090047;
        public static int c1_l = 0x7f090045;
        public static int c1_s = 0x7f090046;
        public static int c2_v = 0x7f09004a;
        public static int c2_l = 0x7f090048;
        public static int c2_s = 0x7f090049;
        public static int c3_v = 0x7f09004d;
        public static int c3_l = 0x7f09004b;
        public static int c3_s = 0x7f09004c;
        public static int c4_v = 0x7f090050;
        public static int c4_l = 0x7f09004e;
        public static int c4_s = 0x7f09004f;

        private id() {}
    }

    public static final class layout {
        public static int widget_small = 0x7f0c002b;
        public static int widget_laget = 0x7f0c002a;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Ralrivik = 0x7f0f010a;

        private style() {}
    }
}
