package com.lantalio.hy.plugin.share;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collection;

/**
 * Share handler provided by the host app. ShareUtil hands shares to it.
 */
public interface IShare {

    /**
     * The share types (for example "WechatFriends", "QQ") the host can share to.
     */
    Collection<String> getShareTypeList();

    /**
     * Shares json (the page's share data as JSON text, bitmap may be null) and reports the result
     * as JSON text through callback.
     */
    void share(Context context, String handlerName, Bitmap bitmap, String json, IShareCallback callback);
}
