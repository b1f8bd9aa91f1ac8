/*
 * Stand-in for the OpenInstall SDK's InstallCallbackTask (com.fm.openinstall): it pairs a client with the
 * listener that install data would go to. No data ever comes here (no server).
 */
package com.fm.openinstall;

import com.fm.openinstall.listener.AppInstallListener;

public class InstallCallbackTask {

    private final OpenInstallClient client;
    private final AppInstallListener listener;

    public InstallCallbackTask(OpenInstallClient client, AppInstallListener listener) {
        this.client = client;
        this.listener = listener;
    }

    public AppInstallListener getListener() {
        return listener;
    }
}
