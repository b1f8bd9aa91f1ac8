/*
 * Stand-in for the OpenInstall SDK's listener adapter (com.fm.openinstall.listener.AppInstallAdapter):
 * it passes the install data on to onInstall.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter implements AppInstallListener {

    @Override
    public void onInstallFinish(AppData appData) {
        onInstall(appData);
    }

    public abstract void onInstall(AppData appData);
}
