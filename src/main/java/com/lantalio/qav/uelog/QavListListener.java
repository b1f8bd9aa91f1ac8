/*
 * Replaces a list's item listeners with a wrapper that first logs each item click, long click,
 * selection and empty selection through QAVLog, with the position as text and the event name as
 * action, then forwards the event to the wrapped listener. The constructors unwrap nested
 * wrappers, so a stored delegate is never itself a QavListListener and one event yields one
 * record. The static setters reuse an existing wrapper or make a new one and install it either
 * directly on an AdapterView or, for other objects, by reflectively calling a setter of the same
 * name found on the object's class or a superclass.
 */
package com.lantalio.qav.uelog;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import com.lantalio.qav.logger.Timber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对于列表,如果要用Listener来监听的话,比较麻烦,我们直接替换list的监听器
 */
public class QavListListener implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {


    /**
     * Each wrapper built by a public constructor has exactly one of these three set; the others
     * stay null.
     */
    private final AdapterView.OnItemClickListener mItemClickListener;
    private final AdapterView.OnItemSelectedListener mItemSelectedListener;
    private final AdapterView.OnItemLongClickListener mItemLongClickListener;


    public QavListListener(AdapterView.OnItemClickListener delegate) {
        this(delegate, null, null);
    }

    public QavListListener(AdapterView.OnItemSelectedListener delegate) {
        this(null, delegate, null);
    }

    public QavListListener(AdapterView.OnItemLongClickListener delegate) {
        this(null, null, delegate);
    }

    private QavListListener(AdapterView.OnItemClickListener itemClickListener,
                            AdapterView.OnItemSelectedListener itemSelectedListener,
                            AdapterView.OnItemLongClickListener itemLongClickListener) {

        AdapterView.OnItemClickListener itemClickDelegate = itemClickListener;
        // Follows the chain to the innermost listener, e.g. wrapper(wrapper(L)) stores L; a
        // wrapper holding no click delegate yields null.
        while (itemClickDelegate instanceof QavListListener)
            itemClickDelegate = ((QavListListener) itemClickDelegate).mItemClickListener;

        AdapterView.OnItemSelectedListener itemSelectedDelegate = itemSelectedListener;
        while (itemSelectedDelegate instanceof QavListListener)
            itemSelectedDelegate = ((QavListListener) itemSelectedDelegate).mItemSelectedListener;

        AdapterView.OnItemLongClickListener itemLongClickDelegate = itemLongClickListener;
        while (itemLongClickDelegate instanceof QavListListener)
            itemLongClickDelegate = ((QavListListener) itemLongClickDelegate).mItemLongClickListener;

        this.mItemClickListener = itemClickDelegate;
        this.mItemSelectedListener = itemSelectedDelegate;
        this.mItemLongClickListener = itemLongClickDelegate;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Times only the logging call and reports the elapsed milliseconds at info level.
        long startTime = SystemClock.elapsedRealtime();
        QAVLog.getInstance(parent.getContext()).log(String.valueOf(position), "onItemClick", view);
        long waste = SystemClock.elapsedRealtime() - startTime;
        Timber.i("recode use " + waste);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        long startTime = SystemClock.elapsedRealtime();
        QAVLog.getInstance(parent.getContext()).log(String.valueOf(position), "onItemLongClick", view);
        long waste = SystemClock.elapsedRealtime() - startTime;
        Timber.i("recode use " + waste);
        // Without a delegate this returns false, so the long click is reported as not consumed.
        return mItemLongClickListener != null && mItemLongClickListener.onItemLongClick(parent, view, position, id);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        long startTime = SystemClock.elapsedRealtime();
        QAVLog.getInstance(parent.getContext()).log(String.valueOf(position), "onItemSelected", view);
        long waste = SystemClock.elapsedRealtime() - startTime;
        Timber.i("recode use " + waste);
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        long startTime = SystemClock.elapsedRealtime();
        // No item view exists here, so the parent is logged with position -1.
        QAVLog.getInstance(parent.getContext()).log(String.valueOf(-1), "onNothingSelected", parent);
        long waste = SystemClock.elapsedRealtime() - startTime;
        Timber.i("recode use " + waste);
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onNothingSelected(parent);
        }
    }


    public static void setOnItemClickListener(Object object, AdapterView.OnItemClickListener listener) {
        QavListListener qavListListener;
        // An existing wrapper is installed as-is rather than wrapped again.
        if (listener instanceof QavListListener) {
            qavListListener = (QavListListener) listener;
        } else {
            qavListListener = new QavListListener(listener);
        }
        // A null target is ignored; any other non-AdapterView is handled by reflection.
        if (object instanceof AdapterView) {
            ((AdapterView) object).setOnItemClickListener(qavListListener);
        } else if (object != null) {
            invokeMethod(object, "setOnItemClickListener",
                    new Class[]{AdapterView.OnItemClickListener.class},
                    qavListListener);
        }
    }

    public static void setOnItemSelectedListener(Object object, AdapterView
            .OnItemSelectedListener listener) {
        QavListListener qavListListener;
        if (listener instanceof QavListListener) {
            qavListListener = (QavListListener) listener;
        } else {
            qavListListener = new QavListListener(listener);
        }
        if (object instanceof AdapterView) {
            ((AdapterView) object).setOnItemSelectedListener(qavListListener);
        } else if (object != null) {
            invokeMethod(object, "setOnItemSelectedListener",
                    new Class[]{AdapterView.OnItemSelectedListener.class},
                    qavListListener);
        }
    }

    public static void setOnItemLongClickListener(Object object, AdapterView.OnItemLongClickListener
            listener) {
        QavListListener qavListListener;
        if (listener instanceof QavListListener) {
            qavListListener = (QavListListener) listener;
        } else {
            qavListListener = new QavListListener(listener);
        }
        if (object instanceof AdapterView) {
            ((AdapterView) object).setOnItemLongClickListener(qavListListener);
        } else if (object != null) {
            invokeMethod(
                    object,
                    "setOnItemLongClickListener",
                    new Class[]{AdapterView.OnItemLongClickListener.class},
                    qavListListener);
        }
    }


    /**
     * Walks from the owner's class up through superclasses, stopping before Object;
     * getDeclaredMethod needs exact parameter types and can find private methods, which
     * setAccessible opens. The first match is invoked; if the method or its invocation fails, a
     * RuntimeException is thrown, wrapping the last NoSuchMethodException when no class declares
     * it. Example: for owner class B extending A, where only A declares the setter, B's lookup
     * fails and A's succeeds.
     */
    public static Object invokeMethod(Object owner, String methodName,
                                      Class[] argsType, Object... args) {
        Class superClass = owner.getClass();
        Method method = null;
        NoSuchMethodException noSuchMethodException = null;
        while (!superClass.equals(Object.class)) {
            try {
                method = superClass.getDeclaredMethod(methodName, argsType);
                method.setAccessible(true);
                return method.invoke(owner, args);
            } catch (NoSuchMethodException e) {
                noSuchMethodException = e;
                superClass = superClass.getSuperclass();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
                throw new RuntimeException(e1);
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
                throw new RuntimeException(e2);
            }
        }
        if (noSuchMethodException != null) {
            throw new RuntimeException(noSuchMethodException);
        }
        // Reached only when the owner's class is Object itself, so the loop never runs.
        return null;
    }

}
