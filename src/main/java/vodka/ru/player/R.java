package vodka.ru.player;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d0001;
        public static int repeat_random = 0x7f0d0036;

        private string() {}
    }

    public static final class style {
        public static int Theme_RuVodka = 0x7f0e002a;
        public static int Theme_RuVodka_Dialog = 0x7f0e002b;

        private style() {}
    }

    public static final class drawable {
        public static int dialog_background = 0x7f060000;
        public static int ic_export = 0x7f060052;
        public static int ic_notification = 0x7f060053;
        public static int ic_player_forward = 0x7f060054;
        public static int ic_player_next = 0x7f060055;
        public static int ic_player_pause = 0x7f060056;
        public static int ic_player_play = 0x7f060057;
        public static int ic_player_previous = 0x7f060058;
        public static int ic_player_rewind = 0x7f060059;
        public static int ic_search_clear = 0x7f06005a;
        public static int player_seekbar_thumb = 0x7f060067;
        public static int player_seekbar_track = 0x7f060068;
        public static int ru_vodka_art = 0x7f060069;
        public static int ru_vodka_launcher = 0x7f06006a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class color {
        public static int icon_bg = 0x7f040009;

        private color() {}
    }
}
