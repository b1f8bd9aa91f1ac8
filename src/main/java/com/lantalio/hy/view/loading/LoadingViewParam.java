/*
 * Holds the views an ILoadingView creates, filled through Build. Each setter records one view and
 * returns the builder, and build() copies the four values into final fields. Views never set stay
 * null.
 */
package com.lantalio.hy.view.loading;

import android.view.View;

/**
 * The views made by an ILoadingView: the root view added over the web view, the loading view, the
 * failure view and the retry button inside it.
 */
public class LoadingViewParam {

    private final View view;
    private final View loadingView;
    private final View failedView;
    private final View retryView;

    /**
     * This is protected and takes the builder, so a subclass builder such as AdViewParam's passes
     * itself through super and then adds its own fields.
     */
    protected LoadingViewParam(Build build) {
        this.view = build.view;
        this.loadingView = build.loadingView;
        this.failedView = build.failedView;
        this.retryView = build.retryView;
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

    public static class Build {
        private View view;
        private View loadingView;
        private View failedView;
        private View retryView;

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

        /**
         * Each call makes a new object from the builder's current values, so setter calls made
         * afterwards do not change params already built.
         */
        public LoadingViewParam build() {
            return new LoadingViewParam(this);
        }
    }
}
