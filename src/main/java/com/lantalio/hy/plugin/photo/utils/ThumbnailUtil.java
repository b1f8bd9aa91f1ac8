/*
 * Turns a picked image into a downscaled, recompressed JPEG copy in a thumbnail folder on external
 * storage. parseQuality and parseMaxPixel turn caller strings, either numbers or the words
 * original/high/middle/low, into the integers that getThumbnailImagePath takes. That method
 * measures the image and returns the source path when its shorter side already fits. Otherwise it
 * writes a new JPEG into getThumbnailDir and copies the EXIF tags across with saveExif. If writing
 * throws, the source path is returned instead.
 */
package com.lantalio.hy.plugin.photo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 图片处理工具类
 */
public class ThumbnailUtil {
    /**
     * Sentinel for keeping full resolution; with it, the image is decoded whole and only
     * re-encoded.
     */
    public static final int ORIGINAL_SIZE = -1;
    private static final String THUMBNAIL_DIR = "hy_chooseimg_thumbnail";

    /**
     * 解析压缩质量，兼容旧版本的类型
     */
    public static int parseQuality(String qualityStr) {
        // Empty or null input means 100. Numeric strings pass through unchanged, e.g. "80" gives
        // 80. The named levels map original to 100, high to 90, middle to 70 and low to 50, and
        // any other word gives -1.
        int quality = 100;
        if (!TextUtils.isEmpty(qualityStr)) {
            try {
                quality = Integer.parseInt(qualityStr);
            } catch (NumberFormatException e) {
                switch (qualityStr) {
                    case "original":
                        quality = 100;
                        break;
                    case "high":
                        quality = 90;
                        break;
                    case "middle":
                        quality = 70;
                        break;
                    case "low":
                        quality = 50;
                        break;
                    default:
                        quality = -1;
                        break;
                }
            }
        }
        return quality;
    }

    /**
     * 解析压缩尺寸，兼容旧版本的类型
     */
    public static int parseMaxPixel(String maxPixelStr) {
        // Empty input means ORIGINAL_SIZE and numeric strings pass through. The named levels map
        // high to 1200, middle to 800, low to 400 and original to ORIGINAL_SIZE, and any other
        // word gives -2, which is distinct from ORIGINAL_SIZE.
        int maxPixel = ORIGINAL_SIZE;
        if (!TextUtils.isEmpty(maxPixelStr)) {
            try {
                maxPixel = Integer.parseInt(maxPixelStr);
            } catch (NumberFormatException e) {
                switch (maxPixelStr) {
                    case "original":
                        maxPixel = ORIGINAL_SIZE;
                        break;
                    case "high":
                        maxPixel = 1200;
                        break;
                    case "middle":
                        maxPixel = 800;
                        break;
                    case "low":
                        maxPixel = 400;
                        break;
                    default:
                        maxPixel = -2;
                        break;
                }
            }
        }
        return maxPixel;
    }

    /**
     * get thumbnail image and write it to local storage
     *
     * @param filePath the original image path
     * @param maxPixel the resized image min width or height
     * @return the compressed thumbnail image path
     */
    public static String getThumbnailImagePath(Context context, String filePath, int maxPixel, int quality) {
        File file = new File(filePath);
        BitmapFactory.Options options = QWebUtil.getImageSize(filePath);
        // The limit applies to the shorter side. A 3000x2000 image with maxPixel 800 compares 2000
        // against 800 and is scaled; with maxPixel 2500 the original path is returned untouched.
        int smaller = Math.min(options.outHeight, options.outWidth);
        // 1、Original picture is not larger than the requested size
        if (smaller <= maxPixel) {
            return filePath;
        } else {
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            File outFile = null;
            try {
                // With ORIGINAL_SIZE (-1), a measured side never passes the check above, so such
                // images land here and are re-encoded at the requested quality without scaling.
                if (maxPixel == ORIGINAL_SIZE) {//不压缩，原图
                    bitmap = BitmapFactory.decodeFile(filePath);
                } else {
                    // get image thumbnail
                    bitmap = QWebUtil.getThumbnail(file, maxPixel);
                }

                // 2、Determine if the SD card exists
                if (!Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED)) {
                    // This case returns null, unlike the exception path, which returns the source
                    // path; the finally block still recycles the decoded bitmap.
                    Toast.makeText(context, "请插入SD卡",
                            Toast.LENGTH_LONG).show();
                    return null;
                }
                // 3、create thumbnail image and write it to sdcard
                File thumbnailDir = getThumbnailDir();
                String fileName = file.getName();
                int end = fileName.lastIndexOf(".");
                String baseName = null;
                if (end == -1) {
                    baseName = fileName;
                } else {
                    baseName = fileName.substring(0, end);
                }
                // Appending the current time in milliseconds keeps repeated thumbnails of the same
                // source from sharing a name, e.g. photo.png becomes photo<millis>.jpg; the
                // extension is always .jpg whatever the source type.
                baseName = baseName + System.currentTimeMillis();
                outFile = new File(thumbnailDir, baseName + ".jpg");
                if (!thumbnailDir.exists()) {
                    thumbnailDir.mkdirs();
                }
                if (outFile.exists()) {
                    outFile.delete();
                }
                fos = new FileOutputStream(outFile);
                // EXIF is copied afterwards because Bitmap.compress writes none of the source's
                // tags.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                //拷贝EXIF
                saveExif(filePath, outFile.getAbsolutePath());
                return outFile.getAbsolutePath();
            } catch (Exception e) {
                // Falls back to the original below; a partly written thumbnail is not left behind.
                LogUtil.e(e);
                if (outFile != null) outFile.delete();
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
                // Recycling frees the bitmap's pixels on every exit: success, the null return and
                // the fallback.
                if (bitmap != null) bitmap.recycle();
            }
        }
        return filePath;
    }

    public static File getThumbnailDir() {
        // The folder is not created here; getThumbnailImagePath calls mkdirs before writing into
        // it.
        String dirPath = PathUtil.getInstance().getExternalPath() + File.separator + THUMBNAIL_DIR;
        return new File(dirPath);
    }

    /**
     * 拷贝EXIF
     */
    public static void saveExif(String oldFilePath, String newFilePath) throws Exception {
        ExifInterface oldExif = new ExifInterface(oldFilePath);
        ExifInterface newExif = new ExifInterface(newFilePath);
        // Walks every public ExifInterface field whose name starts with "TAG", reads its value as
        // the tag key, and copies each tag that the source has; tags missing from the source stay
        // unset. saveAttributes then rewrites the new file's header, and any failure propagates to
        // the caller.
        final Field[] fields = ExifInterface.class.getFields();
        for (int i = 0; i < fields.length; i++) {//取出所有的常量，并调用getAttribute获取相应的属性集合
            final String fieldName = fields[i].getName();
            if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                final String fieldValue = fields[i].get(ExifInterface.class).toString();
                String attribute = oldExif.getAttribute(fieldValue);
                if (attribute != null) {//如果该项存在，则添加到新的ExifInterface对象中
                    newExif.setAttribute(fieldValue, attribute);
                }
            }
        }
        newExif.saveAttributes();//保存设置的Exif信息
    }
}
