/*
 * Configures the hybrid web layer's shared singletons from one builder and registers the default
 * set of plugin classes. A caller fills HyInit.Build through chained setters, each storing one
 * value and returning the same builder, then calls build(), which does all the work in the HyInit
 * constructor. The constructor hands each stored value to its manager singleton, registers the
 * global plugin class list, and finally registers a NetworkListener on the application context.
 * Because that last step dereferences the context, setContext must be called before build() or the
 * constructor throws a NullPointerException after the earlier managers have already been
 * configured.
 */
package com.lantalio.hy;

import android.content.Context;

import com.lantalio.hy.controller.LoadingViewManager;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.filter.FilterControler;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.HyInfoPlugin;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.plugin.appinfo.Appinfo;
import com.lantalio.hy.plugin.appinfo.CheckInstalledApp;
import com.lantalio.hy.plugin.bridge.ChangeJsBridgePlugin;
import com.lantalio.hy.plugin.calendar.CalendarEventPlugin;
import com.lantalio.hy.plugin.common.CommPlugin;
import com.lantalio.hy.plugin.contact.ContactPlugin;
import com.lantalio.hy.plugin.debug.DebugPlugin;
import com.lantalio.hy.plugin.debug.HostPlugin;
import com.lantalio.hy.plugin.event.EventListenerPlugin;
import com.lantalio.hy.plugin.event.NetworkListener;
import com.lantalio.hy.plugin.network.NetworkType;
import com.lantalio.hy.plugin.photo.ImageConvertPlugin;
import com.lantalio.hy.plugin.photo.PhotoPlugin;
import com.lantalio.hy.plugin.qp.QPHandlerPlugin;
import com.lantalio.hy.plugin.scheme.SchemeResult;
import com.lantalio.hy.plugin.screenshot.ScreenshotObserverPlugin;
import com.lantalio.hy.plugin.share.IShare;
import com.lantalio.hy.plugin.share.ShareCQPlugin;
import com.lantalio.hy.plugin.share.ShareControler;
import com.lantalio.hy.plugin.share.StandardSharePlugin;
import com.lantalio.hy.plugin.statusbar.StatusBarPlugin;
import com.lantalio.hy.plugin.tool.CheckPermissionPlugin;
import com.lantalio.hy.plugin.uploadpic.ImageUploadPlugin;
import com.lantalio.hy.plugin.uploadpic.ImageUploadPluginV1;
import com.lantalio.hy.plugin.webview.WebViewAttributePlugin;
import com.lantalio.hy.storage.IHyStorageControler;
import com.lantalio.hy.storage.StorageManager;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.animation.AnimationType;
import com.lantalio.hy.util.animation.HyAnimationUtil;
import com.lantalio.hy.util.scheme.IHySchemeDispatcher;
import com.lantalio.hy.util.scheme.IHyStandaloneScheme;
import com.lantalio.hy.util.scheme.SchemeDispatcherControler;
import com.lantalio.hy.view.loading.IAdLoadingView;
import com.lantalio.hy.view.loading.ILoadingView;

import java.util.ArrayList;
import java.util.List;

public class HyInit {

    /**
     * Mutable builder with no validation; every field left unset stays null, except resource
     * interception, which starts as true.
     */
    public static class Build {

        private Context context;
        private AnimationType animationType;
        /**
         * Defaults to true, so interception stays on unless setNeedResourceIntercept(false) is
         * called.
         */
        private boolean isResourceIntercept = true;
        private HyWebSynCookieUtil.ISyncCookie syncCookie;
        private IFilter filter;
        private IAdLoadingView adView;
        private IHyEnv hyEnv;
        private IHySchemeDispatcher hySchemeDispatcher;
        private IHyStorageControler controler;
        private IHyStandaloneScheme hyStandaloneScheme;
        private ILoadingView loadingView;
        private IShare share;

        public Build setContext(Context context) {
            this.context = context;
            return this;
        }

        public Build setAnimationType(AnimationType animationType) {
            this.animationType = animationType;
            return this;
        }

        public Build setNeedResourceIntercept(boolean isResourceIntercept) {
            this.isResourceIntercept = isResourceIntercept;
            return this;
        }

        public Build setSyncCookieCallback(HyWebSynCookieUtil.ISyncCookie syncCookie) {
            this.syncCookie = syncCookie;
            return this;
        }

