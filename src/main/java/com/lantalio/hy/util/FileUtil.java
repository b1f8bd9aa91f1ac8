/*
 * Reads text files as UTF-8 lines and copies streams into files through one shared instance; the
 * readers swallow errors and return empty results, the writer reports failure by throwing, and
 * both close what they open with the quiet close helper.
 */
package com.lantalio.hy.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small file reads and writes (UTF-8 text).
 */
public class FileUtil {

    private static final FileUtil INSTANCE = new FileUtil();

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A null or empty path gives false, and so does a directory, since isFile is checked rather
     * than exists.
     */
    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * The file's lines; an empty list when it cannot be read.
     */
    public List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            // Closing in finally releases the file even when a read fails midway; a reader left
            // null by a failed open is skipped by close.
            close(reader);
        }
        return lines;
    }

    /**
     * The file's text, lines joined with "\n"; "" when it cannot be read.
     */
    public String readFile(File file) {
        // Line endings are not kept: a trailing newline is lost and "\r\n" comes back as "\n".
        return TextUtils.join("\n", readLines(file));
    }

    /**
     * Copies the stream into dir/name, creating dir; the caller closes the stream.
     */
    public void writeFileThrowException(InputStream is, String dir, String name) throws Exception {
        File folder = new File(dir);
        // An existing folder is accepted; otherwise a failed mkdirs aborts before any file is
        // opened.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        OutputStream os = new FileOutputStream(new File(folder, name));
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.flush();
        } finally {
            close(os);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // Errors on close are dropped, so a failure at the final close goes unreported.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
