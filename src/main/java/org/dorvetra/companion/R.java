package org.dorvetra.companion;

public final class R {
    private R() {}

    public static final class color {
        public static int sots_icon_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int sots_icon_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int sots_launcher = 0x7f030000;

        private mipmap() {}
    }
}
