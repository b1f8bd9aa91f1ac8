/*
 * Inflates the shared browser loading layout and passes its parts to AdViewParam: the root, the
 * white loading page, the progress bar, the failure container and its retry button.
 * AdLoadingViewController uses these parts to switch between loading, failed and hidden states.
 * BrowserFreeInit installs this class when no ad loading view is supplied.
 */
package com.lantalio.hy.browserfree.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lantalio.hy.browserfree.R;
import com.lantalio.hy.view.loading.AdViewParam;
import com.lantalio.hy.view.loading.IAdLoadingView;

public class QAdLoadingView implements IAdLoadingView{
    @Override
    public AdViewParam createAdLoadingView(Context context) {
        // The layout is inflated without a parent; the controller adds the root to its own
        // container.
        View view = LayoutInflater.from(context).inflate(R.layout.atom_browser_loading, null);
        View netLoadingView = view.findViewById(R.id.pub_hy_whitepage);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.atom_browser_progressBar);
        View netFailedView = view.findViewById(R.id.bf_network_failed);
        // This cast depends on the layout declaring bf_network_failed as a NetworkFailedContainer.
        NetworkFailedContainer netFailedContainer = (NetworkFailedContainer) netFailedView;
        Button retryBtn = netFailedContainer.getBtnNetworkFailed();

        AdViewParam.Build build = new AdViewParam.Build();
        build.setView(view);
        build.setLoadingView(netLoadingView);
        build.setFailedView(netFailedView);
        build.setProgressbar(progressBar);
        build.setRetryView(retryBtn);
        return build.build();
    }
}
