package com.lantalio.hy.util;

import android.net.Uri;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * URL helpers of the resource filters.
 */
public class UrlUtils {

    private static final String[] FONT_SUFFIXES = {".woff", ".woff2", ".ttf", ".otf", ".eot"};
    private static final String[] IMG_SUFFIXES = {".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".ico", ".svg"};

    /**
     * Host of the URL, "" when it has none.
     */
    public static String getHostByUrl(String url) {
        if (url == null) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * Decoded value of the query parameter, or null.
     */
    public static String getQuery(String url, String key) {
        if (url == null || key == null) {
            return null;
        }
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFont(String url) {
        return hasSuffix(url, FONT_SUFFIXES);
    }

    public static boolean isImg(String url) {
        return hasSuffix(url, IMG_SUFFIXES);
    }

    /**
     * Whether the URL's path (without query and fragment) ends with the suffix, ignoring case.
     */
    public static boolean urlSuffixed(String url, String suffix) {
        return hasSuffix(url, new String[]{suffix});
    }

    /**
     * The response's media type without its parameters, e.g. "text/css".
     */
    public static String getOkHttpContenttype(Response response) {
        MediaType type = contentType(response);
        return type == null ? null : type.type() + "/" + type.subtype();
    }

    /**
     * The response's charset, "utf-8" when it names none.
     */
    public static String getOkHttpEncoding(Response response) {
        MediaType type = contentType(response);
        if (type != null && type.charset() != null) {
            return type.charset().name();
        }
        return "utf-8";
    }

    private static MediaType contentType(Response response) {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body != null && body.contentType() != null) {
            return body.contentType();
        }
        String header = response.header("Content-Type");
        return header == null ? null : MediaType.parse(header);
    }

    /**
     * The URL without its fragment and query.
     */
    public static String removeQuery(String url) {
        int cut = url.indexOf('#');
        if (cut >= 0) {
            url = url.substring(0, cut);
        }
        cut = url.indexOf('?');
        return cut >= 0 ? url.substring(0, cut) : url;
    }

    private static boolean hasSuffix(String url, String[] suffixes) {
        if (url == null) {
            return false;
        }
        String path = removeQuery(url).toLowerCase();
        for (String suffix : suffixes) {
            if (suffix != null && path.endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
