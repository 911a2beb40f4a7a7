package fi.obrelia.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int daltevo_navy = 0x7f02000d;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_foreground = 0x7f040000;
        public static int shield = 0x7f040022;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class raw {
        private raw() {}

        public static int daltevo_0 = 0x7f090000;
        public static int daltevo_1 = 0x7f090001;
        public static int daltevo_10 = 0x7f090002;
        public static int daltevo_11 = 0x7f090003;
        public static int daltevo_12 = 0x7f090004;
        public static int daltevo_13 = 0x7f090005;
        public static int daltevo_14 = 0x7f090006;
        public static int daltevo_15 = 0x7f090007;
        public static int daltevo_16 = 0x7f090008;
        public static int daltevo_17 = 0x7f090009;
        public static int daltevo_18 = 0x7f09000a;
        public static int daltevo_19 = 0x7f09000b;
        public static int daltevo_2 = 0x7f09000c;
        public static int daltevo_20 = 0x7f09000d;
        public static int daltevo_21 = 0x7f09000e;
        public static int daltevo_22 = 0x7f09000f;
        public static int daltevo_23 = 0x7f090010;
        public static int daltevo_24 = 0x7f090011;
        public static int daltevo_25 = 0x7f090012;
        public static int daltevo_26 = 0x7f090013;
        public static int daltevo_27 = 0x7f090014;
        public static int daltevo_28 = 0x7f090015;
        public static int daltevo_29 = 0x7f090016;
        public static int daltevo_3 = 0x7f090017;
        public static int daltevo_30 = 0x7f090018;
        public static int daltevo_31 = 0x7f090019;
        public static int daltevo_32 = 0x7f09001a;
        public static int daltevo_33 = 0x7f09001b;
        public static int daltevo_34 = 0x7f09001c;
        public static int daltevo_4 = 0x7f09001d;
        public static int daltevo_5 = 0x7f09001e;
        public static int daltevo_6 = 0x7f09001f;
        public static int daltevo_7 = 0x7f090020;
        public static int daltevo_8 = 0x7f090021;
        public static int daltevo_9 = 0x7f090022;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
        public static int project_id = 0x7f0a0016;
        public static int service_origin = 0x7f0a0017;
    }
}
