package com.lantalio.hy.platformfree;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int center=0x7f0e0065;
        public static final int centerCrop=0x7f0e0092;
        public static final int centerInside=0x7f0e0093;
        public static final int fitCenter=0x7f0e0097;
        public static final int fitEnd=0x7f0e0098;
        public static final int fitStart=0x7f0e0099;
        public static final int fitXY=0x7f0e009a;
        public static final int none=0x7f0e0058;
    }
    public static final class styleable {
    }
}
