/*
 * Builds the default loading view from the same layout QAdLoadingView uses. It passes the root,
 * loading page, failure container and retry button to LoadingViewParam, but no progress bar.
 * BrowserFreeInit installs it when the caller sets no loading view.
 */
package com.lantalio.hy.browserfree.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lantalio.hy.browserfree.R;
import com.lantalio.hy.view.loading.ILoadingView;
import com.lantalio.hy.view.loading.LoadingViewParam;

public class QLoadingView implements ILoadingView {

    @Override
    public LoadingViewParam createLoadingView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.atom_browser_loading, null);
        View netLoadingView = view.findViewById(R.id.pub_hy_whitepage);
        View netFailedView = view.findViewById(R.id.bf_network_failed);
        // As in QAdLoadingView, the cast needs bf_network_failed to be a NetworkFailedContainer in
        // the layout.
        NetworkFailedContainer netFailedContainer = (NetworkFailedContainer) netFailedView;
        Button retryBtn = netFailedContainer.getBtnNetworkFailed();

        LoadingViewParam.Build param = new LoadingViewParam.Build();
        param.setView(view);
        param.setLoadingView(netLoadingView);
        param.setFailedView(netFailedView);
        param.setRetryView(retryBtn);
        return param.build();
    }
}
