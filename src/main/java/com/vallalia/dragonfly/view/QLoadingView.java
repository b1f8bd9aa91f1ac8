/*
 * Builds the hybrid framework's loading screen from the loading_view layout. It hands back one
 * inflated view together with its loading panel, network-failure panel and retry button. The
 * failure panel must be a NetworkFailedContainer, because the retry button is fetched through that
 * type.
 */
package com.vallalia.dragonfly.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantalio.hy.view.loading.ILoadingView;
import com.lantalio.hy.view.loading.LoadingViewParam;
import com.vallalia.dragonfly.R;

public class QLoadingView implements ILoadingView {
    @Override
    public LoadingViewParam createLoadingView(final Context context) {
        // The view is inflated with a null parent, so the framework decides where to attach it.
        final View view = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
        final View netLoadingView = view.findViewById(R.id.pub_hy_ll_Loading);
        final View netFailedView = view.findViewById(R.id.pub_hy_ll_network_failed);
        final NetworkFailedContainer networkFailedContainer = (NetworkFailedContainer) netFailedView;
        final TextView retryBtn = networkFailedContainer.getBtnNetworkFailed();

        return new LoadingViewParam.Build().setView(view).setLoadingView(netLoadingView).setFailedView(netFailedView)
                .setRetryView(retryBtn).build();
    }
}
