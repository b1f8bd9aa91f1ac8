package com.lantalio.imagecache;

public final class R {
  public static final class styleable {
    public static final int pub_fresco_GenericDraweeView_pub_fresco_actualImageScaleType=11;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_actualImageUri=25;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_backgroundImage=12;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_fadeDuration=0;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_failureImage=6;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_failureImageScaleType=7;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_overlayImage=13;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_placeholderImage=2;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_placeholderImageScaleType=3;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_pressedStateOverlayImage=14;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_progressBarAutoRotateInterval=10;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_progressBarImage=8;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_progressBarImageScaleType=9;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_retryImage=4;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_retryImageScaleType=5;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundAsCircle=15;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundBottomLeft=20;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundBottomRight=19;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundTopLeft=17;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundTopRight=18;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundWithOverlayColor=21;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundedCornerRadius=16;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundingBorderColor=23;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundingBorderPadding=24;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_roundingBorderWidth=22;
    public static final int pub_fresco_GenericDraweeView_pub_fresco_viewAspectRatio=1;
    public static final int[] pub_fresco_GenericDraweeView={
            0x7f010114, 0x7f010115, 0x7f010116, 0x7f010117,
            0x7f010118, 0x7f010119, 0x7f01011a, 0x7f01011b,
            0x7f01011c, 0x7f01011d, 0x7f01011e, 0x7f01011f,
            0x7f010120, 0x7f010121, 0x7f010122, 0x7f010123,
            0x7f010124, 0x7f010125, 0x7f010126, 0x7f010127,
            0x7f010128, 0x7f010129, 0x7f01012a, 0x7f01012b,
            0x7f01012c, 0x7f01012d
    };
  }
}
