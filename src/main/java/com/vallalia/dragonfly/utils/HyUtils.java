/*
 * Registers the three app plugins, by class name, with the hybrid project named f_sprrow_hy so
 * that its pages can call them. Each name is added only if the plugin manager does not already
 * list it, so calling this more than once adds no duplicates.
 */
package com.vallalia.dragonfly.utils;

import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.tools.log.QLog;
import com.vallalia.dragonfly.plugin.OpenNativeBrowserPlugin;
import com.vallalia.dragonfly.plugin.PushEventPlugin;
import com.vallalia.dragonfly.plugin.SystemInfoPlugin;

import java.util.List;

public class HyUtils {
    public static void registerHyPlugin() {
        try {
            Project hyProject = ProjectManager.getInstance().getProject("f_sprrow_hy");
            List<String> addedPlugin = hyProject.getPluginManager().getHanderNameInfo();
            if (!addedPlugin.contains(PushEventPlugin.class.getName())) {
                hyProject.getPluginManager().addPlugin(PushEventPlugin.class.getName());
            }
            if (!addedPlugin.contains(OpenNativeBrowserPlugin.class.getName())) {
                hyProject.getPluginManager().addPlugin(OpenNativeBrowserPlugin.class.getName());
            }
            if (!addedPlugin.contains(SystemInfoPlugin.class.getName())) {
                hyProject.getPluginManager().addPlugin(SystemInfoPlugin.class.getName());
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and plugins added before it stay registered.
            QLog.e(e);
        }
    }
}
