/*
 * Robolectric tests of the app as the system starts it, with HostApplication created from the
 * manifest before each test. They cover the hybrid framework setup done by the application, its
 * local broadcast receiver, SplashActivity's delayed start of either the welcome guide or the
 * start page, the push-opening TestActivity, and the f_sprrow_hy project's sparrow plugins called
 * through the bridge. Started activities are read one at a time from the application's queue with
 * getNextStartedActivity, so each read consumes one intent, and resolve maps it to a class through
 * the manifest. The stored "first_open" flag decides which path the splash takes, so tests that
 * depend on it set it first.
 */
package com.vallalia.dragonfly;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.activity.HySchemeRouterActivity;
import com.lantalio.hy.controller.LoadingViewManager;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.res.HybridManager;
import com.vallalia.dragonfly.base.QEnvironment;
import com.vallalia.dragonfly.plugin.OpenNativeBrowserPlugin;
import com.vallalia.dragonfly.plugin.PushEventPlugin;
import com.vallalia.dragonfly.plugin.SystemInfoPlugin;
import com.vallalia.dragonfly.utils.SpUtils;
import com.vallalia.dragonfly.view.QLoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it. No @Config(application=...): Robolectric creates
 * HostApplication from the manifest before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The scheme URL's url parameter is the percent-encoded page address, while its "?hybridid"
     * stays literal; a Uri therefore reads url as the page address including
     * ?hybridid=f_sprrow_hy, and type as navibar-none.
     */
    private static final String START_URL = "qunardragonfly://hy?url=https%3A%2F%2Fsparrow-host.example%2Fsparrow%2Findex"
            + "?hybridid=f_sprrow_hy&type=navibar-none";
    /**
     * The page address the start-page WebView loads, which is the decoded url parameter of
     * START_URL.
     */
    private static final String PAGE_URL = "https://sparrow-host.example/sparrow/index?hybridid=f_sprrow_hy";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper's clock by ms and runs every delayed message that falls due in that
     * span; 0 runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity class the manifest resolves an intent to, as the system would. */
    private Class<?> resolve(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity for " + intent, info);
        return Class.forName(info.activityInfo.name);
    }

    @Test
    public void appStartFromManifestSetsUpTheHybridFramework() {
        assertTrue(app instanceof HostApplication);
        assertEquals("qunardragonfly", HyEnvManager.getInstance().getHyEnv().getScheme());
        assertTrue(LoadingViewManager.getInstance().getLoadingView() instanceof QLoadingView);
        assertEquals(28, HybridManager.getInstance().getHybridInfoById("f_sprrow_hy").version);
        List<String> plugins = ProjectManager.getInstance().getProject("f_sprrow_hy").getPluginManager().getHanderNameInfo();
        assertTrue(plugins.contains(PushEventPlugin.class.getName()));
        assertTrue(plugins.contains(OpenNativeBrowserPlugin.class.getName()));
        assertTrue(plugins.contains(SystemInfoPlugin.class.getName()));
    }

    @Test
    public void messageReceiverLogsALocalBroadcast() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.vallalia.dragonfly.MESSAGE_RECEIVED_ACTION").putExtra("message", "hi"));
        idle(0);
        // LocalBroadcastManager is a process singleton: earlier tests' applications left receivers too.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HostApplication");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.INFO, last.type);
        assertEquals("onReceive:接收到的数据:message : hi\n", last.msg);
    }

    @Test
    public void splashFirstRunShowsTheGuideWhichRecordsFirstOpenAndGoesBackToSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing at 1800 ms and an intent by 2000 ms brackets the splash delay between those two
        // times.
        idle(1800);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        Intent toGuide = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeGuideActivity.class, resolve(toGuide));
        // The splash finishes itself once it has started the guide.
        assertTrue(splash.isFinishing());

        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class, toGuide).setup().get();
        // The flag is already set once the guide has been created, before its own delay has
        // passed.
        assertTrue(SpUtils.getBoolean(app, "first_open"));
        idle(2000);
        // After its 2000 ms the guide sends the user back to the splash and finishes.
        assertEquals(SplashActivity.class, resolve(shadowOf(app).getNextStartedActivity()));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void splashLeftByBackBeforeTheDelayOpensNothing() {
        // Both flag values are tried so the guide path and the later-run path are each checked:
        // back is pressed and the activity destroyed, then 2000 ms pass, longer than the splash
        // delay, and nothing may start.
        for (boolean firstOpen : new boolean[]{false, true}) {
            SpUtils.putBoolean(app, "first_open", firstOpen);
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            idle(2000);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /** Splash on a later run, up to the intent it starts for the start page. */
    private Intent laterRunSplashIntent(boolean answerDenied) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Creating the splash has already registered the device's unique id as a push tag.
        assertTrue(JPushInterface.getTags().contains(QEnvironment.getUniqueId(app)));
        idle(1800);
        // In the denied case the splash has asked for WRITE_EXTERNAL_STORAGE with request code 0;
        // Robolectric records that request as a started ACTION_REQUEST_PERMISSIONS intent, which
        // is consumed here so the next read returns the start-page intent. The answer is a denial.
        if (answerDenied) {
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertEquals(0, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
            assertNull(shadowOf(app).getNextStartedActivity());
            splash.onRequestPermissionsResult(0, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        } else {
            // With the permission already granted the splash asks for nothing.
            assertNull(shadowOf(splash).getLastRequestedPermission());
        }
        assertTrue(splash.isFinishing());
        // The intent the splash started just before finishing, which is the start-page intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void splashLaterRunOpensTheStartPageWhetherStorageIsGrantedOrDenied() throws Exception {
        SpUtils.putBoolean(app, "first_open", true);
        Intent denied = laterRunSplashIntent(true);
        // Granted between the two runs, so the first run takes the denied path and the second the
        // granted one.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent granted = laterRunSplashIntent(false);
        for (Intent toPage : new Intent[]{denied, granted}) {
            // Either answer leads to the same start URL, routed to HySchemeRouterActivity.
            assertEquals(START_URL, toPage.getDataString());
            assertEquals(HySchemeRouterActivity.class, resolve(toPage));
        }
    }

    @Test
    public void pushOpenSendsTheDetailOrInitialStatePageAndFinishes() throws Exception {
        // A type 2 push with departure, arrival and date fields, which selects the detail page.
        Intent push = new Intent(app, TestActivity.class).putExtra("cn.jpush.android.EXTRA",
                "{\"type\":\"2\",\"dpt\":\"BJS\",\"arr\":\"SHA\",\"dptDate\":\"2018-10-01\"}");
        TestActivity detail = Robolectric.buildActivity(TestActivity.class, push).create().get();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The detail route maps arr to arriveCity, dptDate to date and dpt to departCity, and adds
        // gid as the device's unique id; the whole fragment is percent-encoded inside the url
        // parameter.
        assertEquals("qunardragonfly://hy?url=https%3A%2F%2Fsparrow-host.example%2Fsparrow%2Findex?hybridid=f_sprrow_hy"
                + "%23%2Fdetail%3FarriveCity%3DSHA%26date%3D2018-10-01%26departCity%3DBJS%26gid%3D"
                + QEnvironment.getUniqueId(app) + "&type=navibar-none", sent.getDataString());
        assertEquals(HySchemeRouterActivity.class, resolve(sent));
        assertTrue(detail.isFinishing());

        // putExtra replaces the earlier value; type 1, given as a number, selects the initialState
        // page, and getQueryParameter returns the decoded url.
        push.putExtra("cn.jpush.android.EXTRA", "{\"type\":1}");
        TestActivity initial = Robolectric.buildActivity(TestActivity.class, push).create().get();
        Uri uri = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("https://sparrow-host.example/sparrow/index#/?initialState=1", uri.getQueryParameter("url"));
        assertEquals("navibar-none", uri.getQueryParameter("type"));
        assertTrue(initial.isFinishing());
    }

    @Test
    public void pushOpenWithBadJsonLogsAndWithoutExtrasJustCloses() {
        // "{type" is not valid JSON: the activity logs the error under its tag, starts nothing and
        // finishes.
        Intent push = new Intent(app, TestActivity.class).putExtra("cn.jpush.android.EXTRA", "{type");
        TestActivity bad = Robolectric.buildActivity(TestActivity.class, push).create().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("jpush_TestActivity");
        assertEquals("Get message extra JSON error!", logs.get(logs.size() - 1).msg);
        assertTrue(bad.isFinishing());

        // An empty extra and a missing extra also start nothing, and the activity still finishes.
        push.putExtra("cn.jpush.android.EXTRA", "");
        TestActivity empty = Robolectric.buildActivity(TestActivity.class, push).create().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(empty.isFinishing());

        TestActivity plain = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).create().get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(plain.isFinishing());
    }

    /** A start-page WebView of project f_sprrow_hy in an activity, as HyView sets it up. */
    private HyLoadingWebView startPage(Activity activity) {
        HyLoadingWebView view = new HyLoadingWebView(activity);
        view.setProject(ProjectManager.getInstance().getProject("f_sprrow_hy"));
        view.loadUrl(PAGE_URL);
        return view;
    }

    /**
     * Builds the message the bridge receives from a page, with callbackId c1 and data inserted as
     * raw JSON.
     */
    private static String call(String handler, String data) {
        return "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"c1\",\"data\":" + data + "}";
    }

    @Test
    public void sparrowPluginsAnswerTheStartPage() {
        // Runs the granted later-run splash first, as the app does before the start page is shown.
        SpUtils.putBoolean(app, "first_open", true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        laterRunSplashIntent(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HyLoadingWebView view = startPage(activity);
        Project project = ProjectManager.getInstance().getProject("f_sprrow_hy");
        // The platform WebView inside the hy view, whose last loaded URL shows what the bridge
        // sent back to the page.
        WebView webView = (WebView) ((android.view.ViewGroup) view.getHyIWebView()).getChildAt(0);

        // safariOpen with an https address starts an ACTION_VIEW intent in the BROWSABLE category
        // from the activity; with tel:123 it starts nothing.
        project.getBridge().receive(view.getHyIWebView(), call("sparrow.safariOpen", "{\"openUrl\":\"https://a.example/x\"}"));
        idle(0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://a.example/x", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        project.getBridge().receive(view.getHyIWebView(), call("sparrow.safariOpen", "{\"openUrl\":\"tel:123\"}"));
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // attentionAction starts nothing while notifications are enabled; once they are disabled
        // it opens the app-details settings for this package.
        project.getBridge().receive(view.getHyIWebView(), call("sparrow.attentionAction", "{}"));
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(nm).setNotificationsEnabled(false);
        project.getBridge().receive(view.getHyIWebView(), call("sparrow.attentionAction", "{}"));
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.vallalia.dragonfly", settings.getDataString());
        // The page URL is still the last one loaded, so neither safariOpen nor attentionAction
        // loaded a reply into the WebView.
        assertEquals(PAGE_URL, shadowOf(webView).getLastLoadedUrl());

        // A known ANDROID_ID lets the reply's androidId field be checked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        project.getBridge().receive(view.getHyIWebView(), call("sparrow.systemID", "{}"));
        idle(0);
        String js = shadowOf(webView).getLastLoadedUrl();
        // The reply arrives as a javascript: URL calling _android2js('...'); 13 is the length of
        // "_android2js('", so the substring runs from just after it to the last "')", and undoing
        // the \' and \\ escapes gives the JSON.
        String reply = js.substring(js.indexOf("_android2js('") + 13, js.lastIndexOf("')"))
                .replace("\\'", "'").replace("\\\\", "\\");
        JSONObject response = JSON.parseObject(reply);
        // responseId echoes the callbackId c1 from call.
        assertEquals("c1", response.getString("responseId"));
        JSONObject data = response.getJSONObject("responseData").getJSONObject("data");
        assertEquals(QEnvironment.getUniqueId(app), data.getString("gid"));
        // uid is empty here, vid is the app version 1.0.0 and pid is the package name.
        assertEquals("", data.getString("uid"));
        assertEquals("1.0.0", data.getString("vid"));
        assertEquals("com.vallalia.dragonfly", data.getString("pid"));
        assertEquals("a1", data.getString("androidId"));
    }
}
