package com.taldelor.app;

public final class R {
    private R() {
        super();
    }

    public static final class drawable {
        private drawable() {
            super();
        }

        public static int launch_background = 2131165285;
    }

    public static final class mipmap {
        private mipmap() {
            super();
        }

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {
            super();
        }

        public static int LaunchTheme = 2131624098;

        public static int NormalTheme = 2131624099;
    }

    public static final class xml {
        private xml() {
            super();
        }

        public static int file_paths = 2131755008;

        public static int network_security_config = 2131755010;
    }
}
