package com.ab;

public final class R {
    public static final class drawable {
        public static final int datu_button_fanhi=0x7f02002f;
        public static final int ic_launcher=0x7f02005b;
        public static final int lvsebj=0x7f02008e;
        public static final int toumingtiao=0x7f0200d5;
    }
    public static final class id {
        public static final int bt_cancle=0x7f0b015d;
        public static final int bt_comfirm=0x7f0b015e;
        public static final int checkbox_net=0x7f0b015c;
        public static final int l1=0x7f0b006b;
        public static final int msg=0x7f0b015b;
        public static final int title=0x7f0b011f;
    }
    public static final class layout {
        public static final int wang_hong=0x7f030053;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int MyDialog=0x7f070002;
    }
}
