package com.lantalio.hy.view.loading;

import android.view.View;
import android.widget.ProgressBar;

/**
 * The views made by an IAdLoadingView: like LoadingViewParam, plus a progress bar.
 */
public class AdViewParam {

    private final View view;
    private final View loadingView;
    private final View failedView;
    private final View retryView;
    private final ProgressBar progressbar;

    private AdViewParam(Build build) {
        this.view = build.view;
        this.loadingView = build.loadingView;
        this.failedView = build.failedView;
        this.retryView = build.retryView;
        this.progressbar = build.progressbar;
    }

    public View getView() {
        return view;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public View getFailedView() {
        return failedView;
    }

    public View getRetryView() {
        return retryView;
    }

    public ProgressBar getProgressbar() {
        return progressbar;
    }

    public static class Build {
        private View view;
        private View loadingView;
        private View failedView;
        private View retryView;
        private ProgressBar progressbar;

        public Build setView(View view) {
            this.view = view;
            return this;
        }

        public Build setLoadingView(View loadingView) {
            this.loadingView = loadingView;
            return this;
        }

        public Build setFailedView(View failedView) {
            this.failedView = failedView;
            return this;
        }

        public Build setRetryView(View retryView) {
            this.retryView = retryView;
            return this;
        }

        public Build setProgressbar(ProgressBar progressbar) {
            this.progressbar = progressbar;
            return this;
        }

        public AdViewParam build() {
            return new AdViewParam(this);
        }
    }
}
