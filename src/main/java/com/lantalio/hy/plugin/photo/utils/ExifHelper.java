/*
 * Reads the EXIF orientation tag of a photo file and turns it into a rotation in degrees. Calls
 * must come in this order: createInFile, then readExifData, then getOrientation. Before
 * readExifData runs, the orientation stays at the normal value and getOrientation gives 0.
 */
package com.lantalio.hy.plugin.photo.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 读取拍照图片的EXIF方向
 */
public class ExifHelper {
    private ExifInterface inFile;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    public void createInFile(String filePath) throws IOException {
        inFile = new ExifInterface(filePath);
    }

    public void readExifData() {
        orientation = inFile.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * @return 旋转角度 0/90/180/270
     */
    public int getOrientation() {
        // Mirrored and transposed orientations, and tags with unknown values, all fall through to
        // 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * 图片已旋转，方向归零
     */
    public void resetOrientation() {
        orientation = ExifInterface.ORIENTATION_NORMAL;
    }
}