        /**
         * Holds a single filter: a second call replaces the first instead of adding to it, so only
         * the last filter passed reaches FilterControler.
         */
        public Build addFilter(IFilter filter) {
            this.filter = filter;
            return this;
        }

        public Build setLoadingView(ILoadingView loadingView) {
            this.loadingView = loadingView;
            return this;
        }

        public Build setAdView(IAdLoadingView adView) {
            this.adView = adView;
            return this;
        }

        public Build setHyStorageControler(IHyStorageControler controler) {
            this.controler = controler;
            return this;
        }

        public Build setHyEnv(IHyEnv hyEnv) {
            this.hyEnv = hyEnv;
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

        /**
         * Each call constructs a new HyInit and so re-runs every registration in the constructor,
         * including registering another NetworkListener.
         */
        public HyInit build() {
            return new HyInit(this);
        }
    }


    /**
     * Env, filter, loading view, ad view and storage controller are only forwarded when non-null,
     * so omitting one leaves its manager as it was. The context, animation type, cookie callback,
     * scheme dispatcher, standalone scheme and share are forwarded even when null.
     */
    public HyInit(Build build) {
        if (null != build.hyEnv)
            HyEnvManager.getInstance().setHyEnv(build.hyEnv);
        ProjectManager.getInstanceNoCheck().setContext(build.context);
        HyAnimationUtil.getInstance().setType(build.animationType);
        ProjectManager.getInstanceNoCheck().isNeedResourceIntercept(build.isResourceIntercept);
        ProjectManager.getInstanceNoCheck().setSyncCookieCallback(build.syncCookie);
        if (null != build.filter)
            FilterControler.getInstance().add(build.filter);
        if (null != build.loadingView)
            LoadingViewManager.getInstance().setLoadingView(build.loadingView);
        if (null != build.adView)
            LoadingViewManager.getInstance().setAdView(build.adView);
        if (null != build.controler)
            StorageManager.getInstance().setHyStoregeControler(build.controler);
        SchemeDispatcherControler.getInstance().setHySchemeDispatcher(build.hySchemeDispatcher);
        SchemeDispatcherControler.getInstance().setHyStandaloneScheme(build.hyStandaloneScheme);
        ShareControler.getInstance().setShare(build.share);

        // Plugin registration runs after the managers above are configured, and addGlobalplugins
        // reads ProjectManager's release flag to decide whether the debug plugins are included.
        addGlobalplugins();
        // Registered on the application context rather than the context passed in; a null context
        // throws here.
        new NetworkListener().register(build.context.getApplicationContext());
    }


    /**
     * Collects plugin classes rather than instances and hands the whole list to PluginManager in a
     * single call. When ProjectManager reports a non-release build, HostPlugin and DebugPlugin are
     * placed first, giving 23 classes; a release build gets only the 21 added unconditionally, in
     * the order listed.
     */
    private void addGlobalplugins() {
        List<Class> plugins = new ArrayList<>();
        if (!ProjectManager.getInstanceNoCheck().isRelease()) {
            plugins.add(HostPlugin.class);
            plugins.add(DebugPlugin.class);
        }
        plugins.add(WebViewAttributePlugin.class);
        plugins.add(StandardSharePlugin.class);
        plugins.add(PhotoPlugin.class);
        plugins.add(NetworkType.class);
        plugins.add(ImageUploadPlugin.class);
        plugins.add(ImageUploadPluginV1.class);
        plugins.add(CommPlugin.class);
        plugins.add(SchemeResult.class);
        plugins.add(CalendarEventPlugin.class);
        plugins.add(HyInfoPlugin.class);
        plugins.add(ScreenshotObserverPlugin.class);
        plugins.add(ImageConvertPlugin.class);
        plugins.add(EventListenerPlugin.class);
        plugins.add(Appinfo.class);
        plugins.add(CheckInstalledApp.class);
        plugins.add(ShareCQPlugin.class);
        plugins.add(ContactPlugin.class);
        plugins.add(ChangeJsBridgePlugin.class);
        plugins.add(CheckPermissionPlugin.class);
        plugins.add(QPHandlerPlugin.class);
        plugins.add(StatusBarPlugin.class);
        PluginManager.addGlobalPluginsCls(plugins);
    }
}
