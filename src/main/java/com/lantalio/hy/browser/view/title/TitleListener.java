package com.lantalio.hy.browser.view.title;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives title bar taps, e.g. {"button":"title"} or {"tagname":"right"}.
 */
public interface TitleListener {

    void onClick(JSONObject jsonObject);
}
