package com.lantalio.hy.debug;

import android.net.Uri;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The filter of a non-release HyWebView: wraps the default filter and applies the debug settings.
 * With the offline package switched off (isCacheZip false) nothing is served from packages. A
 * request not served from a package whose host has a mapping (host switch on) is fetched here,
 * with the host resolved to the mapped address, like a hosts file.
 */
public class DebugDefaultFilter implements IFilter {
    private static final String TAG = "DebugDefaultFilter";

    private IFilter filter;
    private OkHttpClient okHttpClient;

    public DebugDefaultFilter(IFilter filter) {
        this.filter = filter;
        okHttpClient = new OkHttpClient.Builder()
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        String ip = DebugSettingHelper.getHostIP(hostname);
                        if (ip != null) {
                            return Arrays.asList(InetAddress.getAllByName(ip));
                        }
                        return Dns.SYSTEM.lookup(hostname);
                    }
                })
                .build();
    }

    @Override
    public boolean shouldOverrideUrlLoading(IHyWebView webView, String url) {
        return filter.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public QunarWebResourceResponse shouldInterceptRequest(IHyWebView webView, String url, String pageUrl) {
        QunarWebResourceResponse response = null;
        if (DebugSettingHelper.isCacheZip()) {
            response = filter.shouldInterceptRequest(webView, url, pageUrl);
        }
        if (response == null && DebugSettingHelper.isHostOpen()) {
            String host = Uri.parse(url).getHost();
            if (host != null && DebugSettingHelper.containsHost(host)) {
                response = requestMappedHost(url);
            }
        }
        return response;
    }

    /**
     * GET url through the mapped address. Returns null on failure, so the WebView loads it itself.
     */
    private QunarWebResourceResponse requestMappedHost(String url) {
        Response response = null;
        try {
            response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute();
            byte[] body = response.body().bytes();
            String mime = UrlUtils.getOkHttpContenttype(response);
            if (mime == null) {
                mime = "text/html";
            }
            String encoding = UrlUtils.getOkHttpEncoding(response);
            Map<String, String> headers = new HashMap<String, String>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            String reason = response.message() == null || response.message().isEmpty() ? "OK" : response.message();
            return new QunarWebResourceResponse(mime, encoding, response.code(), reason, headers, new ByteArrayInputStream(body));
        } catch (Exception e) {
            LogUtil.e(TAG, "host 映射请求失败 url=" + url, e);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
