package com.vallalia.dragonfly;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the Android host, doing only the host's part: the application
 * is created from the manifest, the launcher activity is started, time passes on the main looper,
 * a permission request is answered with what is granted (no user grants anything), and each intent
 * the app starts goes to the activity the manifest resolves it to. Prints each screen that comes up
 * and, for a hy page, the URL its WebView loads.
 *
 * Not a test (surefire's default includes skip the name). Run it with
 * mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.PageRecordingWebView.class)
public class AppLauncher {

    private static final Duration STEP = Duration.ofSeconds(5);
    private static final int MAX_SCREENS = 20;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        System.out.println("application: " + app.getClass().getName());

        Deque<Intent> intents = new ArrayDeque<Intent>();
        intents.add(pm.getLaunchIntentForPackage(app.getPackageName()));
        for (int screens = 0; !intents.isEmpty() && screens < MAX_SCREENS; ) {
            Intent intent = intents.poll();
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                System.out.println("no activity for: " + intent);
                continue;
            }
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            screens++;
            System.out.println("screen: " + cls.getName());
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    answerPermissions(activity);
                } else {
                    intents.add(started);
                }
            }
            printPages(activity.getWindow().getDecorView());
        }
    }

    /** The system's answer to the activity's permission request: what is granted now (nothing is asked of a user). */
    private static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
    }

    /** The page URLs each WebView under view loaded (bridge "javascript:" calls left out). */
    private static void printPages(View view) {
        if (view instanceof WebView) {
            for (String url : ((PageRecordingWebView) Shadow.extract(view)).pages) {
                System.out.println("  hy page loads: " + url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printPages(group.getChildAt(i));
            }
        }
    }

    /** Robolectric's WebView, also keeping the non-javascript URLs it is asked to load. */
    @Implements(WebView.class)
    public static class PageRecordingWebView extends ShadowWebView {
        final List<String> pages = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            if (url != null && !url.startsWith("javascript:")) {
                pages.add(url);
            }
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}
