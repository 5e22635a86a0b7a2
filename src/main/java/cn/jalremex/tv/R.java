package cn.jalremex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2130771968;
        public static int home_illustration = 2130771969;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
        public static int tv_banner = 2130837505;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130903040;
    }
}
