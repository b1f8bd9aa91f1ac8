package com.lantalio.hy.plugin;

/**
 * Decides whether a JS call may reach its plugin.
 */
public interface IPluginControler {

    /**
     * Returns true to block the call.
     */
    boolean receive(ContextParam param);
}
