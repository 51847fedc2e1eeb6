package com.taltetia.motorista;

public final class R {
    private R() {
    }

    public static final class color {
        public static int taltetia_icon_background = 0x7f050051;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_taltetia_foreground = 0x7f07007d;

        private drawable() {
        }
    }
}
