/*
 * Exercises the hybrid web view inside a Robolectric activity: each test gets a new view bound to
 * the project named by a hy-scheme link, then drives its WebViewClient, WebChromeClient,
 * JavaScript interface and download listener by hand, in the order the platform would call them.
 * Results are read back through the ShadowWebView (last loaded URL, reload count, evaluated
 * scripts) and through started intents. Messages to the page arrive as javascript: URLs calling
 * _android2js, which lastMessage unpacks. Work the view posts to the main looper runs only when a
 * test idles or advances it, so assertions about asynchronous answers follow such a call.
 */
package com.lantalio.hy.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.framework.view.stateview.NetworkFailedContainer;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.filter.FilterControler;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.PathUtil;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.WebViewAttributeParseUtil;
import com.vallalia.dragonfly.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The page the tests load; its hybridid query equals the id encoded in the setUp link, which
     * is the id the project lookup and the package-update broadcasts below use.
     */
    private static final String PAGE = "https://sparrow-host.example/sparrow/index?hybridid=f_sprrow_hy";

    private Activity activity;
    private HyLoadingWebView view;
    private WebView webView;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the view is built on a
        // live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new HyLoadingWebView(activity);
        // as HyView does: the page info is parsed from the hy scheme first, then names the project
        HyWebViewInfo info = view.getHyIWebView().getHyWebViewInfo();
        // The url parameter is percent-encoded; decoded, it is exactly PAGE, and parseHyScheme
        // fills info from it, including the hybrid id read on the next step.
        WebViewAttributeParseUtil.parseHyScheme(info, "qunardragonfly://hy?url="
                + "https%3A%2F%2Fsparrow-host.example%2Fsparrow%2Findex%3Fhybridid%3Df_sprrow_hy");
        // Must follow the parse, because getHybridId is read from info; the first test asserts the
        // bound project is f_sprrow_hy.
        view.setProject(ProjectManager.getInstance().getProject(info.getHybridId()));
        // The platform WebView sits two levels down: the loading view's first child is a
        // HyWebView, whose first child is the WebView; the casts fail if that layout changes.
        webView = (WebView) ((HyWebView) view.getChildAt(0)).getChildAt(0);
    }

    private ShadowWebView shadow() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return shadow().getWebViewClient();
    }

    /**
     * Runs every task already due on the main looper without moving its clock, so tasks posted
     * with a delay stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON a javascript: URL hands to _android2js. */
    private JSONObject lastMessage() {
        // Assumes the last loaded URL is a _android2js call; the JSON is the text between the
        // first "_android2js('" and the last "');".
        String url = shadow().getLastLoadedUrl();
        int begin = url.indexOf("_android2js('") + "_android2js('".length();
        String json = url.substring(begin, url.lastIndexOf("');"));
        // Undoes the escaping applied to the payload before parsing: an escaped quote such as \'
        // becomes ', then a doubled backslash becomes one.
        return JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\"));
    }

    // A web view is created, bound to a project, loads a URL; loading view while loading.
    @Test
    public void boundViewLoadsPageAndHidesLoadingWhenFinished() {
        IHyWebView hyWebView = view.getHyIWebView();
        assertEquals("f_sprrow_hy", view.getProject().getHybridId());
        assertTrue(view.getProject().getHyIWebViews().contains(hyWebView));
        assertNotNull(shadow().getJavascriptInterface("WebViewJavascriptBridgeNative"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(ProjectManager.getInstance().getUserAgent()));

        // loadUrl records the URL both on the WebView and in the view's page info, and both are
        // checked.
        view.loadUrl(PAGE);
        assertEquals(PAGE, shadow().getLastLoadedUrl());
        assertEquals(PAGE, hyWebView.getHyWebViewInfo().getUrl());

        // The client callbacks are called by hand, so the loading view can be checked between the
        // start and the finish of the page.
        client().onPageStarted(webView, PAGE, null);
        View loading = view.findViewById(R.id.pub_hy_ll_Loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client().onPageFinished(webView, PAGE);
        // Still visible right after onPageFinished: the view hides its loading layer only once
        // main-looper time moves on, and advancing it by 200 ms is enough for that.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, loading.getVisibility());
    }

    // An error shows the failed view; retry reloads only while online.
    @Test
    public void errorShowsFailedViewAndRetryReloadsOnlyOnline() {
        view.loadUrl(PAGE);
        client().onPageStarted(webView, PAGE, null);
        // -2 is the WebViewClient host-lookup error code; onPageFinished still follows it, as on a
        // device, and the failed view must win over the loading one.
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        client().onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        View loading = view.findViewById(R.id.pub_hy_ll_Loading);
        NetworkFailedContainer failed = (NetworkFailedContainer) view.findViewById(R.id.pub_hy_ll_network_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline, so the retry click must neither reload nor hide
        // the failed view.
        shadowOf(cm).setActiveNetworkInfo(null);
        failed.getBtnNetworkFailed().performClick();
        assertEquals(0, shadow().getReloadInvocations());
        assertEquals(View.VISIBLE, failed.getVisibility());

        // Restoring the saved network info makes the device online again; one click now gives
        // exactly one reload, hides the failed view and shows loading again.
        shadowOf(cm).setActiveNetworkInfo(online);
        failed.getBtnNetworkFailed().performClick();
        assertEquals(1, shadow().getReloadInvocations());
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    // JS reads notch and immersive info synchronously.
    @Test
    public void systemInfoAnswersNotchAndImmersive() throws Exception {
        Object api = shadow().getJavascriptInterface("WebViewJavascriptBridgeNative");
        // The method is reached by reflection, as the JS bridge calls it, and setAccessible lets
        // the call through whatever its visibility; it answers synchronously with a JSON string.
        Method m = api.getClass().getDeclaredMethod("__getSystemInfo");
        m.setAccessible(true);
        JSONObject info = JSON.parseObject((String) m.invoke(api));
        JSONObject notch = info.getJSONObject("notchInfo");
        // With no notch the answer reports false and a 0 by 0 size, while the immersive offset
        // must still be positive.
        assertFalse(notch.getBooleanValue("notch"));
        assertEquals(0, notch.getJSONObject("notchSize").getIntValue("width"));
        assertEquals(0, notch.getJSONObject("notchSize").getIntValue("height"));
        JSONObject immersive = info.getJSONObject("immersiveInfo");
        assertTrue(immersive.getBooleanValue("immersive"));
        assertTrue(immersive.getIntValue("immersiveOffset") > 0);
    }

    // tel:, mailto:, sms: links start DIAL / VIEW / SENDTO; other non-http schemes are swallowed.
    @Test
    public void phoneMailAndSmsLinksStartTheirIntents() {
        // true means the view handled the link itself, so the WebView does not load it; the dial
        // intent keeps the tel: URI as it came.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The "&body=" part is split off into the sms_body extra and the number is sent with the
        // smsto: scheme, e.g. "sms:10086&body=hello" gives smsto:10086 and "hello".
        assertTrue(client().shouldOverrideUrlLoading(webView, "sms:10086&body=hello"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // An unlisted non-http scheme still returns true but starts nothing; a plain https link
        // returns false, so the WebView loads it itself.
        assertTrue(client().shouldOverrideUrlLoading(webView, "weixin://dl/scan"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://other.example/page"));
    }

    // The app's hy scheme (and the framework's qunarhy alias) goes to the scheme dispatcher.
    @Test
    public void hySchemeLinkGoesToSchemeDispatcher() {
        String link = "qunardragonfly://hy?url=https%3A%2F%2Fsparrow-host.example%2Fsparrow%2Findex";
        // The app's own scheme is forwarded unchanged as the intent data.
        assertTrue(client().shouldOverrideUrlLoading(webView, link));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, intent.getDataString());

        // The alias scheme is rewritten to the app's scheme, with the rest of the link kept, e.g.
        // "…hy?url=x" stays "…hy?url=x".
        assertTrue(client().shouldOverrideUrlLoading(webView, "qunarhy://hy?url=x"));
        assertEquals("qunardragonfly://hy?url=x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // The view runs FilterControler's global filters as well as its own.
    @Test
    public void globalFiltersRunForEveryView() {
        // The filter is registered on the FilterControler singleton, not on this view, and claims
        // only URLs under the global-filter.example prefix.
        FilterControler.getInstance().add(new IFilter() {
            @Override
            public boolean shouldOverrideUrlLoading(IHyWebView webView, String url) {
                return url.startsWith("https://global-filter.example/");
            }

            @Override
            public QunarWebResourceResponse shouldInterceptRequest(IHyWebView webView, String url, String pageUrl) {
                return null;
            }
        });
        // true can only come from the global filter, since the view's own handling returns false
        // for https links.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://global-filter.example/x"));
    }

    // hylocalresource:/path and //imghy/path images are served from files in the framework's
    // folder; the app's other files are not.
    @Test
    public void localImagesAreServedFromFiles() throws Exception {
        // The file is written inside the framework's hy folder, the one place these URLs may be
        // served from.
        File file = new File(PathUtil.getInstance().getHyPath(), "pic.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();

        // Three bytes written, three bytes read back, answered as image/png.
        WebResourceResponse res = client().shouldInterceptRequest(webView, "hylocalresource:" + file.getAbsolutePath());
        assertNotNull(res);
        assertEquals("image/png", res.getMimeType());
        assertEquals(3, read(res.getData()).length);

        // The //imghy form works when the path follows a host, as an image tag on a web page would
        // build it.
        assertNotNull(client().shouldInterceptRequest(webView, "https://x.example//imghy" + file.getAbsolutePath()));
        // A missing file gives null, which makes the WebView load the request in its usual way.
        assertNull(client().shouldInterceptRequest(webView, "hylocalresource:" + file.getAbsolutePath() + ".missing"));

        File cached = new File(activity.getCacheDir(), "pic.png");
        new FileOutputStream(cached).close();
        // The file exists but lies in the cache folder, outside the hy folder, so it is not
        // served.
        assertNull(client().shouldInterceptRequest(webView, "hylocalresource:" + cached.getAbsolutePath()));
    }

    /**
     * Drains the stream in 256-byte chunks until read returns -1, and returns all bytes read.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[256];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    // Only pages on the listed hosts get the device location.
    @Test
    public void locationIsGrantedToListedHostsOnly() {
        final List<Boolean> granted = new ArrayList<Boolean>();
        // Records each allow flag in call order, so the list shows one decision per prompt.
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                granted.add(allow);
            }
        };
        shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.sample.example", callback);
        shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other-site.example", callback);
        // The first origin is on the allowed list and the second is not.
        assertEquals(Arrays.asList(true, false), granted);
    }

    // A download that no installed app can view leaves the app running.
    @Test
    public void downloadNoAppCanViewDoesNotCrash() {
        // With checkActivities on, starting an intent no activity resolves throws, so this test
        // passes only if the download listener catches that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Arguments are URL, user agent, content disposition, MIME type and a content length of 3.
        shadow().getDownloadListener().onDownloadStart("https://files.example/report.pdf", "", "", "application/pdf", 3);
    }

    // Cookies are added, read and removed.
    @Test
    public void cookiesAreAddedReadAndRemoved() {
        HyWebSynCookieUtil.addCookie("cookie.example", "token", "abc");
        assertTrue(HyWebSynCookieUtil.getCookie("cookie.example").contains("token=abc"));
        HyWebSynCookieUtil.removeCookie("cookie.example", "token");
        String after = HyWebSynCookieUtil.getCookie("cookie.example");
        // After removal the host may have no cookies at all (null) or other cookies, so either
        // form is accepted.
        assertTrue(after == null || !after.contains("token=abc"));
    }

    // A shown page hears of a package update; a hidden one does not, nor of other packages.
    @Test
    public void shownPageIsToldOfPackageUpdate() {
        // Calling onShow on every page status marks the page as shown, as the host would on
        // resume.
        for (IHyPageStatus status : view.getHyIWebView().getHyPageStatusSet()) {
            status.onShow();
        }
        String before = shadow().getLastLoadedUrl();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ProjectManager.getInstance().getContext());
        // An update for another hybrid id must load nothing, so the last URL stays as it was.
        lbm.sendBroadcast(update("other_hy"));
        idle();
        assertEquals(before, shadow().getLastLoadedUrl());

        lbm.sendBroadcast(update("f_sprrow_hy"));
        idle();
        JSONObject msg = lastMessage();
        assertEquals("hy.qpUpdated", msg.getString("handlerName"));
        // The version 29 comes from the JSON data extra that update builds.
        assertEquals(29, msg.getJSONObject("data").getIntValue("version"));

        for (IHyPageStatus status : view.getHyIWebView().getHyPageStatusSet()) {
            status.onHide();
        }
        // Loading PAGE gives a known last URL; after onHide the matching broadcast must leave it
        // in place.
        view.loadUrl(PAGE);
        lbm.sendBroadcast(update("f_sprrow_hy"));
        idle();
        assertEquals(PAGE, shadow().getLastLoadedUrl());
    }

    private static Intent update(String hybridId) {
        // The action and both extra keys must match what the view's receiver listens for; the data
        // extra is a JSON string carrying the id and version 29.
        Intent intent = new Intent("QP_UPDATED_TO_CACHE_ACTION");
        intent.putExtra("QP_UPDATED_TO_CACHE_HYBRID_KEY", hybridId);
        intent.putExtra("QP_UPDATED_TO_CACHE_DATA_KEY", "{\"hybridid\":\"" + hybridId + "\",\"version\":29}");
        return intent;
    }

    // Page statuses may remove themselves while they are being notified.
    @Test
    public void pageStatusMayRemoveItselfDuringNotification() {
        final IHyWebView hyWebView = view.getHyIWebView();
        // This status removes itself from the set that is being iterated when onShow reaches it.
        hyWebView.addHyPageStatus(new AbstractHyPageStatus() {
            @Override
            public void onShow() {
                hyWebView.removePageStatus(this);
            }
        });
        int size = hyWebView.getHyPageStatusSet().size();
        for (IHyPageStatus status : hyWebView.getHyPageStatusSet()) {
            status.onShow();
        }
        // The loop must finish without error and the set must end with exactly one member fewer.
        assertEquals(size - 1, hyWebView.getHyPageStatusSet().size());
    }

    // The injector must survive evaluateJavascript answering "null" and inject again.
    @Test
    public void injectorSurvivesNullScriptResultAndRetries() {
        view.loadUrl(PAGE);
        client().onPageStarted(webView, PAGE, null);
        // Progress 50 is what starts the injector, which checks the page with evaluateJavascript.
        shadow().getWebChromeClient().onProgressChanged(webView, 50);
        ValueCallback<String> first = shadow().getLastEvaluatedJavascriptCallback();
        assertNotNull(first);
        // Answering "null" to that first check must not break the injector: it evaluates a new
        // script, with a new callback, carrying __WebViewJavascriptBridgeReady__.
        first.onReceiveValue("null");
        ValueCallback<String> second = shadow().getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        assertTrue(shadow().getLastEvaluatedJavascript().contains("__WebViewJavascriptBridgeReady__"));
    }
}
