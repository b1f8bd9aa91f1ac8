/*
 * Resolves a Uri to a file path by reading the MediaStore DATA column of the first row the content
 * resolver returns.
 */
package com.lantalio.hy.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lantalio.hy.ProjectManager;

/**
 * Uri转文件路径
 */
public class UriUtil {

    /**
     * 查询MediaStore的_data列；无法解析返回null
     */
    public static String getPath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = ProjectManager.getInstance().getContext().getContentResolver()
                    .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            // A null cursor, no rows or a missing column (getColumnIndexOrThrow throws and the
            // exception is caught) all give null, and finally closes the cursor on every path.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
