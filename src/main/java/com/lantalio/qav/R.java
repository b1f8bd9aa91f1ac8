package com.lantalio.qav;

public final class R {
  public static final class string {
    public static final int pub_qav_test=0x7f080048;
  }
}
