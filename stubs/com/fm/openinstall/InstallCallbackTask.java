/*
 * Stand-in for the OpenInstall SDK's InstallCallbackTask (com.fm.openinstall): it would carry install data
 * from the core to the listener. No data ever comes here (no server).
 */
package com.fm.openinstall;

import com.fm.openinstall.listener.AppInstallListener;

public class InstallCallbackTask {

    public InstallCallbackTask(OpenInstallClient client, AppInstallListener listener) {
    }
}
