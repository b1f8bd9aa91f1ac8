package com.lantalio.hy.util;

/**
 * The bridge script HyAndroidWebView injects into every page. It defines
 * window.WebViewJavascriptBridge:
 * <ul>
 * <li>invoke(name, data, cb) (alias callHandler) sends {handlerName, callbackId, data} to native
 * and later calls cb with the reply's responseData;</li>
 * <li>on(name, fn) (alias registerHandler) lets native call fn(data, respond);</li>
 * <li>_android2js(json) is what native calls: a message with responseId answers an invoke, any
 * other message goes to the handler registered for its handlerName; respond(d) sends
 * {responseId, responseData: {ret: true, data: d}} back.</li>
 * </ul>
 * Messages go to native through WebViewJavascriptBridgeNative._js2android, or through
 * prompt(json, '__bridge__') where that interface is missing. When the bridge is defined the
 * document gets the event "WebViewJavascriptBridgeReady".
 * <p>
 * The script is injected inside a wrapper, possibly several times and as a javascript: URL, so it
 * is a single line in its own function, never throws, does nothing when the bridge already exists,
 * has no line comments and no percent signs, and evaluates to undefined.
 */
public class JsBridgeUtil {

    private static final String BRIDGE_JS = ";(function(){try{"
            + "var w=window;"
            + "if(w.WebViewJavascriptBridge&&w.WebViewJavascriptBridge._android2js){return;}"
            + "var cbs={},hs={},n=0;"
            + "function send(o){var s=JSON.stringify(o);"
            + "if(w.WebViewJavascriptBridgeNative&&w.WebViewJavascriptBridgeNative._js2android){w.WebViewJavascriptBridgeNative._js2android(s);}"
            + "else{w.prompt(s,'__bridge__');}}"
            + "function invoke(name,data,cb){var id='cb_'+(++n);"
            + "if(typeof cb==='function'){cbs[id]=cb;}"
            + "send({handlerName:name,callbackId:id,data:data||{}});}"
            + "function on(name,fn){hs[name]=fn;}"
            + "function _android2js(str){var m;"
            + "try{m=typeof str==='string'?JSON.parse(str):str;}catch(e){return;}"
            + "if(!m){return;}"
            + "if(m.responseId){var cb=cbs[m.responseId];"
            + "if(cb){delete cbs[m.responseId];try{cb(m.responseData);}catch(e){}}return;}"
            + "var h=hs[m.handlerName];"
            + "if(h){var cid=m.callbackId;"
            + "try{h(m.data,function(d){if(cid){send({responseId:cid,responseData:{ret:true,data:d}});}});}catch(e){}}}"
            + "w.WebViewJavascriptBridge={invoke:invoke,callHandler:invoke,on:on,registerHandler:on,_android2js:_android2js};"
            + "try{var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady',false,false);"
            + "ev.bridge=w.WebViewJavascriptBridge;document.dispatchEvent(ev);}catch(e){}"
            + "}catch(e){}})();void 0;";

    public String getString() {
        return BRIDGE_JS;
    }
}
