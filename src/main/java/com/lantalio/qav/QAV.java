package com.lantalio.qav;

import android.content.Context;
import android.text.TextUtils;

import com.lantalio.qav.logger.Timber;
import com.lantalio.qav.uelog.QAVLog;

/**
 * Uploads the records QAVLog keeps: an upload writes them to the log; nothing is sent anywhere.
 */
public class QAV {

    /**
     * Records are kept only while this is above 0, and upload(false) takes them once this many
     * are kept. Not final, so it can be changed at run time.
     */
    public static int UELOG_UPLOAD_COUNT = 0;

    private static QAV instance;
    private final Context context;

    private QAV(Context context) {
        this.context = context;
    }

    public static synchronized QAV make(Context context) {
        if (instance == null) {
            instance = new QAV(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Takes the kept records when there are UELOG_UPLOAD_COUNT of them, or any at all when forced.
     */
    public void upload(boolean force) {
        if (UELOG_UPLOAD_COUNT <= 0) {
            return;
        }
        QAVLog log = QAVLog.getInstance(context);
        if (force || log.getCount() >= UELOG_UPLOAD_COUNT) {
            String records = log.pop();
            if (!TextUtils.isEmpty(records)) {
                Timber.i("upload %s", records);
            }
        }
    }
}
