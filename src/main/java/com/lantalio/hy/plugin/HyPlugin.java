package com.lantalio.hy.plugin;

/**
 * A JS bridge plugin. The handler names it serves are given by the {@link PluginAnnotation} on
 * its receiveJsMsg method. One instance is created per project.
 */
public interface HyPlugin {

    void onCreate();

    void onDestory();

    void receiveJsMsg(JSResponse response, String handlerName);
}
