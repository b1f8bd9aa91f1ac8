/*
 * Builds a view's identity on construction: the list position from an AdapterView parent, a key
 * from QAVLog.genViewKey, and the TextView texts joined by commas and escaped by QAVLog.replace.
 * The fields are public, so DialogKeygenInterseptor can overwrite key afterwards.
 */
package com.lantalio.qav;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lantalio.qav.uelog.QAVLog;

/**
 * Identity of a view in a record: its position in the list holding it (-1 when none), its key
 * and its visible text, both already escaped.
 */
public class Keygen {

    public int idx = -1;
    public String key;
    public String texts;

    public Keygen(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof AdapterView) {
            // getPositionForView returns INVALID_POSITION (-1) when the view is not in the list.
            idx = ((AdapterView<?>) parent).getPositionForView(view);
        }
        key = QAVLog.genViewKey(view);
        StringBuilder buf = new StringBuilder();
        collectTexts(view, buf);
        texts = QAVLog.replace(buf.toString());
    }

    private static void collectTexts(View view, StringBuilder buf) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Commas go only between non-empty texts, so "OK", "" and "Cancel" give
                // "OK,Cancel".
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(text);
            }
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            // The walk descends into groups but never into a nested AdapterView, so the rows of a
            // list inside the view add no text.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), buf);
            }
        }
    }
}
