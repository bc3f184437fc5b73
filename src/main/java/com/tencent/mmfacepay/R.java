package com.tencent.mmfacepay;

/**
 * 资源 ID 类 - 用于加载动画资源
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        /** 品牌logo资源 */
        public static int wechatpay = 0x7f0700e1;

        /** Loading 背景 */
        public static int loading_bg = 0x7f070095;

        /** Loading 圆点 */
        public static int loading_round_dot = 0x7f070096;

        private drawable() {
        }
    }

    public static final class id {
        public static int loading_wrap = 0x7f080104;
        public static int loading_dot1 = 0x7f080100;
        public static int loading_dot2 = 0x7f080101;
        public static int loading_dot3 = 0x7f080102;
        public static int loading_brand = 0x7f0800ff;
        public static int loading_icon = 0x7f080103;

        private id() {
        }
    }

    public static final class layout {
        public static int vs_main_loading = 0x7f0b006c;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {
        }
    }

    public static final class style {
        public static int Loading = 0x7f0f0123;

        private style() {
        }
    }
}
