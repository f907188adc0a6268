package com.zalnomex.slithercrawl;

public final class R {
    private R() {}    // Prevent instantiation

    public static final class color {
        private color() {}

        public static int ic_background_color = 2130837508;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_snake5 = 2131230720;
        public static int ic_snake5_background = 2131230721;
        public static int ic_snake5_foreground = 2131230722;
        public static int ic_snake5_round = 2131230723;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int GdxTheme = 2131361792;
    }
}
