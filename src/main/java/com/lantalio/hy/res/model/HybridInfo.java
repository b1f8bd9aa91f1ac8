package com.lantalio.hy.res.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One version of an offline package, as its manifest.json names it.
 */
public class HybridInfo {

    public String hybridid;
    public int version;
    /** build time, yyyyMMddHHmmss */
    public String timestamp;

    public JSONObject toJsonObj() {
        return (JSONObject) JSON.toJSON(this);
    }
}
