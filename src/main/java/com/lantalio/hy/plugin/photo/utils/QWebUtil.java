/*
 * Static file and bitmap helpers: recursive directory deletion, reading an image's size without
 * decoding its pixels, building a downscaled thumbnail, and turning a string into an MD5 hex key
 * for file names. getThumbnail builds on getImageSize.
 */
package com.lantalio.hy.plugin.photo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片文件工具
 */
public class QWebUtil {

    /**
     * 删除目录及其中的全部文件
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read; in that case
        // only the path itself is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subdirectories are emptied first, because a directory must be empty before
                    // it can be deleted.
                    deleteDir(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * 只读取图片宽高，不解码像素
     */
    public static BitmapFactory.Options getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled in, and they are -1 when the file cannot be decoded.
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * 缩略图：短边缩到maxPixel，不放大
     */
    public static Bitmap getThumbnail(File file, int maxPixel) {
        BitmapFactory.Options options = getImageSize(file.getAbsolutePath());
        int smaller = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        // The sample size doubles while the short side divided by the next size still reaches
        // maxPixel. Example: for a 4000x3000 image and maxPixel 700, 3000/2=1500 and 3000/4=750
        // pass, but 3000/8=375 stops the loop, so the sample is 4 and the decoded image is about
        // 1000x750.
        while (smaller / (sample * 2) >= maxPixel) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decode);
        if (bitmap == null) {
            return null;
        }
        int shorter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap whose short side is already at or below maxPixel is returned as decoded and is
        // never enlarged.
        if (shorter <= maxPixel) {
            return bitmap;
        }
        // Continuing the example, 700/750 ≈ 0.933 scales 1000x750 down to 933x700.
        float scale = (float) maxPixel / shorter;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // createScaledBitmap can return the same bitmap it was given, so the source is recycled
        // only when a new one was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * 文件名用的key：MD5十六进制
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte into 0..255. Single digits get a leading
                // zero, so each byte gives two characters and the key is 32 characters long.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, the key falls back to the string's hashCode written in
            // decimal.
            return String.valueOf(key.hashCode());
        }
    }
}
