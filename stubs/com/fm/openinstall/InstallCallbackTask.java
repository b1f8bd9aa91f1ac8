/*
 * Stand-in for the OpenInstall SDK's InstallCallbackTask (com.fm.openinstall): it keeps the listener that
 * install data would be carried to from the core. No data ever comes here (no server).
 */
package com.fm.openinstall;

import com.fm.openinstall.listener.AppInstallListener;

public class InstallCallbackTask {

    private final AppInstallListener listener;

    public InstallCallbackTask(OpenInstallClient client, AppInstallListener listener) {
        this.listener = listener;
    }
}
