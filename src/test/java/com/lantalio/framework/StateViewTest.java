/*
 * Robolectric tests of the framework's state containers and two views built on them. Each test
 * builds its own views on an activity created in setUp. The containers are checked for the texts
 * their layouts inflate, and the loading container for the timed change of its text.
 * HyLoadingWebView is checked for the loading background it derives from a page's alpha. The
 * GenericDraweeView tests call measure directly with hand-made MeasureSpecs, so no layout pass is
 * involved and each size comes straight from onMeasure.
 */
package com.lantalio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.GenericDraweeView;
import com.lantalio.framework.view.stateview.FilterContainer;
import com.lantalio.framework.view.stateview.LoadingContainer;
import com.lantalio.framework.view.stateview.LoadingNoDataContainer;
import com.lantalio.framework.view.stateview.NetworkFailedContainer;
import com.lantalio.framework.view.stateview.NoLoginContainer;
import com.lantalio.hy.hywebview.HyLoadingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The framework's state views, the loading text they cycle through, and the self-sizing
 * GenericDraweeView.
 */
@RunWith(RobolectricTestRunner.class)
public class StateViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so every view below gets a resumed, themed
        // activity as its context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void containersInflateWithTheirTextsAndButtons() {
        // A null AttributeSet is enough, since each container inflates its layout and default
        // texts in its constructor.
        FilterContainer filter = new FilterContainer(activity, null);
        assertEquals("没有符合条件的结果", text(filter.getTvFilter1()));
        assertEquals("请修改筛选条件后再试", text(filter.getTvFilter2()));
        assertEquals("重新筛选", text(filter.getBtnFilter()));

        LoadingNoDataContainer noData = new LoadingNoDataContainer(activity, null);
        assertEquals("暂无数据", text(noData.getTvNodata()));
        assertEquals("稍后再来看看吧", text(noData.getTvNodataTip()));
        assertEquals("刷新", text(noData.getButtonNodata()));

        NoLoginContainer noLogin = new NoLoginContainer(activity, null);
        assertEquals("您还没有登录", text(noLogin.getTvLogin1()));
        assertEquals("登录后查看更多内容", text(noLogin.getTvLogin2()));
        assertEquals("登录", text(noLogin.getBtnLogin()));

        assertEquals("重试", text(new NetworkFailedContainer(activity, null).getBtnNetworkFailed()));

        LoadingContainer loading = new LoadingContainer(activity, null);
        assertEquals("努力加载中...", text((TextView) loading.findViewById(R.id.pub_fw_state_loading_text)));
    }

    @Test
    public void pageLoadingAlphaTurnsTheLoadingBackgroundColour() {
        // the app's loading view is a LoadingContainer on @color/app_loading_bg (#FFFFFFFF)
        HyLoadingWebView view = new HyLoadingWebView(activity);
        // 0.5 × 255 = 127.5 comes out as 0x80, so the half-way value rounds up and only the alpha
        // byte of the background colour changes.
        view.getHyIWebView().getHyWebViewInfo().setLoadingViewAlpha("0.5");

        assertEquals("#80FFFFFF", view.getILoadingViewController().getLoadingBackground());
    }

    @Test
    public void loadingTextSpeedsUpWhileShownAndStartsOverWhenShownAgain() {
        LoadingContainer loading = new LoadingContainer(activity, null);
        // The two thresholds, in milliseconds, decide when the text moves to its second and third
        // wording.
        loading.setTimeToRunFast(1000);
        loading.setTimeToRunVeryFast(2000);
        TextView text = (TextView) loading.findViewById(R.id.pub_fw_state_loading_text);
        // The container is attached before the looper is advanced, so the time idled below is
        // counted while it is on screen.
        activity.setContentView(loading);

        // 1100 ms passes the 1000 ms threshold but not the 2000 ms one, so the second wording
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("疯狂加载中...", text(text));
        // The running total is now 2100 ms, which passes the 2000 ms threshold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("玩命加载中...", text(text));

        // There is no idle between hiding and showing, so the text goes back to the first wording
        // synchronously on the visibility change.
        loading.setVisibility(ViewGroup.GONE);
        loading.setVisibility(ViewGroup.VISIBLE);
        assertEquals("努力加载中...", text(text));
    }

    /**
     * A ShapeDrawable has no size of its own, so the intrinsic size set here is the size the
     * drawee hierarchy sees.
     */
    private static ShapeDrawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * The height spec is AT_MOST 1000 in every call, which leaves the view free to choose its
     * height from the image up to that bound.
     */
    private static void measure(GenericDraweeView view, int widthSpec) {
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    }

    @Test
    public void draweeViewThatWrapsSizesItselfFromPlaceholderThenFromTheImage() {
        GenericDraweeView view = new GenericDraweeView(activity,
                new GenericDraweeHierarchyBuilder(activity.getResources()).setPlaceholderImage(sized(30, 20)).build());
        FrameLayout parent = new FrameLayout(activity);
        // WRAP_CONTENT on both sides is what makes the view size itself from its drawable.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // No image is set yet, so the 30×20 placeholder gives the size.
        measure(view, atMost);
        assertEquals(30, view.getMeasuredWidth());
        assertEquals(20, view.getMeasuredHeight());
        assertEquals(30, view.getShowWidth());

        // A 120×80 bitmap now replaces the placeholder as the source of the size.
        view.setImageBitmap(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
        measure(view, atMost);
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
        assertEquals(120, view.getShowWidth());
        assertEquals(80, view.getShowHeight());

        // only the height wraps: it follows the image's proportions at the given width
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With an exact width of 300 the height keeps the 120:80 ratio: 300 × 80 / 120 = 200.
        measure(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredHeight());

        // the placeholder's own size counts, not the larger failure image's; padding comes on top
        GenericDraweeView withFailure = new GenericDraweeView(activity, new GenericDraweeHierarchyBuilder(activity.getResources())
                .setPlaceholderImage(sized(120, 80)).setFailureImage(sized(200, 200)).build());
        parent.addView(withFailure, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With 5 px on each side the view measures 120 + 5 + 5 = 130 wide and 80 + 5 + 5 = 90
        // high. The show size stays at the placeholder's 120×80.
        withFailure.setPadding(5, 5, 5, 5);
        measure(withFailure, atMost);
        assertEquals(130, withFailure.getMeasuredWidth());
        assertEquals(90, withFailure.getMeasuredHeight());
        assertEquals(120, withFailure.getShowWidth());
        assertEquals(80, withFailure.getShowHeight());
    }

    @Test
    public void draweeViewWithoutLayoutParamsMeasuresLikeAnyView() {
        // Built without a parent, the view has no layout params, so the exact 50 px width is taken
        // as given.
        GenericDraweeView view = new GenericDraweeView(activity);
        assertNull(view.getLayoutParams());

        measure(view, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));

        assertEquals(50, view.getMeasuredWidth());
    }
}
