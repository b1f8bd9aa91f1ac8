/*
 * Robolectric tests of the hybrid browser. They cover the page stacks in HyWebActivity01 and
 * HyWebActivity02, routing from the app's hy URL through HySchemeRouterActivity, and the bridge
 * handlers that open, close and go back between pages, set the title bar and follow the activity
 * lifecycle. Each activity gets its URL as the params extra, and its pages are HyView children of
 * atom_browser_layout, with the top page last. A page call is simulated by handing its project's
 * bridge a JSON message and draining the main looper, and native's answer is read from the last
 * javascript: URL of that page's shadow WebView. Before each test the page host joins the Hosts
 * whitelist. After each test every item is removed from the HyActivityManager singleton, so the
 * next test starts with a free activity pool.
 */
package com.lantalio.hy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.browser.activity.HyAdActivity;
import com.lantalio.hy.browser.activity.HySchemeRouterActivity;
import com.lantalio.hy.browser.activity.HyWebActivity01;
import com.lantalio.hy.browser.activity.HyWebActivity02;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.view.HyView;
import com.lantalio.hy.constants.Hosts;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.vallalia.dragonfly.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The start page; HY wraps it, percent-encoded, as the url parameter of the app's hy scheme.
     */
    private static final String PAGE = "https://sparrow-host.example/sparrow/index?hybridid=f_sprrow_hy";
    private static final String HY = "qunardragonfly://hy?url=" + Uri.encode(PAGE);

    @Before
    @SuppressWarnings("unchecked")
    public void allowHost() throws Exception {
        // What SplashActivity does before opening its first page.
        Field field = Hosts.class.getDeclaredField("HOSTS");
        // HOSTS is private and static, so it is read by reflection with a null instance.
        field.setAccessible(true);
        ((Set<String>) field.get(null)).add("sparrow-host.example");
    }

    @After
    public void freePool() {
        HyActivityManager manager = HyActivityManager.getInstance();
        // The loop runs over a copy, because each removal changes the manager's own list.
        for (HyActivityManager.ActivityItem item : new ArrayList<>(manager.getActivityItems())) {
            manager.removeActivityItemNoCheck(item);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends HyWebBaseActivity> ActivityController<T> open(Class<T> cls, String params) {
        // setup() runs create, start and resume, and the idle then runs the work the page posted
        // while opening.
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent().putExtra("params", params)).setup();
        idle();
        return controller;
    }

    private static String nav(String json) {
        // The navigation JSON is percent-encoded so that its braces and quotes stay inside one
        // query value.
        return "&navigation=" + Uri.encode(json);
    }

    private static List<HyView> pages(HyWebBaseActivity act) {
        // Pages are added as they open, so the last child is the top page.
        FrameLayout layout = (FrameLayout) act.findViewById(R.id.atom_browser_layout);
        List<HyView> list = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            list.add((HyView) layout.getChildAt(i));
        }
        return list;
    }

    private static HyView top(HyWebBaseActivity act) {
        List<HyView> list = pages(act);
        return list.get(list.size() - 1);
    }

    private static WebView web(HyLoadingWebView view) {
        // A HyLoadingWebView holds a container whose first child is the platform WebView.
        return (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
    }

    /** A page calls a handler through the bridge, as WebViewJavascriptBridge does. */
    private static void js(IHyWebView view, String handler, String data) {
        // The message has the same shape as one from the page bridge: callback id c1, with data
        // spliced in as raw JSON.
        view.getProject().getBridge().receive(view,
                "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"c1\",\"data\":" + data + "}");
        idle();
    }

    private static void js(HyView page, String handler, String data) {
        // The page URL is restored first, so any check on the page's current host sees the page
        // and not the last javascript: message.
        loaded(web(page.getHyLoadingView()), page.getUrl());
        js(page.getHyIWebView(), handler, data);
    }

    /** Robolectric's WebView reports the last javascript: URL as its page; put the page back. */
    private static void loaded(WebView webView, String url) {
        shadowOf(webView).pushEntryToHistory(url);
    }

    /** The last message the page got through _android2js. */
    private static JSONObject msg(HyView page) {
        String url = shadowOf(web(page.getHyLoadingView())).getLastLoadedUrl();
        // No percent-decoding is done here; only the escaped quote and the escaped backslash are
        // undone, and the message runs up to the last "');".
        int begin = url.indexOf("_android2js('") + "_android2js('".length();
        return JSON.parseObject(url.substring(begin, url.lastIndexOf("');")).replace("\\'", "'").replace("\\\\", "\\"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String push(String name) {
        // Each pushed page gets a name, and animate none asks for the push without animation.
        return "{\"url\":\"" + PAGE + "#/" + name + "\",\"name\":\"" + name + "\",\"animate\":\"none\"}";
    }

    // the start page opens from the app's hy URL in HyWebActivity01; a second one gets HyWebActivity02.
    @Test
    public void hyUrlOpensPageInFreeActivity() {
        // Even with the permission denied, the start intent for the app's hy scheme is still sent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent scheme = shadowOf(splash).getNextStartedActivity();
        // Resolving the intent through the manifest shows that the router handles the scheme.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(scheme, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(HySchemeRouterActivity.class.getName(), info.activityInfo.name);

        HySchemeRouterActivity router = Robolectric.buildActivity(HySchemeRouterActivity.class, scheme).setup().get();
        // When not started for a result, the router only forwards: it starts the page activity and
        // finishes at once.
        assertTrue(router.isFinishing());
        Intent start = shadowOf(router).getNextStartedActivity();
        assertEquals(HyWebActivity01.class.getName(), start.getComponent().getClassName());
        // The whole scheme URL travels on as the params extra.
        assertEquals(scheme.getDataString(), start.getStringExtra("params"));

        // create() alone builds the page, and the idle runs the work it posted.
        ActivityController<HyWebActivity01> controller = Robolectric.buildActivity(HyWebActivity01.class, start).create();
        idle();
        HyWebActivity01 act = controller.get();
        assertEquals(1, pages(act).size());
        HyView page = top(act);
        assertEquals(PAGE, shadowOf(web(page.getHyLoadingView())).getLastLoadedUrl());
        // navibar-none: no title bar
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.pub_hy_view_title)).getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        // The opened activity has taken one slot in the manager's pool.
        assertEquals(1, HyActivityManager.getInstance().getActivitySize());

        // With HyWebActivity01 in use, the router picks the next free activity.
        HySchemeRouterActivity router2 = Robolectric.buildActivity(HySchemeRouterActivity.class, scheme).setup().get();
        assertEquals(HyWebActivity02.class.getName(),
                shadowOf(router2).getNextStartedActivity().getComponent().getClassName());
    }

    // Opening a page leaves resource interception as the app configured it.
    @Test
    public void openingPageKeepsResourceInterceptSetting() {
        // The setting is turned off before opening and restored in finally, so the test checks
        // that opening does not switch it back on.
        ProjectManager.getInstance().isNeedResourceIntercept(false);
        try {
            open(HyWebActivity01.class, HY);
            assertFalse(ProjectManager.getInstance().isResourceIntercept());
        } finally {
            ProjectManager.getInstance().isNeedResourceIntercept(true);
        }
    }

    // webview.open pushes a page with its title; webview.back pops it and hands the data down.
    @Test
    public void openPushesPageAndBackReturnsData() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY + "&name=home").get();
        HyView home = top(act);
        // type and navigation give the new page a normal title bar that shows List.
        js(home, "webview.open", "{\"url\":\"" + PAGE + "#/list\",\"name\":\"list\",\"animate\":\"none\","
                + "\"type\":\"navibar-normal\",\"navigation\":{\"title\":{\"style\":\"text\",\"text\":\"List\"}}}");
        assertEquals(2, act.getActivityItem().getHyWebViews().size());
        HyView list = top(act);
        assertEquals(PAGE + "#/list", shadowOf(web(list.getHyLoadingView())).getLastLoadedUrl());
        assertEquals("List", text(list, R.id.browser_title_text));

        // Back with data pops the top page and hands the data to the page below as
        // webview.onReceiveData.
        js(list, "webview.back", "{\"data\":{\"orderId\":\"123\"}}");
        assertEquals(1, pages(act).size());
        assertEquals(1, act.getActivityItem().getHyWebViews().size());
        JSONObject received = msg(home);
        assertEquals("webview.onReceiveData", received.getString("handlerName"));
        assertEquals("123", received.getJSONObject("data").getString("orderId"));
        // Popping back to a page that remains keeps the activity open.
        assertFalse(act.isFinishing());

        // a page-relative url opens on the server of the current page, port included
        HyWebActivity02 other = open(HyWebActivity02.class, "qunardragonfly://hy?url="
                + Uri.encode("https://sparrow-host.example:8443/sparrow/index?hybridid=f_sprrow_hy")).get();
        // A path without a host is resolved against the current page's scheme, host and port 8443.
        js(top(other), "webview.open", "{\"url\":\"/sparrow/list\",\"animate\":\"none\"}");
        assertEquals("https://sparrow-host.example:8443/sparrow/list", top(other).getUrl());
    }

    // back on the last page finishes with RESULT_OK and the data as extras, CANCELED without data.
    @Test
    public void backOnLastPageFinishesWithResult() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY).get();
        // The data holds a string, a boolean, an integer, a decimal and a null, and each is
        // checked as a typed extra.
        js(top(act), "webview.back", "{\"data\":{\"orderId\":\"123\",\"paid\":true,\"n\":7,\"amount\":1.50,\"note\":null}}");
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals("123", result.getStringExtra("orderId"));
        assertTrue(result.getBooleanExtra("paid", false));
        assertEquals(7, result.getIntExtra("n", 0));
        // 1.50 arrives as the double 1.5.
        assertEquals(1.5, result.getDoubleExtra("amount", 0), 0.0001);
        // A null value is still present as an extra and reads back as null.
        assertTrue(result.hasExtra("note"));
        assertNull(result.getStringExtra("note"));
        // hydata carries the whole data object as JSON text, next to the separate extras.
        assertEquals("123", JSON.parseObject(result.getStringExtra("hydata")).getString("orderId"));

        HyWebActivity02 other = open(HyWebActivity02.class, HY).get();
        // A system back on the only page finishes the activity with RESULT_CANCELED.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    // a page opened with schemeForResult answers through the router to the page that opened it.
    @Test
    public void schemeForResultGetsTheOpenedPageResult() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY).get();
        HyView home = top(act);
        String picker = "qunardragonfly://hy?url=" + Uri.encode("https://sparrow-host.example/sparrow/index#/picker") + "&type=navibar-normal";
        // schemeForResult starts the router for a result, with the scheme to open.
        js(home, "schemeForResult", "{\"scheme\":\"" + picker + "\"}");
        ShadowActivity.IntentForResult toRouter = shadowOf(act).getNextStartedActivityForResult();
        ActivityController<HySchemeRouterActivity> controller = Robolectric.buildActivity(HySchemeRouterActivity.class, toRouter.intent);
        // The calling activity is set before setup, so the router sees that it was started for a
        // result.
        shadowOf(controller.get()).setCallingActivity(act.getComponentName());
        HySchemeRouterActivity router = controller.setup().get();
        // Started for a result, the router stays open so it can pass the answer back.
        assertFalse(router.isFinishing());

        Intent toPicker = shadowOf(router).getNextStartedActivityForResult().intent;
        HyWebActivity02 pickerAct = Robolectric.buildActivity(HyWebActivity02.class, toPicker).setup().get();
        idle();
        js(top(pickerAct), "webview.back", "{\"data\":{\"city\":\"SHA\",\"code\":100}}");
        // The picker's result is handed to the router by hand, and the router then finishes with
        // it.
        shadowOf(router).receiveResult(toPicker, shadowOf(pickerAct).getResultCode(), shadowOf(pickerAct).getResultIntent());
        assertTrue(router.isFinishing());
        // The router's result goes back to the opening activity, which answers the page's pending
        // schemeForResult call.
        act.onActivityResult(toRouter.requestCode, shadowOf(router).getResultCode(), shadowOf(router).getResultIntent());
        idle();
        // The answer is the reply to the original call, so the data sits under responseData.
        JSONObject data = msg(home).getJSONObject("responseData").getJSONObject("data");
        assertEquals("SHA", data.getString("city"));
        assertEquals(100, data.getIntValue("code"));
    }

    // back to a named page inside one activity (pages without names in between) and across two.
    @Test
    public void backToNamedPage() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY).get();
        js(top(act), "webview.open", push("b"));
        HyView b = top(act);
        // Page c has no name, so going back by the name b passes over it.
        js(b, "webview.open", "{\"url\":\"" + PAGE + "#/c\",\"animate\":\"none\"}");
        js(top(act), "webview.back", "{\"name\":\"b\",\"data\":{\"k\":\"v\"}}");
        // Only c was removed: b is now the top page and two pages remain.
        assertEquals(b, top(act));
        assertEquals(2, act.getActivityItem().getHyWebViews().size());
        assertEquals("v", msg(b).getJSONObject("data").getString("k"));

        ActivityController<HyWebActivity02> second = open(HyWebActivity02.class, HY);
        // The name differs in case from page b's, yet the back still reaches b in the other
        // activity.
        js(top(second.get()), "webview.back", "{\"name\":\"B\",\"data\":{\"k\":\"w\"}}");
        Intent back = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(HyWebActivity01.class.getName(), back.getComponent().getClassName());
        // Going back to an earlier activity brings the existing one forward through CLEAR_TOP and
        // SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals(HyWebBaseActivity.OPEN_TYPE_BACK, back.getIntExtra(HyWebBaseActivity.OPEN_TYPE, -1));
        // Robolectric does not deliver the intent, so it is passed to onNewIntent directly.
        act.onNewIntent(back);
        idle();
        assertEquals("w", msg(b).getJSONObject("data").getString("k"));
    }

    // close a named page below the top in one activity; across activities the named top page closes its activity.
    @Test
    public void closeNamedPage() {
        ActivityController<HyWebActivity01> first = open(HyWebActivity01.class, HY + "&name=home");
        HyWebActivity01 act = first.get();
        js(top(act), "webview.open", push("list"));
        js(top(act), "webview.open", push("detail"));
        // Closing list, which sits below the top page, leaves home and detail.
        js(top(act), "webview.close", "{\"name\":\"list\"}");
        assertEquals(2, act.getActivityItem().getHyWebViews().size());
        assertNull(act.getActivityItem().getHyWebView("list"));
        assertNotNull(act.getActivityItem().getHyWebView("detail"));

        HyWebActivity02 other = open(HyWebActivity02.class, HY).get();
        // Closing by name from another activity removes detail from the first activity's stack.
        js(top(other), "webview.close", "{\"name\":\"detail\",\"data\":{\"x\":1}}");
        assertEquals(1, act.getActivityItem().getHyWebViews().size());
        // An unknown name changes nothing and does not finish the calling activity.
        js(top(other), "webview.close", "{\"name\":\"nobody\"}");
        assertFalse(other.isFinishing());

        // the named page's activity was destroyed while paused: its entry waits for recreation
        first.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Even after home's activity was destroyed with saved state, closing home is answered with
        // ret true and this activity stays open.
        js(top(other), "webview.close", "{\"name\":\"home\"}");
        assertTrue(msg(top(other)).getJSONObject("responseData").getBooleanValue("ret"));
        assertFalse(other.isFinishing());
    }

    // navigation.refresh with normal, segment, rights and CQ payloads sets the bar.
    @Test
    public void refreshSetsTitleBar() {
        HyWebActivity01 act = open(HyWebActivity01.class,
                HY + "&type=navibar-normal" + nav("{\"title\":{\"style\":\"text\",\"text\":\"Hi\"}}")).get();
        HyView page = top(act);
        // The navigation parameter set the initial title.
        assertEquals("Hi", text(page, R.id.browser_title_text));
        js(page, "navigation.refresh", "{\"title\":{\"style\":\"text\",\"text\":\"New\"},"
                + "\"right\":{\"style\":\"text\",\"text\":\"Edit\",\"name\":\"edit\"}}");
        assertEquals("New", text(page, R.id.browser_title_text));
        assertEquals("Edit", text(page, R.id.browser_right_text));
        // A refresh that gives button names but no texts still answers ret true and keeps the
        // earlier right text.
        js(page, "navigation.refresh", "{\"title\":{\"style\":\"text\",\"text\":\"New\"},"
                + "\"left\":{\"name\":\"back\"},\"right\":{\"name\":\"save\"}}");
        assertTrue(msg(page).getJSONObject("responseData").getBooleanValue("ret"));
        assertEquals("Edit", text(page, R.id.browser_right_text));

        // A segment title with only one segment is rejected with errcode 10004, and the old title
        // stays.
        js(page, "navigation.refresh", "{\"title\":{\"style\":\"segment\",\"segments\":[{\"text\":\"A\",\"name\":\"a\"}]}}");
        assertEquals(10004, msg(page).getJSONObject("responseData").getIntValue("errcode"));
        assertEquals("New", text(page, R.id.browser_title_text));
        // Two segments build a radio group, and the segment flagged isChecked gets the checked id.
        js(page, "navigation.refresh", "{\"title\":{\"style\":\"segment\",\"segments\":[{\"text\":\"A\",\"name\":\"a\"},"
                + "{\"text\":\"B\",\"name\":\"b\",\"isChecked\":true}]},\"right\":{\"style\":\"icon\",\"icon\":\"x\"}}");
        RadioGroup group = (RadioGroup) page.findViewById(R.id.browser_rg);
        assertEquals(2, group.getChildCount());
        assertEquals(R.id.atom_browser_header_segment_checeked, group.getCheckedRadioButtonId());
        js(page, "navigation.refresh", "{\"title\":{\"style\":\"segment\",\"segments\":[{\"text\":\"A\",\"name\":\"a\"},"
                + "{\"text\":\"B\",\"name\":\"b\"}]},\"right\":{\"style\":\"text\",\"text\":\"Done\"}}");
        // After the icon right button, a text right button is drawn in Typeface.DEFAULT again.
        assertEquals(Typeface.DEFAULT, ((TextView) page.findViewById(R.id.browser_right_text)).getTypeface());

        // navigator.refresh takes a different payload shape, and its center replaces the segment
        // group.
        js(page, "navigator.refresh", "{\"center\":{\"type\":\"normal\",\"param\":{\"title\":\"CQ\"}}}");
        LinearLayout center = (LinearLayout) page.findViewById(R.id.atom_browser_center);
        assertEquals("CQ", ((TextView) center.getChildAt(0)).getText().toString());
        assertNull(page.findViewById(R.id.browser_rg));

        // transparent page: rights bar in an overlay; a swap to a normal title leaves no old bar behind
        HyWebActivity02 tran = open(HyWebActivity02.class, HY + "&type=navibar-transparent").get();
        HyView overlay = top(tran);
        // On a transparent page a list of right buttons is accepted and shown.
        js(overlay, "navigation.refresh", "{\"right\":[{\"style\":\"text\",\"text\":\"Share\",\"name\":\"share\"}]}");
        assertEquals("Share", text(overlay, R.id.browser_right_text));
        js(overlay, "navigation.refresh", "{\"title\":{\"style\":\"text\",\"text\":\"T\"}}");
        assertEquals("T", text(overlay, R.id.browser_title_text));
        // No second right text from the earlier bar remains after the swap.
        assertNull(overlay.findViewById(R.id.browser_right_text2));
    }

    // navigation.display hides/shows the bar (at once or animated) and displayStatus reports it.
    @Test
    public void displayTogglesBarAndStatusFollows() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY + "&type=navibar-normal").get();
        HyView page = top(act);
        // The bar is the title container's first child.
        View bar = ((ViewGroup) page.findViewById(R.id.pub_hy_view_title)).getChildAt(0);

        // animate none hides the bar at once, and the call is still answered under c1.
        js(page, "navigation.display", "{\"action\":\"hide\",\"animate\":\"none\"}");
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("c1", msg(page).getString("responseId"));
        assertTrue(msg(page).getJSONObject("responseData").getBooleanValue("ret"));
        js(page, "navigation.displayStatus", "{}");
        assertEquals("hidden", msg(page).getJSONObject("responseData").getJSONObject("data").getString("status"));

        // The animated show lasts 0.2 s, so advancing the clock by 500 ms lets it finish.
        js(page, "navigation.display", "{\"action\":\"show\",\"animate\":\"moveFromTop\",\"time\":0.2}");
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("c1", msg(page).getString("responseId"));
        js(page, "navigation.displayStatus", "{}");
        assertEquals("showed", msg(page).getJSONObject("responseData").getJSONObject("data").getString("status"));

        // after an animated toggle an instant one is still reported
        js(page, "navigation.display", "{\"action\":\"hide\",\"time\":0}");
        // The hide with time 0, sent right after an animated show, takes effect at once, as the
        // reported status shows.
        js(page, "navigation.displayStatus", "{}");
        assertEquals("hidden", msg(page).getJSONObject("responseData").getJSONObject("data").getString("status"));

        // Without an action the call fails with errcode 10004.
        js(page, "navigation.display", "{\"animate\":\"none\"}");
        assertEquals(10004, msg(page).getJSONObject("responseData").getIntValue("errcode"));
    }

    // title taps reach the page, share opens the share sheet, the option menu shows and hides.
    @Test
    public void titleTapsShareAndOptionMenu() {
        HyWebActivity01 act = open(HyWebActivity01.class, HY + "&type=navibar-normal"
                + nav("{\"title\":{\"style\":\"text\",\"text\":\"Hi\"},\"right\":{\"style\":\"text\",\"text\":\"S\",\"name\":\"share\"}}")).get();
        HyView page = top(act);
        // The page URL, replaced by the last javascript: message, is restored before the tap.
        loaded(web(page.getHyLoadingView()), PAGE);
        // A tap on the title reaches the page as navigator.onClick with button set to title.
        page.findViewById(R.id.browser_title).performClick();
        idle();
        assertEquals("navigator.onClick", msg(page).getString("handlerName"));
        assertEquals("title", msg(page).getJSONObject("data").getString("button"));

        loaded(web(page.getHyLoadingView()), PAGE);
        // A right button named share opens a chooser whose send intent text holds the page URL.
        page.findViewById(R.id.browser_right).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE));

        HyWebActivity02 browser = open(HyWebActivity02.class, HY + "&type=navibar-ad").get();
        HyView menuPage = top(browser);
        // the share menu stays off until the page has loaded
        menuPage.findViewById(R.id.browser_right).performClick();
        // No page has loaded yet, so the tap starts nothing.
        assertNull(shadowOf(browser).getNextStartedActivity());
        js(menuPage, "hideOptionMenu", "{}");
        // hideOptionMenu makes the button INVISIBLE, so it keeps its space in the bar.
        assertEquals(View.INVISIBLE, menuPage.findViewById(R.id.browser_right).getVisibility());
        js(menuPage, "showOptionMenu", "{}");
        assertEquals(View.VISIBLE, menuPage.findViewById(R.id.browser_right).getVisibility());
    }

    // show/hide events on start/stop and push; results reach the page; recreation restores the stack.
    @Test
    public void lifecycleReachesPage() {
        ActivityController<HyWebActivity01> controller = open(HyWebActivity01.class, HY);
        HyWebActivity01 act = controller.get();
        HyView page = top(act);
        // Resuming the activity sends the page webview.onShow.
        assertEquals("webview.onShow", msg(page).getString("handlerName"));
        controller.pause().stop();
        // Stopping the activity sends webview.onHide.
        assertEquals("webview.onHide", msg(page).getString("handlerName"));
        controller.start().resume();
        assertEquals("webview.onShow", msg(page).getString("handlerName"));

        final List<String> seen = new ArrayList<>();
        // A listener registered on the page receives activity results and permission results with
        // their request codes.
        page.getHyIWebView().addHyPageStatus(new AbstractHyPageStatus() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result" + requestCode);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                seen.add("permission" + requestCode);
            }
        });
        act.onActivityResult(3, Activity.RESULT_OK, null);
        act.onRequestPermissionsResult(4, new String[0], new int[0]);
        // The order and the request codes show that each callback reached the listener exactly
        // once.
        assertEquals("[result3, permission4]", seen.toString());

        js(page, "webview.open", push("list"));
        // recreate goes through save and restore, and the two-page stack comes back with the top
        // page's name and URL.
        controller.recreate();
        idle();
        HyWebActivity01 again = controller.get();
        assertEquals(2, pages(again).size());
        assertEquals("list", top(again).getName());
        assertEquals(PAGE + "#/list", top(again).getUrl());
    }

    // the loading view shows while the page loads, the failed view with retry on an error.
    @Test
    public void loadingAndFailedViews() {
        // a page the offline package does not serve (those skip the loading view)
        String other = "https://sparrow-host.example/other";
        // A URL outside the offline package gets the loading view.
        HyWebActivity01 act = open(HyWebActivity01.class, "qunardragonfly://hy?url=" + Uri.encode(other)).get();
        HyView page = top(act);
        WebView webView = web(page.getHyLoadingView());
        View loading = page.findViewById(com.vallalia.dragonfly.R.id.pub_hy_ll_Loading);
        View failed = page.findViewById(com.vallalia.dragonfly.R.id.pub_hy_ll_network_failed);
        // The WebViewClient callbacks are called by hand, because the shadow WebView loads
        // nothing.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, other, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", other);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, other);
        // Advancing 300 ms lets any delayed switch from the loading view to the failed view run.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    // HyAdActivity opens its params URL with a title bar, honours landscape, shows the menu after
    // a clean load, and webview.back finishes it.
    @Test
    public void adActivity() {
        Intent intent = new Intent().putExtra("params", HY + "&orientation=landscape" + nav("{\"title\":{\"text\":\"Ad\"}}"));
        HyAdActivity ad = Robolectric.buildActivity(HyAdActivity.class, intent).setup().get();
        // orientation=landscape in the params sets the requested orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ad.getRequestedOrientation());
        LinearLayout layout = (LinearLayout) ad.findViewById(R.id.atom_browser_layout);
        // The title bar is the layout's first child, and the HyLoadingWebView is its second.
        assertEquals("Ad", text(layout.getChildAt(0), R.id.browser_title_text));
        HyLoadingWebView adWebView = (HyLoadingWebView) layout.getChildAt(1);
        WebView webView = web(adWebView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        View menu = ad.findViewById(R.id.browser_right_text);
        // The menu stays hidden until a load finishes.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        idle();
        // After a page start and finish with no error between them, the menu shows.
        assertEquals(View.VISIBLE, menu.getVisibility());

        loaded(webView, PAGE);
        js(adWebView.getHyIWebView(), "webview.back", "{}");
        // webview.back on the ad page finishes the activity.
        assertTrue(ad.isFinishing());
    }
}
