package com.sample;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02013e;
    }
    public static final class id {
        public static final int seekbar_reverse=0x7f0a018a;
    }
    public static final class layout {
        public static final int main=0x7f03003f;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
}
