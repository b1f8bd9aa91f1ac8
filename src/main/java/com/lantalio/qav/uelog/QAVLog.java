/*
 * Builds '*'-separated user-event records and appends each, prefixed with '|', to a persistent
 * Storage under key "ue", while counting records under "cc"; pop hands back the accumulated string
 * and cleans the storage. Records are written only while QAV.UELOG_UPLOAD_COUNT is above zero.
 * Page names come from the Activity behind a view or context, may be replaced by a fragment name
 * read by reflection, and are prefixed with a module name obtained from a loader class. The static
 * pageId, updated by logIntent on page transitions, and the static requestId, stamped by each view
 * event, are appended to every view event record. replace swaps separator characters for
 * full-width forms so fields cannot break the record layout.
 */
package com.lantalio.qav.uelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.lantalio.qav.Keygen;
import com.lantalio.qav.QAV;
import com.lantalio.qav.core.WatchMan;
import com.lantalio.qav.logger.Timber;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class QAVLog {

    private final static String TAG = "NewUELog";

    private static final String OWNER_UELOG = "nqunar_ue";
    private static Storage storage;
    private static final Object lock = new Object();
    private static QAVLog INSTANCE;

    /**
     * Storage is static, so only the context given on the first construction is used; later
     * instances share it.
     */
    public QAVLog(Context context) {
        if (storage == null)
            storage = Storage.newStorage(context, OWNER_UELOG);
    }

    /**
     * Double-checked lazy singleton; the context passed after the first call is ignored.
     */
    public static QAVLog getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (QAVLog.class) {
                if (INSTANCE == null) {
                    INSTANCE = new QAVLog(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Tag key for an optional custom label attached to a view and added to its event records.
     */
    private static final int ue_log_tag = WatchMan.fakeGenId();

    public void setUELogtoTag(View v, String uelog) {
        if (QAV.UELOG_UPLOAD_COUNT > 0) {
            try {
                v.setTag(ue_log_tag, uelog);
            } catch (Exception e) {
                Timber.e(e, TAG);
            }
        }
    }

    /**
     * Stores the resource entry name of logid, e.g. an id declared as btn_ok gives "btn_ok"; an
     * unknown id throws NotFoundException, which is caught and logged.
     */
    public void setUELogtoTag(View v, int logid) {
        if (QAV.UELOG_UPLOAD_COUNT > 0) {
            try {
                v.setTag(ue_log_tag, v.getContext().getResources().getResourceEntryName(logid));
            } catch (Exception e) {
                Timber.e(e, TAG);
            }
        }
    }

    private static final String KEY_UELOG = "ue";
    private static final String KEY_UECOUNT = "cc";

    public void log(String text, String action, View view) {
        log(System.currentTimeMillis(), text, action, view);
    }

    public void logForDialog(String action, AlertDialog alertDialog,
                             View dialogView) {
        log(System.currentTimeMillis(), null, action, dialogView,
                new QavDialogListener.DialogKeygenInterseptor(QavDialogListener.AlertDialogFinder.newFinder(alertDialog)));
    }

    private static String requestId;
    private static String pageId;

    public static String getRequestId() {
        return requestId;
    }

    public void log(long curTime, String text, String action, View view) {
        log(curTime, text, action, view, null);
    }

    /**
     * Record layout is time*action:ViewClass*position*key*texts*pageId*requestId, e.g.
     * "1700*click:Button*3*k**42*1700" for a button at position 3 with no texts.
     */
    public void log(long curTime, String text, String action, View view,
                    KeygenInterseptor interseptor) {
        if (QAV.UELOG_UPLOAD_COUNT > 0) {
            // Set before the try, so the request id changes even when building the record fails.
            requestId = String.valueOf(curTime);
            try {
                Keygen hash = new Keygen(view);
                // Runs before any Keygen field is read, so the interceptor can change key, idx or
                // texts.
                if (interseptor != null) {
                    interseptor.beforeInterseptor(hash);
                }
                String position = "";
                // An idx of -1 leaves the position field empty.
                if (hash.idx != -1) {
                    position = position + hash.idx;
                }
                StringBuilder buf = new StringBuilder();
                buf.append(curTime).append("*");
                buf.append(genAction(action, view));
                buf.append("*");
                buf.append(replace(position)).append("*");
                buf.append(hash.key);
                buf.append("*");
                if (!TextUtils.isEmpty(hash.texts))
                    buf.append(hash.texts);
                // A page id never set by logIntent is null, and StringBuilder appends it as the
                // text "null".
                buf.append("*").append(pageId).append("*").append(requestId);
                appendLog(buf);
                // Writes a second record only when the view carries a non-empty custom label.
                appendCustomLog(view);
            } catch (Exception e) {
                Timber.e(e, TAG);
            }
        }
    }

    /**
     * Logs via log(text, action), giving "time*Page:set*Page：entry_label"; replace inside that
     * call turns this method's ':' separator into the full-width form.
     */
    private void appendCustomLog(View view) {
        Object object = view.getTag(ue_log_tag);
        if (object != null && object instanceof String) {
            String v = (String) object;
            if (!TextUtils.isEmpty(v)) {
                StringBuilder buf = new StringBuilder();
                buf.append(replace(getPageName(view))).append(":");
                String predictType = "";
                try {
                    Context context = view.getContext();
                    // A view without a resource id makes getResourceEntryName throw, so the simple
                    // class name is used instead.
                    predictType = context.getResources().getResourceEntryName(view.getId());
                } catch (Resources.NotFoundException e) {
                    predictType = view.getClass().getSimpleName();
                }
                buf.append(replace(predictType));
                buf.append("_");
                buf.append(replace(v));
                log(getPageName(view), buf.toString());
            }
        }
    }

    /**
     * Same key as appendCustomLog builds, without writing a record; the "_label" suffix appears
     * only when the view has a non-empty custom label.
     */
    public static String genViewKey(View view) {
        StringBuilder buf = new StringBuilder();
        buf.append(replace(getPageName(view))).append(":");
        String predictType = "";
        try {
            Context context = view.getContext();
            predictType = context.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            predictType = view.getClass().getSimpleName();
        }
        buf.append(replace(predictType));
        Object object = view.getTag(ue_log_tag);
        if (object != null && object instanceof String) {
            String v = (String) object;
            if (!TextUtils.isEmpty(v)) {
                buf.append("_");
                buf.append(replace(v));
            }
        }
        return buf.toString();
    }

    /**
     * Example: action "click" on a Button gives "click:Button".
     */
    public static String genAction(String action, View view) {
        return replace(action) + ":" + replace(view.getClass().getSimpleName());
    }


    public static String getPageName(View view) {
        Context context = view.getContext();
        return getPageName(context);
    }

    /**
     * Returns null whenever the loader class or method is missing or any step fails. Example:
     * "com.lantalio.atom.flight" becomes "flight".
     */
    public static String getAtomName(Class cls) {
        String pkgName = null;
        try {
            Class QunarApkLoader = Class.forName("com.lantalio.core.QunarApkLoader");
            // getPkgName is tried first; if neither method exists, the second lookup throws and
            // the outer catch yields null.
            Method method = null;
            try {
                method = QunarApkLoader.getDeclaredMethod("getPkgName", String.class);
            } catch (NoSuchMethodException e) {
            }
            if (method == null) {
                method = QunarApkLoader.getDeclaredMethod("getPackageName", String.class);
            }
            pkgName = (String) method.invoke(null, cls.getName());
            pkgName = pkgName.replace("com.lantalio.", "").replace("atom.", "");
        } catch (Throwable t1) {

        }
        return pkgName;
    }

    public static String getPageName(Context context) {
        // Unwraps wrappers until an Activity, a non-wrapper or a wrapper with no base is reached,
        // e.g. a theme wrapper around an activity resolves to the activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity) && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        String pageName = context.getClass().getSimpleName();
        try {
            // If either base class cannot be loaded, the whole block is skipped and the simple
            // class name stays as the page name.
            Class TransparentFragmentActivityBase = Class.forName("com.lantalio.core.basectx.launcherfragment.TransparentFragmentActivityBase");
            Class LauncherFragmentActivityBase = Class.forName("com.lantalio.core.basectx.launcherfragment.LauncherFragmentActivityBase");
            if (TransparentFragmentActivityBase.isAssignableFrom(context.getClass())) {
                Field f = TransparentFragmentActivityBase.getDeclaredField("_fragmentName");
                f.setAccessible(true);
                pageName = (String) f.get(context);
            } else if (LauncherFragmentActivityBase.isAssignableFrom(context.getClass())) {
                Field f = LauncherFragmentActivityBase.getDeclaredField("_fragmentName");
                f.setAccessible(true);
                pageName = (String) f.get(context);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        String pkgName = getAtomName(context.getClass());
        // A dotted page name (dot after index 0), e.g. a fragment name "x.y.HomeFragment", is
        // loaded as a class to get its module, and the page name shrinks to "HomeFragment".
        if (TextUtils.isEmpty(pkgName) && pageName.indexOf(".") > 0) {
            try {
                Class cls = Class.forName(pageName);
                pkgName = getAtomName(cls);
                pageName = cls.getSimpleName();
            } catch (Throwable t1) {
                Timber.e(t1, "found class crash");
            }
        }

        // Example: module "flight" and page "HomeFragment" give "flight.HomeFragment".
        if (!TextUtils.isEmpty(pkgName)) {
            pageName = pkgName + "." + pageName;
        }
        return pageName;
    }

    /**
     * Null or empty input is returned unchanged; a newline becomes the two characters "、Ｎ" and the
     * result is trimmed, e.g. "a|b*c" becomes "a｜b＊c".
     */
    public static String replace(String text) {
        return !TextUtils.isEmpty(text) ? text.replace("|", "｜").replace("*", "＊").replace(":", "：").replace("&", "＆").replace("\n", "、Ｎ").trim() : text;
    }

    public static long getSecond(Calendar calendar) {
        return System.currentTimeMillis();
    }

    public static long getSecond() {
        return System.currentTimeMillis();
    }

    /**
     * Record layout is time*text:set*action, with the literal "set" after the colon.
     */
    public void log(String text, String action) {
        if (QAV.UELOG_UPLOAD_COUNT > 0) {
            try {
                StringBuilder buf = new StringBuilder();
                buf.append(System.currentTimeMillis());
                buf.append("*");
                buf.append(replace(text));
                buf.append(":").append("set");
                buf.append("*");
                buf.append(replace(action));
                appendLog(buf);
            } catch (Exception e) {
                Timber.e(e, TAG);
            }
        }
    }

    public void start() {
        if (QAV.UELOG_UPLOAD_COUNT > 0) {
            try {
                StringBuilder buf = new StringBuilder();
                buf.append(System.currentTimeMillis());
                buf.append("*");
                buf.append("start");
                buf.append("*");
                buf.append("new");
                appendLog(buf);
            } catch (Exception e) {
                Timber.e(e, TAG);
            }
        }
    }

    public void logIntent(String fromName, String toName) {
        logIntent(fromName, toName, null, null);
    }

    /**
     * pageId is updated before the enabled check, so transitions still set it while logging is
     * off; a null name is appended as "null", a null page id as empty.
     */
    public void logIntent(String fromName, String toName, String fromPageId, String toPageId) {
        if (!TextUtils.isEmpty(toPageId))
            pageId = replace(toPageId);
        int count = QAV.UELOG_UPLOAD_COUNT;
        try {
            if (count > 0) {
                StringBuilder buf = new StringBuilder();
                buf.append(System.currentTimeMillis()).append("*").append("to").append("*")
                        .append(replace(fromName));
                buf.append("*").append(replace(toName));
                buf.append("*").append(fromPageId == null ? "" : replace(fromPageId));
                buf.append("*").append(toPageId == null ? "" : replace(toPageId));
                appendLog(buf);
            }
        } catch (Exception e) {
            Timber.e(e, TAG);
        }
    }

    /**
     * The lock makes the count increment and append atomic together, so stored text reads
     * "|rec1|rec2" with one count per record.
     */
    public void appendLog(CharSequence record) {
        synchronized (lock) {
            Timber.v(record.toString());
            if (QAV.UELOG_UPLOAD_COUNT > 0) {
                storage.putInt(KEY_UECOUNT, storage.getInt(KEY_UECOUNT, 0) + 1);
                storage.append(KEY_UELOG, "|" + record.toString());
            }
        }
    }

    public int getCount() {
        return storage.getInt(KEY_UECOUNT, 0);
    }

    /**
     * Shares the append lock, so no record can be appended between reading and cleaning and then
     * lost.
     */
    public String pop() {
        synchronized (lock) {
            String result = storage.getString(KEY_UELOG, "");
            storage.clean();
            return result;
        }
    }


    /**
     * Hook that lets a caller adjust the Keygen before its fields are read; logForDialog supplies
     * one for dialogs.
     */
    interface KeygenInterseptor {

        void beforeInterseptor(Keygen hash);
    }
}
