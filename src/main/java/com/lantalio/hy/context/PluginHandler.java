package com.lantalio.hy.context;

/**
 * Receives the page actions plugins hand to the view that hosts a web view.
 */
public interface PluginHandler {

    void receive(String action, Object data);
}
