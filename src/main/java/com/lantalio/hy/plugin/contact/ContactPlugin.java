/*
 * Lets a page pick one phone entry from the contacts app and replies with its name and number.
 * receiveJsMsg first registers a one-shot page-status listener on the web view, then starts the
 * system picker with request code 1003, so the listener is in place before any result can arrive.
 * When the result comes back, the listener removes itself, queries the picked URI for the display
 * name and number, and replies with success or an error code.
 */
package com.lantalio.hy.plugin.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 让用户从通讯录选择一个联系人，返回姓名和电话
 */
public class ContactPlugin implements HyPlugin {

    private static final int REQUEST_CODE_CONTACT = 1003;

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "contact.chooseContact")
    public void receiveJsMsg(final JSResponse jsResponse, String handlerName) {
        final IHyWebView hyView = jsResponse.getContextParam().hyView;
        hyView.addHyPageStatus(new AbstractHyPageStatus() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results with other request codes belong to other callers on the same page;
                // returning early keeps this listener waiting for its own result.
                if (requestCode != REQUEST_CODE_CONTACT) {
                    return;
                }
                // The listener removes itself before replying, so it answers at most one picker
                // result.
                hyView.removePageStatus(this);
                // Back, cancel and a result with no picked URI all count as cancellation and reply
                // 20501.
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    jsResponse.error(20501, "用户取消！", null);
                    return;
                }
                // The projection order fixes the column indexes read below: 0 is the name and 1 is
                // the number.
                Cursor cursor = hyView.getContext().getContentResolver().query(data.getData(),
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                try {
                    // A null cursor or an empty result means the picked row could not be read,
                    // which replies 10005.
                    if (cursor == null || !cursor.moveToFirst()) {
                        jsResponse.error(10005, "数据获取失败", null);
                        return;
                    }
                    JSONObject result = new JSONObject();
                    result.put("name", cursor.getString(0));
                    result.put("phoneNumber", cursor.getString(1));
                    jsResponse.success(result);
                } finally {
                    // The cursor is closed on every path, including the early return above.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        ((Activity) hyView.getContext()).startActivityForResult(
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CODE_CONTACT);
    }
}
