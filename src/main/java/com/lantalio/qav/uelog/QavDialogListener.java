/*
 * Keys records of views inside an AlertDialog by page and dialog class. AlertDialogFinder wraps
 * the dialog, and DialogKeygenInterseptor, when handed a Keygen, overwrites its key.
 */
package com.lantalio.qav.uelog;

import android.app.AlertDialog;

import com.lantalio.qav.Keygen;

/**
 * Records of views in an AlertDialog are keyed by the dialog: "Page:AlertDialog".
 */
public class QavDialogListener {

    public static class AlertDialogFinder {

        private final AlertDialog dialog;

        private AlertDialogFinder(AlertDialog dialog) {
            this.dialog = dialog;
        }

        public static AlertDialogFinder newFinder(AlertDialog dialog) {
            return new AlertDialogFinder(dialog);
        }
    }

    public static class DialogKeygenInterseptor implements QAVLog.KeygenInterseptor {

        private final AlertDialogFinder finder;

        public DialogKeygenInterseptor(AlertDialogFinder finder) {
            this.finder = finder;
        }

        @Override
        public void beforeInterseptor(Keygen hash) {
            AlertDialog dialog = finder.dialog;
            // A null dialog leaves the key from genViewKey. Otherwise page name P gives
            // "P:AlertDialog", with both parts escaped by replace.
            if (dialog != null) {
                hash.key = QAVLog.replace(QAVLog.getPageName(dialog.getContext())) + ":"
                        + QAVLog.replace(dialog.getClass().getSimpleName());
            }
        }
    }
}
