package com.lantalio.hy.plugin.photo.utils;

import com.lantalio.hy.util.QHepburnMimeTypeUtils;

/**
 * MIME type of a local image served to a page.
 */
public class HyMimeTypeUtils {

    public static String obtainMimeType(String url) {
        return QHepburnMimeTypeUtils.obtainMimeType(url);
    }
}
