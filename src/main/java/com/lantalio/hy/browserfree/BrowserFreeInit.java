/*
 * Sets up the browser layer in one pass. The nested Build collects the context, animation type,
 * filters, plugin class names, loading views, environment, scheme dispatcher, share and storage
 * controller. Its build() runs the constructor, which copies all of that into a BrowserInit.Build
 * and builds it. On the way it appends DeviceInfoPlugin to the caller's plugins and falls back to
 * QLoadingView and QAdLoadingView when no loading views were given. It then initializes Fresco
 * with the same context if that has not happened yet. All the work is done in the constructor, so
 * the returned object needs no further calls.
 */
package com.lantalio.hy.browserfree;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lantalio.hy.browser.BrowserInit;
import com.lantalio.hy.browserfree.plugin.deviceinfo.DeviceInfoPlugin;
import com.lantalio.hy.browserfree.view.QAdLoadingView;
import com.lantalio.hy.browserfree.view.QLoadingView;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.share.IShare;
import com.lantalio.hy.storage.IHyStorageControler;
import com.lantalio.hy.util.animation.AnimationType;
import com.lantalio.hy.util.scheme.IHySchemeDispatcher;
import com.lantalio.hy.view.loading.IAdLoadingView;
import com.lantalio.hy.view.loading.ILoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 敢死队初始化api
 */
public class BrowserFreeInit {

    /**
     * Plugins are registered by fully qualified class name. This list holds the plugins every
     * setup gets, whatever the caller added.
     */
    private static List<String> getPlugins(){
        List<String> plugins = new ArrayList<String>();
        plugins.add(DeviceInfoPlugin.class.getName());
        return plugins;
    }

    public BrowserFreeInit(Build build){
        BrowserInit.Build innerBuild = new BrowserInit.Build();
        innerBuild.setContext(build.context);
        innerBuild.setAnimationType(build.animationType);
        // Filters go to the inner builder one at a time, in the order they were added.
        for (IFilter filter : build.filters) {
            innerBuild.addFilter(filter);
        }

        //加上默认要加的插件
        List<String> plugins = new ArrayList<>(build.plugins);
        // The caller's list is copied first, so adding the defaults leaves Build's own list
        // unchanged. Duplicates are not removed here, so a caller who also adds DeviceInfoPlugin
        // passes its name twice.
        plugins.addAll(getPlugins());
        innerBuild.addPlugins(plugins);
        // Null means the caller never set a loading view, so the module's own layout-based view is
        // used.
        if (build.loadingView==null){
            innerBuild.setLoadingView(new QLoadingView());
        } else {
            innerBuild.setLoadingView(build.loadingView);
        }

        if (build.adView==null){
            innerBuild.setAdLoadingView(new QAdLoadingView());
        } else {
            innerBuild.setAdLoadingView(build.adView);
        }

        // The storage controller, environment, scheme dispatcher and share are passed through as
        // given, which is null when never set.
        innerBuild.setHyStorageControler(build.storageControler);

        innerBuild.setHyEnv(build.hyEnv);
        innerBuild.setHySchemeDispatcher(build.hySchemeDispatcher);
        innerBuild.setShare(build.share);
        innerBuild.build();
        // The guard lets a second BrowserFreeInit run without initializing Fresco again.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(build.context);
        }


    }

    /**
     * Collects settings for BrowserFreeInit. The animation type defaults to AnimationTypeImpl and
     * the two lists start empty; every other field stays null until set. Set methods overwrite and
     * add methods append, and each returns this for chaining.
     */
    public static class Build{
        private AnimationType animationType = new AnimationTypeImpl();
        private List<String> plugins = new ArrayList<String>();
        private ILoadingView loadingView =null;
        private IAdLoadingView adView = null;
        private IHyEnv hyEnv = null;
        private IHySchemeDispatcher hySchemeDispatcher = null;
        private IShare share = null;
        private Context context = null;
        private List<IFilter> filters = new ArrayList<>();
        private IHyStorageControler storageControler = null;

        public Build setContext(Context context){
            this.context = context;
            return this;
        }

        public Build setAnimationType(AnimationType animationType){
            this.animationType = animationType;
            return this;
        }

        public Build addPlugin(String plugin){
            this.plugins.add(plugin);
            return this;
        }

        public Build addPlugins(List<String> plugins){
            this.plugins.addAll(plugins);
            return this;
        }

        public Build setLoadingView(ILoadingView loadingView){
            this.loadingView = loadingView;
            return this;
        }

        public Build setAdLoadingView(IAdLoadingView adLoadingView){
            this.adView = adLoadingView;
            return this;
        }

        public Build setHyEnv(IHyEnv hyEnv){
            this.hyEnv = hyEnv;
            return this;
        }

        public Build setHySchemeDispatcher(IHySchemeDispatcher hySchemeDispatcher){
            this.hySchemeDispatcher = hySchemeDispatcher;
            return this;
        }

         public Build setShare(IShare share){
            this.share = share;
            return this;
        }

        public Build addFilter(IFilter filter){
            this.filters.add(filter);
            return this;
        }

        public Build setHyStorageControler(IHyStorageControler hyStorageControler){
            this.storageControler = hyStorageControler;
            return this;
        }


        /**
         * Each call builds a new BrowserFreeInit and so reruns the whole setup, except the
         * one-time Fresco initialization.
         */
        public BrowserFreeInit build(){
            return new BrowserFreeInit(this);
        }

    }
}
