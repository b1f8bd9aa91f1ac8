/*
 * Receives the outcome of a share; each method gets the result as JSON text.
 */
package com.lantalio.hy.plugin.share;

/**
 * 分享结果回调，参数为JSON文本
 */
public interface IShareCallback {
    void success(String success);

    void fail(String fail);
}
