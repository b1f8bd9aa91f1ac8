/*
 * Robolectric tests of the bridge between page JS and native. Each test opens a page in a
 * HyLoadingWebView bound to a Project and hands the project's bridge a JSON message, as the page
 * script would. It then lets the main looper run and reads native's answer from the last
 * javascript: URL the shadow WebView loaded. The tests cover handler replies, host whitelisting
 * through IPluginControler, native-to-page requests and one-way sends, and how the plugin manager
 * registers and dispatches plugins. Projects come from the ProjectManager singleton, so most tests
 * use a project id of their own. Static state that outlives a test, such as RecordingPlugin.calls
 * and the VETO registration, is cleared or guarded by the tests themselves.
 */
package com.lantalio.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.browser.patch.PluginControlerImpl;
import com.lantalio.hy.constants.Hosts;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.IPluginControler;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.JsBridgeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The bridge between page JS and native plugins, as the app sets it up: HostApplication (the
 * manifest's application) runs BrowserFreeInit and registers the offline package and the app's
 * plugins before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** The app's start page (SplashActivity), served from the offline package f_sprrow_hy. */
    private static final String START_PAGE = "https://sparrow-host.example/sparrow/index?hybridid=f_sprrow_hy";
    /** A page on a host in the framework's default whitelist. */
    private static final String LISTED_PAGE = "https://m.sample.example/page";
    /**
     * A host outside the framework's default whitelist; one test adds it for a moment and removes
     * it again.
     */
    private static final String UNLISTED_PAGE = "https://other-site.example/page";

    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh resumed activity to host its web views.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A HyLoadingWebView bound to a project, the way HyView makes one, showing url. */
    private IHyWebView openPage(Project project, String url) {
        HyLoadingWebView view = new HyLoadingWebView(activity);
        // The view is bound to its project before the URL is loaded.
        view.setProject(project);
        view.loadUrl(url);
        return view.getHyIWebView();
    }

    private static WebView webViewOf(IHyWebView hyWebView) {
        // The IHyWebView is itself a ViewGroup, and its first child is the platform WebView that
        // the shadow tracks.
        return (WebView) ((ViewGroup) hyWebView).getChildAt(0);
    }

    private static String lastUrl(IHyWebView hyWebView) {
        // Bridge messages are loaded as javascript: URLs, so after a send the last loaded URL is
        // the message rather than the page.
        return shadowOf(webViewOf(hyWebView)).getLastLoadedUrl();
    }

    /**
     * The message in the last javascript: URL that calls WebViewJavascriptBridge._android2js,
     * read after percent-decoding as the WebView does.
     */
    private static JSONObject lastMessage(IHyWebView hyWebView) {
        // The URL is percent-decoded once, as the WebView would do, before the quoted message is
        // cut out.
        String url = Uri.decode(lastUrl(hyWebView));
        String start = "_android2js('";
        int from = url.indexOf(start);
        // The from > 0 check also rules out a missing marker (-1), and the failure text shows the
        // whole URL.
        assertTrue(url, url.startsWith("javascript:") && from > 0);
        // The message ends at the first "');" found after the marker.
        String quoted = url.substring(from + start.length(), url.indexOf("');", from));
        StringBuilder json = new StringBuilder();
        // Each backslash is dropped and the character after it is kept as is, so an escaped quote
        // or escaped backslash comes back as the plain character.
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            json.append(c == '\\' ? quoted.charAt(++i) : c);
        }
        return JSON.parseObject(json.toString());
    }

    /** Sends a JS call the way the page's bridge script does and returns the reply's responseData. */
    private static JSONObject call(Project project, IHyWebView view, String handler, String data) {
        // data is spliced in raw, so callers must pass JSON text; every call uses callback id c1.
        project.getBridge().receive(view, "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"c1\",\"data\":" + data + "}");
        // Queued main-looper work runs first, so the reply has been loaded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject reply = lastMessage(view);
        // The reply carries the request's callback id as responseId, which is how the page matches
        // the reply to its call.
        assertEquals("c1", reply.getString("responseId"));
        return reply.getJSONObject("responseData");
    }

    // ---- JS calls a native handler

    @Test
    public void jsCallForDeviceInfoGetsTheDeviceAndPackageInfo() {
        // This is the project that the application sets up with the offline package and the app's
        // plugins.
        Project project = ProjectManager.getInstance().getProject("f_sprrow_hy");
        IHyWebView view = openPage(project, START_PAGE);

        JSONObject reply = call(project, view, "native.getDeviceInfo", "{\"hybridId\":\"f_sprrow_hy\"}");

        // A successful reply has ret true and errcode 0, with the device and package details under
        // data.
        assertTrue(reply.getBooleanValue("ret"));
        assertEquals(0, reply.getIntValue("errcode"));
        JSONObject info = reply.getJSONObject("data");
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("1.0.0", info.getString("versionName"));
        assertEquals("28", info.getString("qpVersion"));
        assertEquals("f_sprrow_hy", info.getJSONObject("qpInfo").getString("hybridid"));
    }

    @Test
    public void unknownHandlerGetsAnErrorReply() {
        // No other test uses this project id, so no plugin registered elsewhere can serve the
        // handler.
        Project project = ProjectManager.getInstance().getProject("core_unknown");
        IHyWebView view = openPage(project, LISTED_PAGE);

        JSONObject reply = call(project, view, "no.such.handler", "{}");

        // An unknown handler still gets a reply, with ret false and errcode -1, so the page's
        // callback is not left waiting.
        assertFalse(reply.getBooleanValue("ret"));
        assertEquals(-1, reply.getIntValue("errcode"));
    }

    @Test
    public void pageOnUnlistedHostIsRefusedAHandlerAListedHostMayCall() {
        // sparrow.systemID is one of the app's own plugins (HyUtils adds it to f_sprrow_hy).
        Project project = ProjectManager.getInstance().getProject("f_sprrow_hy");

        // Both calls use the same project and handler; only the page's host differs between the
        // allowed call and the refused one.
        JSONObject allowed = call(project, openPage(project, LISTED_PAGE), "sparrow.systemID", "{}");
        assertTrue(allowed.getBooleanValue("ret"));

        JSONObject refused = call(project, openPage(project, UNLISTED_PAGE), "sparrow.systemID", "{}");
        assertFalse(refused.getBooleanValue("ret"));
        // A refused call is answered with an empty data object.
        assertTrue(refused.getJSONObject("data").isEmpty());
    }

    // ---- Native asks JS and waits; one-way messages

    private static class Waiter implements INativeResponse {
        /**
         * The number of start() calls, which are made when the request is sent.
         */
        int started;
        /**
         * Every responseData delivered, in order, so a second delivery of the same reply would
         * show up here.
         */
        final List<JSONObject> replies = new ArrayList<JSONObject>();

        @Override
        public void start() {
            started++;
        }

        @Override
        public void receive(JSONObject responseData) {
            replies.add(responseData);
        }
    }

    @Test
    public void requestToDeliversTheJsReplyOnce() {
        Project project = ProjectManager.getInstance().getProject("core_request");
        IHyWebView view = openPage(project, START_PAGE);
        Waiter waiter = new Waiter();

        // The request goes to the page as a javascript: message, and its last argument is passed
        // as null.
        project.getBridge().requestTo(view, "loadingview.close", waiter, null);

        // start() has already run once before any reply, synchronously inside requestTo.
        assertEquals(1, waiter.started);
        JSONObject request = lastMessage(view);
        assertEquals("loadingview.close", request.getString("handlerName"));
        String id = request.getString("callbackId");
        // Callback ids made by native start with "native", unlike page-made ids such as c1.
        assertTrue(id, id.startsWith("native"));

        String reply = "{\"responseId\":\"" + id + "\",\"responseData\":{\"ret\":true,\"data\":false}}";
        project.getBridge().receive(view, reply);
        // The same reply arrives twice, but only one copy may reach the waiter.
        project.getBridge().receive(view, reply);
        // Nothing reaches the waiter until the main looper runs, because receive only queues the
        // reply.
        assertTrue(waiter.replies.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, waiter.replies.size());
        assertFalse(waiter.replies.get(0).getBooleanValue("data"));
    }

    @Test
    public void sendToAndSendAllReachThePagesOfTheProject() {
        Project project = ProjectManager.getInstance().getProject("core_send");
        IHyWebView first = openPage(project, START_PAGE);
        IHyWebView second = openPage(project, START_PAGE);
        IBridge bridge = project.getBridge();
        // The apostrophe checks that quotes survive the escaping into the javascript: URL.
        JSONObject data = new JSONObject();
        data.put("from", "native's");

        // The extra script ends up inside the URL's function wrapper, just before its closing }().
        bridge.sendTo(first, "webview.onReceiveData", data, "window.done=1;");
        JSONObject sent = lastMessage(first);
        assertEquals("webview.onReceiveData", sent.getString("handlerName"));
        assertEquals("native's", sent.getJSONObject("data").getString("from"));
        assertTrue(lastUrl(first).endsWith("window.done=1;}()"));

        // Null data goes out as an empty object, and every page of the project gets the event, not
        // only the last one opened.
        bridge.sendAll(project, "hy.event", null);
        assertEquals("hy.event", lastMessage(first).getString("handlerName"));
        assertEquals("hy.event", lastMessage(second).getString("handlerName"));
        assertTrue(lastMessage(second).getJSONObject("data").isEmpty());

        // Pages outside any package (hybrid id "HybridId") get no broadcast.
        Project noPackage = ProjectManager.getInstance().getProject("");
        // An empty id yields the project for pages that come from no package.
        assertEquals("HybridId", noPackage.getHybridId());
        IHyWebView plain = openPage(noPackage, LISTED_PAGE);
        noPackage.getBridge().sendAll(noPackage, "hy.event", null);
        // The last URL is still the page itself, so no javascript: message was loaded into it.
        assertEquals(LISTED_PAGE, lastUrl(plain));
    }

    // ---- Plugin whitelist

    private ContextParam param(String pageUrl, String navibarType, String handler) {
        // Only the navibar type and, when given, the page URL are set; with a null URL nothing is
        // loaded.
        HyLoadingWebView view = new HyLoadingWebView(activity);
        view.getHyIWebView().getHyWebViewInfo().setNavibarType(navibarType);
        if (pageUrl != null) {
            view.loadUrl(pageUrl);
        }
        ContextParam param = new ContextParam();
        param.hyView = view.getHyIWebView();
        param.handlerName = handler;
        return param;
    }

    @Test
    public void whitelistAllowsListedHostsAndHarmlessHandlersOnly() throws Exception {
        IPluginControler whitelist = new PluginControlerImpl();

        // receive returns true to refuse a call and false to let it through; native.getDeviceInfo
        // goes through even from an unlisted host.
        assertFalse(whitelist.receive(param(UNLISTED_PAGE, null, "native.getDeviceInfo")));
        // With no page loaded there is no host to check, and the call is refused.
        assertTrue(whitelist.receive(param(null, null, "native.getDeviceInfo")));
        // A look-alike host is not a subdomain of a listed one.
        assertTrue(whitelist.receive(param("https://evilsample.example/", null, "sparrow.systemID")));
        // An ad page may not leave the app, even on a listed host.
        assertTrue(whitelist.receive(param(LISTED_PAGE, "navibar-ad", "scheme")));

        // The host app adds its own hosts to the mutable set, as SplashActivity does.
        Field field = Hosts.class.getDeclaredField("HOSTS");
        // HOSTS is private, so it is reached by reflection; get ignores the Hosts instance when
        // the field is static.
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<String> hosts = (Set<String>) field.get(new Hosts());
        // With the host added, the unlisted page may call sparrow.systemID.
        hosts.add("other-site.example");
        try {
            assertFalse(whitelist.receive(param(UNLISTED_PAGE, null, "sparrow.systemID")));
        } finally {
            // The host is removed in finally, so later tests see the default whitelist even if the
            // assertion fails.
            hosts.remove("other-site.example");
        }
    }

    // ---- Plugin manager rules

    /** Serves handler names written with spaces around "|"; core.fail throws. */
    public static class RecordingPlugin implements HyPlugin {
        /**
         * Each entry holds the plugin instance, the handler name and the calling thread. The list
         * is static, so tests clear it before use.
         */
        static final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestory() {
        }

        @Override
        @PluginAnnotation(name = " core.echo |core.fail | core.vetoed")
        public void receiveJsMsg(JSResponse response, String handlerName) {
            // The call is recorded before the throw, so a failing handler is still counted here.
            calls.add(new Object[]{this, handlerName, Thread.currentThread()});
            if ("core.fail".equals(handlerName)) {
                throw new IllegalStateException("broken");
            }
            // The incoming data is echoed back as the success payload.
            response.success(response.getContextParam().data);
        }
    }

    /** Vetoes core.vetoed only, so the other tests are not affected. */
    private static final IPluginControler VETO = new IPluginControler() {
        @Override
        public boolean receive(ContextParam param) {
            // Returning true refuses the call, which is the same contract the whitelist test
            // relies on.
            return "core.vetoed".equals(param.handlerName);
        }
    };

    /**
     * Guards addPluginControler so that VETO is added at most once while the static field keeps
     * its value.
     */
    private static boolean vetoAdded;

    @Test
    public void pluginManagerFindsTrimmedNamesAndRepliesOnVetoAndFailure() throws Exception {
        if (!vetoAdded) {
            ProjectManager.getInstance().addPluginControler(VETO);
            vetoAdded = true;
        }
        // The list is static and another test may already have filled it, so it is cleared first.
        RecordingPlugin.calls.clear();
        Project project = ProjectManager.getInstance().getProject("core_plugins");
        String name = RecordingPlugin.class.getName();
        project.getPluginManager().addPlugin(name);
        // Adding the same class a second time must not list it twice.
        project.getPluginManager().addPlugin(name);
        List<String> names = project.getPluginManager().getHanderNameInfo();
        // indexOf equal to lastIndexOf means the name appears at most once; the next line checks
        // that it appears at all.
        assertEquals(names.indexOf(name), names.lastIndexOf(name));
        assertTrue(names.contains(name));
        IHyWebView view = openPage(project, LISTED_PAGE);

        // The reply still holds a%20b after lastMessage's single decode, so the value is not
        // percent-decoded on its way through.
        JSONObject echoed = call(project, view, "core.echo", "{\"k\":\"v\",\"q\":\"a%20b\"}");
        assertTrue(echoed.getBooleanValue("ret"));
        assertEquals("v", echoed.getJSONObject("data").getString("k"));
        assertEquals("a%20b", echoed.getJSONObject("data").getString("q"));

        // Each call gets a fresh page, so each reply is the last URL of its own WebView.
        JSONObject failed = call(project, openPage(project, LISTED_PAGE), "core.fail", "{}");
        assertFalse(failed.getBooleanValue("ret"));
        // A handler that throws still answers, with ret false and errcode -1.
        assertEquals(-1, failed.getIntValue("errcode"));

        JSONObject vetoed = call(project, openPage(project, LISTED_PAGE), "core.vetoed", "{}");
        assertFalse(vetoed.getBooleanValue("ret"));
        // Only two calls were recorded, echo and fail, so the vetoed call never reached the
        // plugin.
        assertEquals(2, RecordingPlugin.calls.size());
        // One instance per project serves all its handler names.
        assertSame(RecordingPlugin.calls.get(0)[0], RecordingPlugin.calls.get(1)[0]);
        assertEquals("core.fail", RecordingPlugin.calls.get(1)[1]);
    }

    @Test
    public void callsFromTheJsThreadRunOnTheMainLooper() throws Exception {
        RecordingPlugin.calls.clear();
        final Project project = ProjectManager.getInstance().getProject("core_thread");
        project.getPluginManager().addPlugin(RecordingPlugin.class.getName());
        final IHyWebView view = openPage(project, LISTED_PAGE);

        // The bridge is fed from a separate thread named like the WebView's JavaScript thread.
        Thread jsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                project.getBridge().receive(view, "{\"handlerName\":\"core.echo\",\"callbackId\":\"c1\",\"data\":{}}");
            }
        }, "JavaBridge");
        jsThread.start();
        jsThread.join();
        // After join the plugin has still not run, because receive only queued the work on the
        // main looper.
        assertTrue(RecordingPlugin.calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RecordingPlugin.calls.size());
        // The plugin ran on the main looper's thread, not on the thread that called receive.
        assertSame(Looper.getMainLooper().getThread(), RecordingPlugin.calls.get(0)[2]);
        assertEquals("c1", lastMessage(view).getString("responseId"));
    }

    @Test
    public void bridgeScriptSurvivesBeingInjectedAsAJavascriptUrl() {
        // HyAndroidWebView also loads it as "javascript:"+script, where line breaks are dropped
        // and percent signs are decoded, and wraps it in its own function.
        String script = new JsBridgeUtil().getString();
        // A javascript: URL loses its line breaks, so a // comment would swallow everything after
        // it, and a % would be read as an escape.
        assertFalse(script.contains("\n") || script.contains("//") || script.contains("%"));
        // The try/catch keeps script errors inside the wrapper, and void 0 leaves the URL's value
        // undefined.
        assertTrue(script.startsWith(";(function(){try{") && script.endsWith("}catch(e){}})();void 0;"));
    }
}
