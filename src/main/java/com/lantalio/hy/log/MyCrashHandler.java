package com.lantalio.hy.log;

import android.content.Context;

import com.lantalio.hy.util.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Debug crash log: writes the stack trace of an uncaught exception to
 * &lt;external files&gt;/crash/crash_&lt;time&gt;.txt, then hands the exception to the previous handler.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler instance = new MyCrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mDir;

    private MyCrashHandler() {
    }

    public static MyCrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mDir = new File(context.getExternalFilesDir(null), "crash");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // init runs on every start of DebugActivity; the handler is installed once.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            mDir.mkdirs();
            PrintWriter pw = new PrintWriter(new FileWriter(new File(mDir, "crash_" + System.currentTimeMillis() + ".txt")));
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            LogUtil.e("MyCrashHandler", "crash log", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
