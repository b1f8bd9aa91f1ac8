/*
 * Stand-in for the OpenInstall SDK's core (com.fm.openinstall.core.InstallCore). The real core fetches install
 * data from its vendor's server; this one has no server and never delivers data.
 */
package com.fm.openinstall.core;

import android.content.Context;

import com.fm.openinstall.InstallCallbackTask;

public class InstallCore {

    private static final InstallCore instance = new InstallCore();

    public static InstallCore getInstance() {
        return instance;
    }

    public void init(String key, Context context) {
    }

    public void getInstallData(InstallCallbackTask task, long timeout) {
    }
}
