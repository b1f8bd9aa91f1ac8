package com.lantalio.hy.util;

import android.content.Context;

import com.lantalio.hy.ProjectManager;

import java.io.File;

/**
 * The framework's writable folders, under the app's own storage.
 */
public class PathUtil {

    private static final PathUtil INSTANCE = new PathUtil();

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    /**
     * &lt;files&gt;/hy, created when missing.
     */
    public String getHyPath() {
        File dir = new File(getContext().getFilesDir(), "hy");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The app's external files folder, or its files folder when there is no external storage.
     */
    public String getExternalPath() {
        Context context = getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    private Context getContext() {
        return ProjectManager.getInstance().getContext();
    }
}
