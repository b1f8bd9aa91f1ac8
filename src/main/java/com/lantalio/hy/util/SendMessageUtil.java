package com.lantalio.hy.util;

import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebView;

/**
 * Tells a page it was shown or hidden, with the JS events "webview.onShow" and "webview.onHide".
 */
public class SendMessageUtil {

    public static void sendShowMessage(IHyWebView hyWebView) {
        send(hyWebView, "webview.onShow");
    }

    public static void sendHideMessage(IHyWebView hyWebView) {
        send(hyWebView, "webview.onHide");
    }

    private static void send(IHyWebView hyWebView, String name) {
        if (hyWebView == null) {
            return;
        }
        Project project = hyWebView.getProject();
        if (project != null) {
            project.getBridge().sendTo(hyWebView, name, null);
        }
    }
}
