/*
 * Stand-in for the OpenInstall SDK's install-data listener type (com.fm.openinstall.listener.AppInstallListener).
 */
package com.fm.openinstall.listener;

public interface AppInstallListener {
}
