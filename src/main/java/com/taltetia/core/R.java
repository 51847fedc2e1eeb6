package com.taltetia.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int driver_proposal_access = 0x7f07006d;
        public static int driver_proposal_management = 0x7f07006e;
        public static int ic_bus = 0x7f070071;
        public static int ic_taltetia_driver_mark = 0x7f07007c;
        public static int ic_taltetia_mark = 0x7f07007e;
        public static int ic_taltetia_notification = 0x7f07007f;
        public static int parent_proposal_access = 0x7f0700ab;
        public static int parent_proposal_account = 0x7f0700ac;
        public static int parent_proposal_brand = 0x7f0700ad;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001f;
        public static int mapbox_access_token = 0x7f0f0099;

        private string() {
        }
    }

    public static final class font {
        public static int nunito = 0x7f080000;

        private font() {
        }
    }
}
