package com.lantalio.hy.env;

/**
 * Settings of the host app: its scheme, its version and whether it is a release build.
 */
public interface IHyEnv {

    String getScheme();

    String getVersionCode();

    String getVersionName();

    /**
     * A JSON array string describing the components, or null.
     */
    String getAtomVersion();

    boolean isRelease();

    boolean isBeta();

    boolean isDev();
}
