/*
 * Stand-in for the OpenInstall SDK's install-data listener (com.fm.openinstall.listener.AppInstallListener).
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public interface AppInstallListener {
    void onInstallFinish(AppData appData);
}
