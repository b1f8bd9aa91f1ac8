package com.lantalio.hy.debug;

/**
 * One host mapping read from hy_host.txt: requests to host go to ip.
 */
public class HostBean {
    public String host;
    public String ip;
}
