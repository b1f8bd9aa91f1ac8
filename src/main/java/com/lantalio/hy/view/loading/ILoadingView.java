package com.lantalio.hy.view.loading;

import android.content.Context;

/**
 * Creates the loading and failure views of a hybrid web view.
 */
public interface ILoadingView {

    LoadingViewParam createLoadingView(Context context);
}
