package com.lantalio.hy.debug.fragment.bean;

/**
 * One installed hybrid package shown in the debug "hy资源包" list.
 */
public class HyBridNameInfo {
    public String hybridId;
    public int version;
    public String filePath;
}
