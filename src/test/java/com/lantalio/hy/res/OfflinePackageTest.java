/*
 * Robolectric tests of the f_sprrow_hy offline package, which the application registers from
 * assets before each test. They check that HybridManager knows the package by id, version and URL,
 * and that a missing asset name is logged rather than thrown. They check that a HyLoadingWebView's
 * WebViewClient serves the start page from the package and leaves other URLs to the network, that
 * DeviceInfoPlugin replies once on failure, and how URLHelper picks a hybrid id. HybridManager and
 * ProjectManager are singletons, so a test that changes a switch on one restores it in a finally
 * block.
 */
package com.lantalio.hy.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.browserfree.plugin.deviceinfo.DeviceInfoPlugin;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.URLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline package f_sprrow_hy, as HostApplication (the manifest's application) registers it
 * from assets before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePackageTest {

    /**
     * INDEX is a URL the package is registered for; START_PAGE adds the hybridid query parameter
     * that names the package, which is the form the WebViewClient is asked to intercept.
     */
    private static final String INDEX = "https://sparrow-host.example/sparrow/index";
    private static final String START_PAGE = INDEX + "?hybridid=f_sprrow_hy";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets the project on the view before loadUrl, then returns the inner IHyWebView, which
     * webViewOf unwraps so tests can call the platform WebView's client directly.
     */
    private IHyWebView openStartPage(Project project) {
        HyLoadingWebView view = new HyLoadingWebView(activity);
        view.setProject(project);
        view.loadUrl(START_PAGE);
        return view.getHyIWebView();
    }

    /**
     * Assumes the IHyWebView is a ViewGroup whose first child is the WebView; a different layout
     * makes one of the casts throw ClassCastException.
     */
    private static WebView webViewOf(IHyWebView hyWebView) {
        return (WebView) ((ViewGroup) hyWebView).getChildAt(0);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes the whole buffer
     * as UTF-8 at once, so a multibyte character split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    // ---- Register the package

    @Test
    public void packageFromAssetsIsKnownByIdVersionAndUrl() {
        HybridManager manager = HybridManager.getInstance();

        // Version 28 and the INDEX URL come from the package's data in assets; the URL list is the
        // one URLHelper falls back to when a URL has no hybridid.
        HybridInfo info = manager.getHybridInfoById("f_sprrow_hy");
        assertEquals(28, info.version);
        assertTrue(manager.getUrlsByHyId("f_sprrow_hy").contains(INDEX));
    }

    @Test
    public void nameNotInAssetsIsLoggedNotThrown() {
        // Cleared first so the loop below only sees log items produced by this registration.
        ShadowLog.clear();

        HyResInitializer.getInstance(activity.getApplication())
                .regiestNewModuleFromAssert(activity.getAssets(), "f_missing_1_20180930033534", "f_missing_1_20180930033534");

        // Looks up only the leading id part of the asset name, so the assertion covers any
        // registration under that id.
        assertNull(HybridManager.getInstance().getHybridInfoById("f_missing"));
        boolean logged = false;
        // Passes if at least one log item names the asset and carries a throwable, meaning the
        // failure was caught and logged together with its exception.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("f_missing_1_20180930033534") && item.throwable != null;
        }
        assertTrue(logged);
    }

    // ---- Serve pages from it

    @Test
    public void webViewGetsTheStartPageFromThePackageAndOtherUrlsFromTheNetwork() throws Exception {
        WebView webView = webViewOf(openStartPage(ProjectManager.getInstance().getProject("f_sprrow_hy")));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A non-null response means the page came from the package; this is the String-URL
        // overload of shouldInterceptRequest.
        WebResourceResponse page = client.shouldInterceptRequest(webView, START_PAGE);

        assertEquals("text/html", page.getMimeType());
        String html = read(page.getData());
        assertTrue(html, html.contains("WebViewJavascriptBridgeReady"));
        assertTrue(html, html.contains("native.getDeviceInfo"));
        // Null tells the WebView to fetch the resource itself; other.js is on the same host but is
        // not served from the package.
        assertNull(client.shouldInterceptRequest(webView, "https://sparrow-host.example/sparrow/other.js"));
    }

    @Test
    public void nothingIsServedWhenResourceInterceptionIsOff() {
        WebView webView = webViewOf(openStartPage(ProjectManager.getInstance().getProject("f_sprrow_hy")));
        // Turned off after the view is built and the test still expects null, so the switch is
        // read at request time rather than when the client is created.
        ProjectManager.getInstance().isNeedResourceIntercept(false);
        try {
            assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, START_PAGE));
        } finally {
            // Restored in finally because ProjectManager is a singleton that outlives this test.
            ProjectManager.getInstance().isNeedResourceIntercept(true);
        }
    }

    // ---- native.getDeviceInfo reports the package

    @Test
    public void getDeviceInfoThatFailsRepliesOnceWithTheError() {
        // Collects the argument array of each IBridge.response call, so the test can count replies
        // and read their fields.
        final List<Object[]> replies = new ArrayList<Object[]>();
        ContextParam param = new ContextParam();
        param.id = "c1";
        param.data = new JSONObject();
        // No view: reading the app version throws inside the plugin.
        param.bridge = (IBridge) Proxy.newProxyInstance(IBridge.class.getClassLoader(), new Class[]{IBridge.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only response calls are recorded; every other IBridge method does
                        // nothing and returns null.
                        if (method.getName().equals("response")) {
                            replies.add(args);
                        }
                        return null;
                    }
                });

        // The null second argument and the view-less ContextParam are what make the plugin fail,
        // per the comment on the bridge.
        new DeviceInfoPlugin().receiveJsMsg(new JSResponse(param), null);

        assertEquals(1, replies.size());
        // The third response argument is false for failure and the fourth carries error code
        // 10005.
        assertFalse((Boolean) replies.get(0)[2]);
        assertEquals(10005, replies.get(0)[3]);
    }

    // ---- A page's hybrid id

    @Test
    public void hybridIdComesFromTheParameterFirstThenFromThePackageUrls() {
        // An explicit hybridid wins; without one, INDEX#/home still maps to f_sprrow_hy through
        // the package's registered URLs, and an unregistered URL gives null.
        assertEquals("other_hy", URLHelper.getHybridId(INDEX + "?hybridid=other_hy"));
        assertEquals("f_sprrow_hy", URLHelper.getHybridId(INDEX + "#/home"));
        assertNull(URLHelper.getHybridId("https://sparrow-host.example/elsewhere"));
    }
}
