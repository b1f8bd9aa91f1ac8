/*
 * Wraps one header button's JSON and reads its fields. The is* checks make the three kinds
 * exclusive, with icon winning over image and image over text.
 */
package com.lantalio.hy.browser.view.title;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads one CQ header button entry: an icon (glyph), else an image (imageURL), else a text.
 */
public class ParseHeaderParamUtil {

    private JSONObject param;

    public ParseHeaderParamUtil(JSONObject param) {
        // A null param becomes an empty object, so every getter returns null instead of throwing.
        this.param = param == null ? new JSONObject() : param;
    }

    public boolean isIcon() {
        return !TextUtils.isEmpty(getIcon());
    }

    public boolean isImage() {
        // Example: {"icon":"x","imageURL":"u"} is an icon, not an image, and {"text":"Back"} alone
        // is text. An entry with none of the three fields is none of the kinds.
        return !isIcon() && !TextUtils.isEmpty(getImageUrl());
    }

    public boolean isText() {
        return !isIcon() && !isImage() && !TextUtils.isEmpty(getText());
    }

    public String getIcon() {
        return param.getString("icon");
    }

    public String getTagName() {
        return param.getString("tagname");
    }

    public String getIconColor() {
        return param.getString("iconColor");
    }

    public String getIconHighlightColor() {
        return param.getString("iconHighlightColor");
    }

    public String getImageUrl() {
        return param.getString("imageURL");
    }

    public String getText() {
        return param.getString("text");
    }

    public String getColor() {
        return param.getString("color");
    }

    public String getHighlightColor() {
        return param.getString("highlightColor");
    }
}
