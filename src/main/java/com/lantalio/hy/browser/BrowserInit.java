/*
 * Configures the hybrid browser once per process. A Build collects the context, views, filters,
 * plugin names and classes and other hooks, and build() hands them to the private constructor. The
 * constructor copies each setting into a HyInit.Build and builds it. It then registers the plugin
 * names, the plugin classes plus three built-in plugin classes, and a PluginControlerImpl with the
 * ProjectManager singleton. Last, it posts a main-thread task that creates and destroys a
 * throwaway WebView after DELAY_TIME milliseconds.
 */
package com.lantalio.hy.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.lantalio.hy.HyInit;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.patch.PluginControlerImpl;
import com.lantalio.hy.browser.plugin.menu.MenuPlugin;
import com.lantalio.hy.browser.plugin.webview.HeaderPlugin;
import com.lantalio.hy.browser.plugin.webview.WebViewPlugin;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.share.IShare;
import com.lantalio.hy.storage.IHyStorageControler;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.animation.AnimationType;
import com.lantalio.hy.util.scheme.IHySchemeDispatcher;
import com.lantalio.hy.util.scheme.IHyStandaloneScheme;
import com.lantalio.hy.view.loading.IAdLoadingView;
import com.lantalio.hy.view.loading.ILoadingView;

import java.util.ArrayList;
import java.util.List;

public class BrowserInit {

    /**
     * Public and not final, so a caller can change it before build(). It is read only at the
     * moment the constructor posts the preload task.
     */
    public static long DELAY_TIME = 1500; // 毫秒

    /**
     * Static and set before any setup work, so it guards the whole process. Nothing in this file
     * resets it, so every build() after the first returns an instance that does nothing.
     */
    private static boolean hasInit = false;

    private BrowserInit(final Build build) {
        // On later builds this whole block is skipped, and the settings gathered in that Build are
        // dropped without any error.
        if (!hasInit) {
            hasInit = true;
            HyInit.Build hyBuild = new HyInit.Build();
            hyBuild.setHyEnv(build.hyEnv);
            hyBuild.setContext(build.context);
            hyBuild.setAnimationType(build.animationType);
            hyBuild.setSyncCookieCallback(build.syncCookie);
            hyBuild.setNeedResourceIntercept(build.isNeedResourceIntercept);
            for (IFilter iFilter : build.filters) {
                hyBuild.addFilter(iFilter);
            }
            hyBuild.setLoadingView(build.loadingView);
            hyBuild.setAdView(build.adView);
            hyBuild.setHyStorageControler(build.storageControler);
            hyBuild.setHySchemeDispatcher(build.hySchemeDispatcher);
            hyBuild.setHyStandaloneScheme(build.hyStandaloneScheme);
            hyBuild.setShare(build.share);
            hyBuild.build();

            List<String> plugins = build.plugins;
            ProjectManager.getInstance().addGlobalPlugins(plugins);

            List<Class> pluginsCls = build.pluginsCls;
            // The three built-in plugin classes are appended after the caller's classes into the
            // builder's own list, so that Build object's list gains them too.
            pluginsCls.addAll(getGlobalplugins());
            ProjectManager.getInstance().addGlobalPluginsCls(pluginsCls);

            ProjectManager.getInstance().addPluginControler(new PluginControlerImpl());

            // 延迟DELAY_TIME毫秒在主线程预加载WebView
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The application context ties the short-lived view to the application
                        // rather than to whatever context was passed. If no context was set, the
                        // resulting NullPointerException is caught and logged below.
                        WebView web = new WebView(build.context.getApplicationContext());
                        // The view is destroyed at once; only the act of creating it matters.
                        web.destroy();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                }
            }, DELAY_TIME);

        }
    }

    /**
     * Returns a fresh list on each call, so adding it to the builder's list shares no state
     * between builds.
     */
    private List<Class> getGlobalplugins() {
        List<Class> plugins = new ArrayList<Class>();
        plugins.add(WebViewPlugin.class);
        plugins.add(HeaderPlugin.class);
        plugins.add(MenuPlugin.class);
        return plugins;
    }

    /**
     * Every field starts as null, except that resource interception defaults to true and the lists
     * start empty. Each setter returns this so calls can be chained before build().
     */
    public static class Build {
        private Context context = null;

        private boolean isNeedResourceIntercept = true;
        
        private HyWebSynCookieUtil.ISyncCookie syncCookie = null;

        private AnimationType animationType = null;

        private List<IFilter> filters = new ArrayList<IFilter>();
        private List<String> plugins = new ArrayList<String>();

        private List<Class> pluginsCls = new ArrayList<Class>();

        private ILoadingView loadingView = null;

        private IAdLoadingView adView = null;

        private IHyStorageControler storageControler = null;

        private IHyEnv hyEnv = null;

        private IHySchemeDispatcher hySchemeDispatcher = null;

        private IHyStandaloneScheme hyStandaloneScheme = null;

        private IShare share = null;

        public Build setContext(Context context) {
            this.context = context;
            return this;
        }

        public Build setAnimationType(AnimationType type) {
            animationType = type;
            return this;
        }

        public Build setNeedResourceIntercept(boolean bool) {
            isNeedResourceIntercept = bool;
            return this;
        }
        
        public Build setSyncCookieCallback(HyWebSynCookieUtil.ISyncCookie callback) {
            this.syncCookie = callback;
            return this;
        }

        public Build addFilter(IFilter iFilter) {
            filters.add(iFilter);
            return this;
        }

        public Build addPlugin(String plugin) {
            plugins.add(plugin);
            return this;
        }

        /**
         * Appends rather than replaces, so it can be mixed with addPlugin. A null list throws
         * NullPointerException from addAll.
         */
        public Build addPlugins(List<String> plugins) {
            this.plugins.addAll(plugins);
            return this;
        }

        public Build addPluginsCls(List<Class> pluginsCls) {
            this.pluginsCls.addAll(pluginsCls);
            return this;
        }

        public Build setLoadingView(ILoadingView loadingView) {
            this.loadingView = loadingView;
            return this;
        }

        public Build setHyStorageControler(IHyStorageControler controler) {
            this.storageControler = controler;
            return this;
        }

        /**
         * Stored as adView, which the constructor passes on through HyInit.Build.setAdView.
         */
        public Build setAdLoadingView(IAdLoadingView adView) {
            this.adView = adView;
            return this;
        }

        public Build setHyEnv(IHyEnv env) {
            this.hyEnv = env;
            return this;
        }

        public Build setHySchemeDispatcher(IHySchemeDispatcher hySchemeDispatcher) {
            this.hySchemeDispatcher = hySchemeDispatcher;
            return this;
        }

        public Build setHyStandaloneScheme(IHyStandaloneScheme hyStandaloneScheme) {
            this.hyStandaloneScheme = hyStandaloneScheme;
            return this;
        }

        public Build setShare(IShare share) {
            this.share = share;
            return this;
        }

        public BrowserInit build() {
            return new BrowserInit(this);
        }
    }
}
