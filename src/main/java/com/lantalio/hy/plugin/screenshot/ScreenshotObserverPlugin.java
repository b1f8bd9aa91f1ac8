package com.lantalio.hy.plugin.screenshot;

/**
 * 注册到全局插件列表的截图插件，即ScreenshotPlugin（"screenshot"）
 */
public class ScreenshotObserverPlugin extends ScreenshotPlugin {
}
