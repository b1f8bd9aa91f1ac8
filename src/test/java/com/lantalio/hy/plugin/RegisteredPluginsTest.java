/*
 * Drives the plugins HyInit registers through the same bridge path a page uses and checks each
 * reply. Every test builds a bridge message with send, lets the main looper run, then reads the
 * reply back out of the last javascript: URL the inner WebView loaded (lastMessage). call unwraps
 * responseData, and data or assertError then check the ret flag and read either the payload or the
 * errcode. setUp and open share the fields, so a test that needs another host activity calls open
 * again before sending.
 */
package com.lantalio.hy.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.activity.HyWebActivity01;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.IHyWebViewV1;
import com.lantalio.hy.hywebview.HyWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.plugin.event.NetworkListener;
import com.lantalio.hy.util.JsBridgeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plugins HyInit registers beside the ones PluginsTest covers, each called through the bridge as a page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredPluginsTest {

    /** A page on one of the framework's own hosts (Hosts), so PluginControlerImpl lets every handler through. */
    private static final String PAGE = "https://m.sample.example/sparrow/index";

    private Application app;
    private Activity activity;
    /**
     * open reassigns this and the next two fields together, so they always refer to the same page.
     */
    private HyWebView hyWebView;
    /**
     * The HyWebView's first child; every reply and event ends up as a URL loaded here, which is
     * what lastMessage inspects.
     */
    private WebView webView;
    private Project project;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // HyInit runs once per JVM (BrowserInit.hasInit); point the framework at this test's app
        ProjectManager.getInstanceNoCheck().setContext(app);
        // A bare Activity, not a framework page; hideSoftInput relies on that to get its error
        // case.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        open(activity);
    }

    private void open(Activity host) {
        hyWebView = new HyWebView(host);
        // Replies are read through Robolectric's shadow of this WebView, so the cast must find the
        // real WebView at index 0.
        webView = (WebView) hyWebView.getChildAt(0);
        project = ProjectManager.getInstance().getProject("f_sprrow_hy");
        hyWebView.setProject(project);
    }

    /** Sends a JS call to native through the bridge, as the page's WebViewJavascriptBridge does. */
    private void send(IHyWebView view, String handler, String data) {
        // Loading PAGE first makes the view's current URL a framework host before the handler
        // runs.
        view.loadUrl(PAGE);
        // data is spliced in raw, so it must be valid JSON text such as "{}"; every call shares
        // callbackId c1, so the reply always carries responseId c1.
        project.getBridge().receive(view, "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"c1\",\"data\":" + data + "}");
        // Handlers post their replies to the main looper, and nothing reaches the WebView until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a JS call and returns the reply's responseData. */
    private JSONObject call(IHyWebView view, String handler, String data) {
        send(view, handler, data);
        return lastMessage().getJSONObject("responseData");
    }

    private JSONObject call(String handler, String data) {
        return call(hyWebView, handler, data);
    }

    /** The message in the last javascript: URL the page got. */
    private JSONObject lastMessage() {
        String url = shadowOf(webView).getLastLoadedUrl();
        // The JSON starts right after the call prefix and ends at the last "');". For
        // javascript:..._android2js('{"a":"it\'s"}'); the cut gives {"a":"it\'s"}.
        int start = url.indexOf("_android2js('") + "_android2js('".length();
        String json = url.substring(start, url.lastIndexOf("');"));
        // Undoes the escaping used to fit the JSON inside single quotes: \' becomes ' first, then
        // \\ becomes \.
        return JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\"));
    }

    private static void assertError(int code, JSONObject reply) {
        // The reply's JSON is the failure message, so a wrong branch shows the whole reply.
        assertFalse(reply.toJSONString(), reply.getBooleanValue("ret"));
        assertEquals(reply.toJSONString(), code, reply.getIntValue("errcode"));
    }

    private static JSONObject data(JSONObject reply) {
        assertTrue(reply.toJSONString(), reply.getBooleanValue("ret"));
        return reply.getJSONObject("data");
    }

    private File tempFile(String name, byte[] bytes) throws Exception {
        // Files go in the app's cache dir, which Robolectric gives each test fresh.
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void hyGetInfo_answersPlatformVersionAndEnv() {
        JSONObject info = data(call("hy.getInfo", "{}"));
        assertEquals("3.15.0", info.getString("hyVersionName"));
        // Both expected values are fixed in the test, so a version bump in the framework must
        // update them here too.
        assertEquals(324, info.getIntValue("hyVersionCode"));
        IHyEnv env = HyEnvManager.getInstance().getHyEnv();
        assertEquals(env.getScheme(), info.getString("scheme"));
        assertEquals(env.getVersionName(), info.getString("versionName"));
        assertEquals(env.getVersionCode(), info.getString("versionCode"));
    }

    @Test
    public void uploadImage_postsTheLocalImageLikeV1() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"url\":\"u1\"}"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        try {
            File img = tempFile("up.jpg", new byte[]{1, 2, 3});
            // The localId is the file path behind the hylocalresource: prefix; fileKey becomes the
            // multipart form field name.
            send(hyWebView, "uploadImage", "{\"localId\":\"hylocalresource:" + img.getPath() + "\",\"serverAddress\":\""
                    + server.url("/upload") + "\",\"fileKey\":\"pic\"}");
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // Waits at most 5 seconds for the upload; a null request here means the plugin never
            // posted.
            assertTrue(request.getBody().readUtf8().contains("name=\"pic\"; filename=\"up.jpg\""));
            // the reply comes from OkHttp's thread through the bridge's main-thread handler
            for (int i = 0; i < 100 && !shadowOf(webView).getLastLoadedUrl().contains("\"responseId\":\"c1\""); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The server body is passed back untouched as a string under data.responseData, one
            // level deeper than other replies.
            assertEquals("{\"url\":\"u1\"}", data(lastMessage().getJSONObject("responseData")).getString("responseData"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void networkGetType_answersTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported as "wifi"; with no active network (null) the
        // plugin answers "none".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", data(call("network.getType", "{}")).getString("networkType"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", data(call("network.getType", "{}")).getString("networkType"));
    }

    @Test
    public void eventListener_networkChangeReachesOnlyPagesThatAsked() {
        // The listener has to be registered on the app before the broadcast so the connectivity
        // change reaches the plugin.
        new NetworkListener().register(app);
        data(call("event.addEventListener", "{\"name\":\"network.onChange\"}"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Events reuse the bridge message format, so lastMessage reads the event rather than a
        // reply.
        JSONObject event = lastMessage();
        assertEquals("network.onChange", event.getString("handlerName"));
        // This test sets no active network, so "mobile" is expected from the default state of
        // Robolectric's connectivity shadow.
        assertEquals("mobile", event.getJSONObject("data").getString("networkType"));

        data(call("event.removeEventListener", "{\"name\":\"network.onChange\"}"));
        // With the listener removed, an unchanged last URL shows that no event was pushed to the
        // page.
        String before = shadowOf(webView).getLastLoadedUrl();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());

        // Without a name the call fails with errcode 10004, the missing-parameter case that
        // several plugins below share.
        assertError(10004, call("event.addEventListener", "{}"));
    }

    @Test
    public void appInfo_answersPackageAndVersion() {
        JSONObject info = data(call("native.getAppInfo", "{}"));
        // The answer is the test application's package, fixed by the build rather than by this
        // test.
        assertEquals("com.vallalia.dragonfly", info.getString("packageName"));
        assertTrue(info.containsKey("versionCode"));
    }

    @Test
    public void checkInstalledApp_answersWhetherThePackageIsInstalled() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.other";
        // Only the shadow package manager knows this package, so the two lookups cover installed
        // and absent.
        shadowOf(app.getPackageManager()).installPackage(pi);
        assertTrue(data(call("native.checkInstalledApp", "{\"packageName\":\"com.example.other\"}")).getBooleanValue("installed"));
        assertFalse(data(call("native.checkInstalledApp", "{\"packageName\":\"com.example.none\"}")).getBooleanValue("installed"));
        assertError(10004, call("native.checkInstalledApp", "{}"));
    }

    @Test
    public void statusBar_setsTheWindowColour() {
        data(call("statusbar.setColor", "{\"color\":\"#ff0000\"}"));
        // "#ff0000" parses to the same value as Color.RED, so the plugin must apply the colour to
        // the host activity's window.
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertError(10004, call("statusbar.setColor", "{}"));
    }

    @Test
    public void webViewAttribute_answersThePagesInfo() {
        HyWebViewInfo info = hyWebView.getHyWebViewInfo();
        // Each value set here must come back unchanged under the matching key of the reply.
        info.setUrl(PAGE);
        info.setName("home");
        info.setNavibarType("navibar-none");
        info.setHybridId("f_sprrow_hy");
        info.setAnimate("moveFromBottom");
        info.setOrientation("landscape");
        JSONObject attrs = data(call("webview.getAttribute", "{}"));
        assertEquals(PAGE, attrs.getString("url"));
        assertEquals("home", attrs.getString("name"));
        assertEquals("navibar-none", attrs.getString("navibarType"));
        assertEquals("f_sprrow_hy", attrs.getString("hybridId"));
        assertEquals("moveFromBottom", attrs.getString("animate"));
        assertEquals("landscape", attrs.getString("orientation"));
    }

    @Test
    public void standardShare_sharesThePageLink() {
        data(call("share.standardShare", "{}"));
        // The plugin starts a chooser, and the real send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE));
    }

    @Test
    public void imageConvert_answersTheLocalImageAsBase64() throws Exception {
        File img = tempFile("a.png", new byte[]{1, 2, 3});
        // The three bytes 1, 2, 3 encode to "AQID"; the localId here uses the //imghy prefix
        // before the file path.
        assertEquals("AQID", data(call("image.getBase64", "{\"localId\":\"//imghy" + img.getPath() + "\"}")).getString("base64DataString"));
        // A missing file gives errcode 20506, distinct from the 10004 for no localId.
        assertError(20506, call("image.getBase64", "{\"localId\":\"hylocalresource:/no/such.png\"}"));
        assertError(10004, call("image.getBase64", "{}"));
    }

    @Test
    public void qpGetInfo_answersTheOfflinePackage() {
        JSONObject qp = data(call("qp.getInfo", "{\"hybridId\":\"f_sprrow_hy\"}"));
        // The expected version 28 is that of the offline package bundled with the test project.
        assertEquals(28, qp.getJSONObject("qpInfo").getIntValue("version"));
        assertFalse(qp.containsKey("cacheQpInfo"));
        assertError(10004, call("qp.getInfo", "{}"));
    }

    @Test
    public void chooseContact_answersThePickedNameAndNumber() {
        // Picking adds a page-status listener to wait for the result; this count checks at the end
        // that each pick removes it again.
        int statuses = hyWebView.getHyPageStatusSet().size();
        send(hyWebView, "contact.chooseContact", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, started.intent.getData());
        // Registering the provider only after the pick has started is fine, because the plugin
        // queries the picked URI only when the result arrives.
        Robolectric.setupContentProvider(PickedContact.class, "plugins8.contacts");
        Uri picked = Uri.parse("content://plugins8.contacts/data/7");
        // Robolectric never delivers the result itself, so it is handed straight to the page's
        // status listeners.
        deliverResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject contact = data(lastMessage().getJSONObject("responseData"));
        assertEquals("Li Lei", contact.getString("name"));
        assertEquals("13800000000", contact.getString("phoneNumber"));

        send(hyWebView, "contact.chooseContact", "{}");
        deliverResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with errcode 20501 instead of contact data.
        assertError(20501, lastMessage().getJSONObject("responseData"));
        assertEquals(statuses, hyWebView.getHyPageStatusSet().size());
    }

    /** The contacts app's answer to the pick: one phone row. */
    public static class PickedContact extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Li Lei", "13800000000"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void deliverResult(int requestCode, int resultCode, Intent data) {
        // Iterates over a copy because a listener may remove itself from the set inside
        // onActivityResult.
        for (IHyPageStatus status : new ArrayList<IHyPageStatus>(hyWebView.getHyPageStatusSet())) {
            status.onActivityResult(requestCode, resultCode, data);
        }
        // The reply to the pick is posted to the main looper, so it is idled before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideSoftInput_closesTheKeyboardOfAFrameworkPage() {
        // The bare Activity from setUp is not a framework page, and the plugin refuses with 10011.
        assertError(10011, call("common.hideSoftInput", "{}"));

        Activity page = Robolectric.buildActivity(HyWebActivity01.class,
                new Intent().putExtra("params", "qunardragonfly://hy?url=" + Uri.encode(PAGE))).setup().get();
        EditText input = new EditText(page);
        shadowOf(page).setCurrentFocus(input);
        InputMethodManager imm = (InputMethodManager) page.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, 0);
        // Rebinds the fields to a new HyWebView on the framework activity, so the next call goes
        // through it.
        open(page);
        data(call("common.hideSoftInput", "{}"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void bridgeReinject_loadsTheBridgeScriptBeforeReplying() {
        final List<String> loaded = new ArrayList<String>();
        // The proxy implements IHyWebViewV1, records every loadUrl argument, and forwards each
        // call to the real hyWebView.
        IHyWebView recording = (IHyWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IHyWebViewV1.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("loadUrl".equals(method.getName())) {
                            loaded.add((String) args[0]);
                        }
                        return method.invoke(hyWebView, args);
                    }
                });
        data(call(recording, "bridge.reinject", "{}"));
        String script = "javascript:" + new JsBridgeUtil().getString();
        // send's own loadUrl(PAGE) comes first and the reply is loaded last, so the list is PAGE,
        // script, reply; second from the end must be the bridge script.
        assertEquals(script, loaded.get(loaded.size() - 2));
    }
}
