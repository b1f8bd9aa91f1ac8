/*
 * Adds a progress bar to the views of LoadingViewParam, set through a subclassed builder.
 */
package com.lantalio.hy.view.loading;

import android.widget.ProgressBar;

/**
 * The views made by an IAdLoadingView: those of LoadingViewParam, plus a progress bar.
 */
public class AdViewParam extends LoadingViewParam {

    private final ProgressBar progressbar;

    private AdViewParam(Build build) {
        super(build);
        this.progressbar = build.progressbar;
    }

    public ProgressBar getProgressbar() {
        return progressbar;
    }

    public static class Build extends LoadingViewParam.Build {
        private ProgressBar progressbar;

        public Build setProgressbar(ProgressBar progressbar) {
            this.progressbar = progressbar;
            return this;
        }

        /**
         * Overridden so that build() on this builder yields an AdViewParam. The inherited setters
         * return LoadingViewParam.Build, so call setProgressbar first in a chain or keep the
         * builder in a variable.
         */
        @Override
        public AdViewParam build() {
            return new AdViewParam(this);
        }
    }
}
