/*
 * Joins EventListener and IHyWebView into one type without adding members.
 */
package com.lantalio.hy.context;

public interface IHyWebViewV1 extends EventListener,IHyWebView{
}
