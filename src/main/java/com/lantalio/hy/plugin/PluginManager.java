package com.lantalio.hy.plugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds and runs the plugin for each JS call of one project. Plugins come from the global
 * classes and class names (shared by all projects) and from the class names added to this
 * project. A plugin serves the handler names in the {@link PluginAnnotation} of its receiveJsMsg.
 * Each plugin class gets one instance per project, created on first use.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    private static final int ERROR_CODE = -1;

    private static final List<Class> globalPluginsCls = new CopyOnWriteArrayList<Class>();
    private static final List<String> globalPlugins = new CopyOnWriteArrayList<String>();

    private final List<String> plugins = new CopyOnWriteArrayList<String>();
    /**
     * Class names already read, in registration order.
     */
    private final Set<String> registered = new LinkedHashSet<String>();
    private final Map<String, Class> handlers = new HashMap<String, Class>();
    private final Map<Class, HyPlugin> instances = new HashMap<Class, HyPlugin>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void addGlobalPluginsCls(List<Class> classes) {
        if (classes != null) {
            globalPluginsCls.addAll(classes);
        }
    }

    public static void addGlobalPlugins(List<String> classNames) {
        if (classNames != null) {
            globalPlugins.addAll(classNames);
        }
    }

    /**
     * Adds a plugin class name to this project; adding a name twice does nothing.
     */
    public void addPlugin(String className) {
        if (!TextUtils.isEmpty(className) && !plugins.contains(className)) {
            plugins.add(className);
        }
    }

    /**
     * The class names of every plugin this project serves.
     */
    public synchronized List<String> getHanderNameInfo() {
        syncHandlers();
        return new ArrayList<String>(registered);
    }

    /**
     * Runs the call on the main looper: a controler returning true blocks it; otherwise the
     * plugin for param.handlerName answers it. A blocked call, an unknown handler name and a
     * plugin that throws each get an error reply.
     */
    public void receiveMessge(final ContextParam param) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(param);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(param);
                }
            });
        }
    }

    private void dispatch(ContextParam param) {
        for (IPluginControler controler : ProjectManager.getInstance().getPluginControlers()) {
            if (controler.receive(param)) {
                LogUtil.i(TAG, "blocked: " + param.handlerName);
                param.bridge.response(param.hyView, param.id, false, ERROR_CODE, "not allowed: " + param.handlerName, null);
                return;
            }
        }
        HyPlugin plugin = getPlugin(param.handlerName);
        if (plugin == null) {
            param.bridge.response(param.hyView, param.id, false, ERROR_CODE, "no handler: " + param.handlerName, null);
            return;
        }
        try {
            plugin.receiveJsMsg(new JSResponse(param), param.handlerName);
        } catch (Exception e) {
            LogUtil.e(TAG, "plugin failed: " + param.handlerName, e);
            param.bridge.response(param.hyView, param.id, false, ERROR_CODE, "plugin error: " + e.getMessage(), null);
        }
    }

    private synchronized HyPlugin getPlugin(String handlerName) {
        if (TextUtils.isEmpty(handlerName)) {
            return null;
        }
        syncHandlers();
        Class cls = handlers.get(handlerName);
        if (cls == null) {
            return null;
        }
        HyPlugin plugin = instances.get(cls);
        if (plugin == null) {
            try {
                plugin = (HyPlugin) cls.newInstance();
            } catch (Exception e) {
                LogUtil.e(TAG, "cannot create " + cls.getName(), e);
                return null;
            }
            plugin.onCreate();
            instances.put(cls, plugin);
        }
        return plugin;
    }

    /**
     * Reads the handler names of plugins registered since the last call. A later plugin serving
     * the same name replaces an earlier one.
     */
    private void syncHandlers() {
        for (Class cls : globalPluginsCls) {
            register(cls);
        }
        for (String name : globalPlugins) {
            register(name);
        }
        for (String name : plugins) {
            register(name);
        }
    }

    private void register(String className) {
        if (registered.contains(className)) {
            return;
        }
        try {
            register(Class.forName(className));
        } catch (ClassNotFoundException e) {
            registered.add(className);
            LogUtil.e(TAG, "no plugin class " + className);
        }
    }

    private void register(Class cls) {
        if (!registered.add(cls.getName())) {
            return;
        }
        for (String name : handlerNames(cls)) {
            handlers.put(name, cls);
        }
    }

    private static List<String> handlerNames(Class cls) {
        List<String> names = new ArrayList<String>();
        for (Method method : cls.getMethods()) {
            PluginAnnotation annotation = method.getAnnotation(PluginAnnotation.class);
            if (annotation != null && "receiveJsMsg".equals(method.getName())) {
                for (String name : annotation.name().split("\\|")) {
                    name = name.trim();
                    if (name.length() > 0) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }
}
