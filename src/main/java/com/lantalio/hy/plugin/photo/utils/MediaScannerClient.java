/*
 * Asks the system media scanner to index one file under the given MIME type so gallery apps can
 * list it. The constructor starts the scan and keeps nothing.
 */
package com.lantalio.hy.plugin.photo.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 通知媒体库扫描新文件，让相册能看到
 */
public class MediaScannerClient {

    public MediaScannerClient(Context context, String path, String mimeType) {
        // The application context is passed, so the pending scan does not hold on to an activity.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path},
                new String[]{mimeType}, null);
    }
}
