/*
 * Initializes the shared InstallCore singleton with the key at construction, forwards install-data
 * requests wrapped in an InstallCallbackTask, and reads a stored first-launch flag.
 */
package com.fm.openinstall;

import android.content.Context;

import com.fm.openinstall.core.InstallCore;
import com.fm.openinstall.util.PrefsHelper;
import com.fm.openinstall.listener.AppInstallListener;

public class OpenInstallClient {
	private Context context;

	public OpenInstallClient(Context context, String key) {
		this.context = context;
		InstallCore.getInstance().init(key, context);
	}

	public void fetchInstallData(AppInstallListener listener, long timeout) {
		InstallCore.getInstance().getInstallData(new InstallCallbackTask(this, listener), timeout);
	}

	public boolean isFirstLaunch() {
		// Reports true when the flag has never been stored.
		return PrefsHelper.getBoolean(context, "FM_first", true);
	}
}
