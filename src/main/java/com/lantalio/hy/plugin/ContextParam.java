package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.IHyWebView;

/**
 * One JS call: the callback id to answer, the data sent, the view it came from, the handler name
 * and the bridge to answer through.
 */
public class ContextParam {
    public String id;
    public JSONObject data;
    public IHyWebView hyView;
    public String handlerName;
    public IBridge bridge;
}
