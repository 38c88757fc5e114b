package com.evnonex.lienzo2;

/**
 * Ids de recursos declarados manualmente; coinciden con los usados en Java y en XML.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int brand = 0x7f010001;
        public static int btn_sec = 0x7f010002;
        public static int canvas_bg = 0x7f010003;
        public static int card = 0x7f010004;
        public static int ink = 0x7f010005;
        public static int love_deep = 0x7f010006;
        public static int love_pink = 0x7f010007;
        public static int love_soft = 0x7f010008;
        public static int muted = 0x7f010009;
        public static int white = 0x7f01000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_primary = 0x7f020000;
        public static int bg_btn_secondary = 0x7f020001;
        public static int bg_card = 0x7f020002;
        public static int ic_notification_heart = 0x7f020003;
        public static int ic_sync = 0x7f020004;
        public static int swatch_black = 0x7f020005;
        public static int swatch_blue = 0x7f020006;
        public static int swatch_green = 0x7f020007;
        public static int swatch_orange = 0x7f020008;
        public static int swatch_pink = 0x7f020009;
        public static int swatch_purple = 0x7f02000a;
        public static int swatch_red = 0x7f02000b;
    }

    public static final class id {
        private id() {}
        public static int btn_clear = 0x7f030000;
        public static int btn_close = 0x7f030001;
        public static int btn_code = 0x7f030002;
        public static int btn_create = 0x7f030003;
        public static int btn_eraser = 0x7f030004;
        public static int btn_join = 0x7f030005;
        public static int btn_leave = 0x7f030006;
        public static int btn_save = 0x7f030007;
        public static int canvas = 0x7f030008;
        public static int input_code = 0x7f030009;
        public static int square = 0x7f03000a;
        public static int swatch_black = 0x7f03000b;
        public static int swatch_blue = 0x7f03000c;
        public static int swatch_green = 0x7f03000d;
        public static int swatch_orange = 0x7f03000e;
        public static int swatch_pink = 0x7f03000f;
        public static int swatch_purple = 0x7f030010;
        public static int swatch_red = 0x7f030011;
        public static int txt_created = 0x7f030012;
        public static int txt_status = 0x7f030013;
        public static int widget_preview = 0x7f030014;
        public static int widget_root = 0x7f030015;
    }

    public static final class layout {
        private layout() {}
        public static int activity_canvas = 0x7f040000;
        public static int activity_locked = 0x7f040001;
        public static int activity_welcome = 0x7f040002;
        public static int widget_view = 0x7f040003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f060000;
        public static int btn_clear = 0x7f060001;
        public static int btn_close = 0x7f060002;
        public static int btn_create = 0x7f060003;
        public static int btn_eraser = 0x7f060004;
        public static int btn_join = 0x7f060005;
        public static int btn_leave = 0x7f060006;
        public static int btn_save = 0x7f060007;
        public static int canvas_status_alone = 0x7f060008;
        public static int canvas_status_connecting = 0x7f060009;
        public static int canvas_status_reconnecting = 0x7f06000a;
        public static int canvas_status_together = 0x7f06000b;
        public static int code_created = 0x7f06000c;
        public static int code_created_hint = 0x7f06000d;
        public static int confirm_clear = 0x7f06000e;
        public static int confirm_clear_done = 0x7f06000f;
        public static int copied = 0x7f060010;
        public static int dibuja_algo = 0x7f060011;
        public static int err_code = 0x7f060012;
        public static int err_name = 0x7f060013;
        public static int hint_code = 0x7f060014;
        public static int hint_name = 0x7f060015;
        public static int label_name = 0x7f060016;
        public static int locked_title = 0x7f060017;
        public static int no = 0x7f060018;
        public static int or = 0x7f060019;
        public static int room_code_hint = 0x7f06001a;
        public static int saved_ok = 0x7f06001b;
        public static int si = 0x7f06001c;
        public static int sync_live = 0x7f06001d;
        public static int welcome_sub = 0x7f06001e;
        public static int welcome_title = 0x7f06001f;
        public static int widget_hint = 0x7f060020;
        public static int widget_name = 0x7f060021;
    }

    public static final class style {
        private style() {}
        public static int Theme_NuestroLienzo = 0x7f070000;
    }

    public static final class xml {
        private xml() {}
        public static int widget_info = 0x7f080000;
    }
}
