/*
 * Finds the hybrid id a url belongs to, and recovers the source path inside local-resource image
 * urls. getHybridId reads the hybridid query parameter first and, when that is absent or empty,
 * falls back to HybridManager's lookup by url. Any exception from either step is printed and
 * yields null.
 */
package com.lantalio.hy.util;

import android.net.Uri;
import android.text.TextUtils;

import com.lantalio.hy.res.HybridManager;

public class URLHelper {
    private final static String HY_HYBRIDID = "hybridid";

    /**
     * 获取hybirdid的方法
     */
    public static String getHybridId(String url) {
        String hybirdid = null;
        if (TextUtils.isEmpty(url)) {
            return hybirdid;
        }
        try {
            // 如果url中包含有hybridid字段
            hybirdid = getHybridIDByUrl(url);
            // 如果不包含，则通过map获取
            if (TextUtils.isEmpty(hybirdid))
            {
                hybirdid = getHybridIDFromQPResourceByUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hybirdid;
    }

    public static String getHybridIDByUrl(String url) {
        String hybirdid = null;
        if (!TextUtils.isEmpty(url)) {
            // Uri.getQueryParameter throws UnsupportedOperationException for opaque urls such as
            // "mailto:x"; getHybridId catches it, but direct callers do not.
            hybirdid = Uri.parse(url).getQueryParameter(HY_HYBRIDID);
        }
        return hybirdid;
    }

    public static String getHybridIDFromQPResourceByUrl(String url) {
        String hybirdid = null;
        if (!TextUtils.isEmpty(url)) {
            hybirdid = HybridManager.getInstance().getHybrididByUrl(url);
        }
        return hybirdid;
    }

    /**
     * 获取本地资源img标签内容
     *
     * @param url hylocalresource: or //imghy
     */
    public static String getImgOriginUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String split = null;
            if (url.contains("hylocalresource:")) {
                split = "hylocalresource:";
            } else if (url.contains("//imghy")) {
                split = "//imghy";
            }
            if (split != null)
            {
                // Keeps everything after the first marker, e.g. "hylocalresource:img/a.png" gives
                // "img/a.png". The hylocalresource marker wins when both appear, and urls with
                // neither come back unchanged.
                int begin = url.indexOf(split) + split.length();
                url = url.substring(begin);
            }
        }
        return url;
    }
}
