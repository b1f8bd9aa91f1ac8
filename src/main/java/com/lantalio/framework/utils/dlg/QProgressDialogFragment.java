/*
 * A DialogFragment that shows a ProgressDialog with a message, an optional cancel callback and a
 * dismiss that works from any thread. Create it through newInstance. The message is kept in the
 * arguments bundle and survives when the fragment is recreated. The listener lives only in a
 * field, so a fragment the system recreates has none.
 */
package com.lantalio.framework.utils.dlg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

/**
 * 加载中对话框
 */
public class QProgressDialogFragment extends DialogFragment {
    private static final String KEY_MESSAGE = "message";

    private DialogInterface.OnCancelListener onCancelListener;

    public static QProgressDialogFragment newInstance(String message, boolean cancelable,
                                                      DialogInterface.OnCancelListener listener) {
        QProgressDialogFragment fragment = new QProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fragment.onCancelListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        // Touches outside never cancel the dialog; when cancelable is true, only the back key
        // does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs only when the dialog is cancelled, not when it is dismissed, so the listener
        // hears of user cancels alone.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    /**
     * 可在任意线程调用；未显示过时什么也不做
     */
    @Override
    public void dismiss() {
        // The dismissal is posted to the main looper, so even on the main thread it runs after the
        // caller returns. isAdded then skips a fragment that was never shown or was already
        // removed. The state-loss variant avoids the exception that a commit after
        // onSaveInstanceState would throw.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }
}
