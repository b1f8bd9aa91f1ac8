package com.lantalio.hy.res.model;

/**
 * Device and user ids the app hands to pages.
 */
public class CommonParam {

    public String gid;
    public String vid;
    public String pid;
}
