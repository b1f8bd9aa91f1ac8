package com.lantalio.hy.view.loading;

import android.content.Context;

/**
 * Creates the loading and failure views of an ad web view.
 */
public interface IAdLoadingView {

    AdViewParam createAdLoadingView(Context context);
}
