/*
 * Maps a package resource URL to a MIME type. extension() strips the fragment, query, scheme and
 * host, then takes the text after the last dot of the last path segment. obtainMimeType looks that
 * text up in TYPES, giving text/html when there is no extension and application/octet-stream when
 * the extension is unknown.
 */
package com.lantalio.hy.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a package resource, from the extension of its URL path. A path without an
 * extension is a page (text/html).
 */
public class QHepburnMimeTypeUtils {

    private static final String HTML = "text/html";
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("html", HTML);
        TYPES.put("htm", HTML);
        TYPES.put("css", "text/css");
        TYPES.put("js", "application/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("txt", "text/plain");
        TYPES.put("xml", "text/xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("ico", "image/x-icon");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("woff", "application/font-woff");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("ttf", "application/x-font-ttf");
        TYPES.put("otf", "application/x-font-otf");
        TYPES.put("eot", "application/vnd.ms-fontobject");
    }

    public static String obtainMimeType(String url) {
        String ext = extension(url);
        if (ext.length() == 0) {
            return HTML;
        }
        String type = TYPES.get(ext);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Lower-case extension of the URL's last path segment, "" when it has none.
     */
    private static String extension(String url) {
        if (url == null) {
            return "";
        }
        String path = UrlUtils.removeQuery(url);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        // lastIndexOf gives -1 when there is no slash, so the whole path becomes the name, and a
        // dot in a folder name is never taken: "/v1.2/app" yields no extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }
}
