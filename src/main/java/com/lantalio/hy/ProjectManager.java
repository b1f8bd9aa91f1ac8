package com.lantalio.hy;

import android.content.Context;
import android.text.TextUtils;

import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.hywebview.IHyWebViewControler;
import com.lantalio.hy.platformbase.HyPlatformInfo;
import com.lantalio.hy.plugin.IPluginControler;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state of the hybrid framework: the app context, the projects by hybrid id, the
 * global plugins and plugin controlers, and the settings HyInit applies.
 */
public class ProjectManager {

    private static final String TAG = "ProjectManager";

    /**
     * The hybrid id of pages that belong to no offline package.
     */
    private static final String DEFAULT_HYBRID_ID = "HybridId";

    private static final ProjectManager instance = new ProjectManager();

    private volatile Context context;
    private volatile boolean resourceIntercept = true;
    private final Map<String, Project> projects = new HashMap<String, Project>();
    private final List<IPluginControler> pluginControlers = new CopyOnWriteArrayList<IPluginControler>();

    private ProjectManager() {
    }

    /**
     * Never fails; before HyInit has set a context it only logs, and getContext() is null.
     */
    public static ProjectManager getInstance() {
        if (instance.context == null) {
            LogUtil.i(TAG, "used before HyInit set a context");
        }
        return instance;
    }

    /**
     * The same instance, without the check; used while HyInit sets it up.
     */
    public static ProjectManager getInstanceNoCheck() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets whether offline package resources are served (DefaultFilter); on by default.
     */
    public void isNeedResourceIntercept(boolean resourceIntercept) {
        this.resourceIntercept = resourceIntercept;
    }

    public boolean isResourceIntercept() {
        return resourceIntercept;
    }

    public void setSyncCookieCallback(HyWebSynCookieUtil.ISyncCookie callback) {
        HyWebSynCookieUtil.setSyncCookieCallback(callback);
    }

    public boolean isRelease() {
        return HyEnvManager.getInstance().getHyEnv().isRelease();
    }

    /**
     * The app's scheme from the env, for example "qunardragonfly".
     */
    public String getScheme() {
        return HyEnvManager.getInstance().getHyEnv().getScheme();
    }

    /**
     * Appended as is to the WebView's default user agent.
     */
    public String getUserAgent() {
        return " Hy/" + HyPlatformInfo.hyPlatformVersionName();
    }

    /**
     * No controller is configured in this build, so HyWebView uses HyAndroidWebView.
     */
    public IHyWebViewControler getHyWebViewControler() {
        return null;
    }

    /**
     * Returns the project of hybridId, creating it on first use; never null. An empty id means
     * the default project "HybridId". Call on a Looper thread.
     */
    public synchronized Project getProject(String hybridId) {
        String id = TextUtils.isEmpty(hybridId) ? DEFAULT_HYBRID_ID : hybridId;
        Project project = projects.get(id);
        if (project == null) {
            project = new Project(id);
            projects.put(id, project);
        }
        return project;
    }

    /**
     * Plugin class names every project serves.
     */
    public void addGlobalPlugins(List<String> classNames) {
        PluginManager.addGlobalPlugins(classNames);
    }

    /**
     * Plugin classes every project serves.
     */
    public void addGlobalPluginsCls(List<Class> classes) {
        PluginManager.addGlobalPluginsCls(classes);
    }

    public void addPluginControler(IPluginControler controler) {
        if (controler != null) {
            pluginControlers.add(controler);
        }
    }

    public List<IPluginControler> getPluginControlers() {
        return pluginControlers;
    }
}
