/*
 * Stand-in for the OpenInstall SDK's listener adapter (com.fm.openinstall.listener.AppInstallAdapter):
 * install data arrives in onInstall.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter implements AppInstallListener {

    public abstract void onInstall(AppData appData);
}
