/*
 * Filters plugin calls using the handler name and the host of the calling page's URL. It returns
 * false in only two cases: the handler passes the reject check for the browser type (ad or normal)
 * and either the host is known to Hosts or the handler is on the allow list. Every other outcome
 * returns true, including a null parameter, a null web view, an empty URL, a rejected handler name
 * or an exception.
 */
package com.lantalio.hy.browser.patch;

import android.net.Uri;
import android.text.TextUtils;

import com.lantalio.hy.constants.Hosts;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.IPluginControler;
import com.lantalio.hy.util.AdAllowHandlerName;

/**
 * 插件白名单控制实现类 通过host和handlerName控制插件
 *
 */
public class PluginControlerImpl implements IPluginControler {

    private AdAllowHandlerName adAllowHanlderName = null;

    public PluginControlerImpl() {
        adAllowHanlderName = AdAllowHandlerName.getInstance();
    }

    @Override
    public boolean receive(ContextParam contextParam) {
        boolean result = true;
        if (contextParam != null) {
            IHyWebView hyWebView = contextParam.hyView;
            if (hyWebView != null) {
                try {
                    String url = contextParam.hyView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        HyWebViewInfo webViewInfo = contextParam.hyView.getHyWebViewInfo();
                        // Ad browser pages are checked with isReject and all other pages with
                        // isNormalReject; a rejected name skips the host check and falls through
                        // to true.
                        if (webViewInfo.isADBrowser() ? !adAllowHanlderName.isReject(contextParam.handlerName)
                                : !adAllowHanlderName.isNormalReject(contextParam.handlerName)) {
                            Uri uri = Uri.parse(url);
                            String host = uri.getHost();
                            /**
                             * 判断host是否合法
                             */
                            if (Hosts.hasHost(host)) {
                                return false;
                            } else {
                                // For an unknown host, the handler allow list still decides; an
                                // allowed handler gives false and any other handler gives true.
                                if (adAllowHanlderName.isAllow(contextParam.handlerName)) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
