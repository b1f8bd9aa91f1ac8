package com.lantalio.hy.context;

/**
 * Names of the JS events a page listens for.
 */
public interface EventListener {

    void addEventListener(String name);

    void removeEventListener(String name);
}
