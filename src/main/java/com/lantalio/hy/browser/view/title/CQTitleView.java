/*
 * Builds a configurable header whose left back control, center title and up to two right-hand
 * items are driven by JSON from the hosting page. setParam inflates the views and applies the
 * initial type, colors and title; refresh later rebuilds the center and right areas and restyles
 * the left control. Taps on the center or right items reach the TitleListener as a JSON object
 * holding a tag name, falling back to default names when the JSON gives none. The constructor
 * registers a page-state listener before setParam runs, and page titles are shown only until a
 * custom title or a refresh has been applied. setParam must come before refresh, since refresh
 * works on the views it creates.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.browser.util.BitmapHelper;
import com.lantalio.hy.browser.util.DrawableUtil;
import com.lantalio.hy.browser.view.IHyView;
import com.lantalio.hy.context.AbstractWebViewState;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.tools.ImmersiveStatusBarUtils;

public class CQTitleView implements ITitleView {

    protected View headerView = null;
    protected TextView titleTextView = null;
    protected TextView leftTextView = null;
    protected LinearLayout centerLayout = null;
    protected LinearLayout rightLayout = null;
    /**
     * Set when setParam receives a non-empty title; never cleared, so it keeps page titles off for
     * the life of this header.
     */
    protected boolean hasCustomTitle = false;
    /**
     * Set by the first non-null refresh call and never cleared; like hasCustomTitle, it stops page
     * titles from replacing the header text.
     */
    protected boolean hasRefresh = false;
    protected TitleListener listener = null;
    protected HyWebViewInfo hyWebViewInfo = null;
    protected Activity activity = null;
    protected Typeface mTypeface = null;
    /**
     * Stays "none" unless setParam receives another type; getDefaultTextColor picks the dark or
     * light default text color from it.
     */
    protected String initType = "none";

    /**
     * The page listener is added here, before setParam has created titleTextView, which is why
     * onReceivedTitle checks it for null.
     */
    public CQTitleView(IHyView hyView) {
        IHyWebView hyWebView = hyView.getHyIWebView();
        hyWebView.addWebViewState(new WebViewStateImpl());
        this.hyWebViewInfo = hyWebView.getHyWebViewInfo();
    }

    public void setParam(final Activity activity, JSONObject paramJSON, Typeface typeface) {
        this.activity = activity;
        mTypeface = typeface;
        headerView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_cq_normal, null);
        if (DisplayUtils.isNeedImmersive(activity)) {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop()
                    + ImmersiveStatusBarUtils.getStatusBarHeight(activity), headerView.getPaddingRight(),
                    headerView.getPaddingBottom());
        }
        headerView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_titlebar_background_color));
        View layout = headerView.findViewById(R.id.atom_browser_cq_layout);
        leftTextView = (TextView) headerView.findViewById(R.id.browser_left_text);
        leftTextView.setTypeface(typeface);
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
        leftTextView.setText("\uf07d");
        // Unlike the center and right items, the back control calls the activity directly and
        // never goes through the TitleListener.
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        centerLayout = (LinearLayout) headerView.findViewById(R.id.atom_browser_center);
        // Until refresh installs another tag name, a tap on the center area reports the tag name
        // "title".
        viewClick(centerLayout, DEFAULT_CENTER_TAG_NAME);
        titleTextView = (TextView) headerView.findViewById(R.id.atom_browser_title_text);
        rightLayout = (LinearLayout) headerView.findViewById(R.id.atom_browser_right);

        // A null parameter object, or a type that is missing or "none", hides the whole header;
        // the views are still built, so refresh can fill them in.
        if (paramJSON == null) {
            headerView.setVisibility(View.GONE);
        } else {
            String type = paramJSON.getString("type");
            if (type == null || type.equals("none")) {
                headerView.setVisibility(View.GONE);
            } else {
                // initType is stored before the color branches, so the getDefaultTextColor calls
                // in the classical-white branch already see that type.
                initType = type;
                Resources rs = activity.getResources();
                if ("classical-blue".equals(type)) {
                    layout.setBackgroundColor(rs.getColor(R.color.atom_browser_titlebar_background_color));
                    headerView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_titlebar_background_color));
                } else if ("classical-white".equals(type)) {
                    layout.setBackgroundColor(rs.getColor(R.color.atom_browser_titlebar_background_classical_white));
                    headerView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_titlebar_background_classical_white));
                    leftTextView.setTextColor(getDefaultTextColor());
                    titleTextView.setTextColor(getDefaultTextColor());
                } else if ("custom".equals(type)) {
                    String color = paramJSON.getString("color");
                    if (!TextUtils.isEmpty(color)) {
                        try {
                            int intColor = ParserColorUtil.getColorInt(color);
                            layout.setBackgroundColor(intColor);
                            headerView.setBackgroundColor(intColor);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Any type other than "none", including types matched by none of the branches
                // above, still applies the title.
                String title = paramJSON.getString("title");
                if (!TextUtils.isEmpty(title)) {
                    titleTextView.setText(title);
                    hasCustomTitle = true;
                }
            }
        }
    }

    public View getTitleView() {
        return headerView;
    }


    /**
     * A null argument changes nothing, but any non-null object marks the header as refreshed, even
     * an empty one.
     */
    public void refresh(JSONObject paramJSON) {
        if (paramJSON != null) {
            hasRefresh = true;
            JSONObject left = paramJSON.getJSONObject("left");
            if (left != null) {
                refreshLeft(left);
            } else {
                restoreLeft();
            }
            JSONObject center = paramJSON.getJSONObject("center");
            // The center and right areas are rebuilt on every refresh, so an object without
            // "center" or "right" clears that area.
            refreshCenter(center);
            JSONArray right = paramJSON.getJSONArray("right");
            refreshRight(right);

        }
    }

    public void setTitleListener(TitleListener listener) {
        this.listener = listener;
    }


    public void setVisibility(int visibility) {

    }

    /**
     * The tag name is stored in the web view info's user data under a fixed key, as null when
     * absent; the back tap handler itself is not changed here.
     */
    protected void refreshLeft(JSONObject param) {
        String tagname = param.getString("tagname");
        if (hyWebViewInfo != null) {
            hyWebViewInfo.setUserData("hy_header_left_tagname", tagname);
        }
        String color = param.getString("color");
        String highlightColor = param.getString("highlightColor");
        setTextColor(color, highlightColor, leftTextView);
    }

    protected void restoreLeft() {
        leftTextView.setTextColor(getDefaultTextColor());
    }

    /**
     * Reads resources through the activity, so it works only after setParam has stored one;
     * "classical-white" selects the second text color and every other type the first.
     */
    protected int getDefaultTextColor() {
        return "classical-white".equals(initType)
                ? activity.getResources().getColor(R.color.atom_browser_text_color_2)
                : activity.getResources().getColor(R.color.atom_browser_text_color);
    }

    protected void refreshCenter(JSONObject param) {
        // Views are removed, but the click listener on centerLayout is not; with a null param or
        // an unknown type the area is empty yet still reports its previous tag name.
        centerLayout.removeAllViews();
        if (param != null) {
            String type = param.getString("type");
            // "normal" shows a single-line title sized from a dimension resource, tinted by color
            // and highlightColor when given.
            if ("normal".equals(type)) {
                JSONObject obj = param.getJSONObject("param");
                if (obj != null) {
                    TextView text = new TextView(activity);
                    text.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    text.setSingleLine();
                    text.setTextColor(getDefaultTextColor());
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_header_text_size));
                    String tagname = obj.getString("tagname");
                    viewClick(centerLayout, getCenterTagName(tagname));
                    String title = obj.getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        text.setText(title);
                    }

                    String color = obj.getString("color");
                    String highlightColor = obj.getString("highlightColor");
                    setTextColor(color, highlightColor, text);
                    centerLayout.addView(text);
                }
            } else if ("text-image".equals(type)) {
                // "text-image" puts an icon or a remote image at the right of a RelativeLayout
                // with the title to its left; when both icon and imageURL are given, the icon
                // wins.
                centerLayout.setOrientation(LinearLayout.HORIZONTAL);
                JSONObject obj = param.getJSONObject("param");
                if (obj != null) {
                    String tagname = obj.getString("tagname");
                    viewClick(centerLayout, getCenterTagName(tagname));
                    String title = obj.getString("title");
                    String color = obj.getString("color");
                    String highlightColor = obj.getString("highlightColor");
                    String imageURL = obj.getString("imageURL");
                    String icon = obj.getString("icon");
                    String iconColor = obj.getString("iconColor");
                    String iconHighlightColor = obj.getString("iconHighlightColor");
                    RelativeLayout relativeLayout = new RelativeLayout(activity);
                    relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    relativeLayout.setGravity(Gravity.CENTER);
                    TextView text = new TextView(activity);
                    text.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    text.setSingleLine();
                    text.setText(title);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    text.setTextColor(getDefaultTextColor());
                    // Here the title size is a fixed 20sp, unlike the dimension resource used by
                    // the "normal" type.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    setTextColor(color, highlightColor, text);
                    if (!TextUtils.isEmpty(icon)) {
                        TextView icontxt = new TextView(activity);
                        icontxt.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        icontxt.setSingleLine();
                        icontxt.setText(icon);
                        icontxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance(
                                ).getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                        icontxt.setTypeface(mTypeface);
                        icontxt.setTextColor(getDefaultTextColor());
                        icontxt.setGravity(Gravity.CENTER_VERTICAL);
                        // The icon and the image share this id so the title's LEFT_OF rule below
                        // finds whichever one was added.
                        icontxt.setId(R.id.atom_browser_header_center_image_id);
                        setTextColor(iconColor, iconHighlightColor, icontxt);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        relativeLayout.addView(icontxt, params);
                    } else if (!TextUtils.isEmpty(imageURL)) {
                        SimpleDraweeView image = new SimpleDraweeView(activity);
                        // The image is a square 50dp wide; the request decodes it at that size and
                        // CENTER_INSIDE keeps its aspect inside the 5dp padding.
                        int wid = BitmapHelper.dip2px(activity, 50f);
                        image.setLayoutParams(new LinearLayout.LayoutParams(wid, wid));
                        image.setId(R.id.atom_browser_header_center_image_id);
                        try {
                            ImageRequest request = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(imageURL))
                                    .setResizeOptions(new ResizeOptions(wid, wid))
                                    .build();

                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(image.getController())
                                    .setImageRequest(request)
                                    .build();
                            image.setController(controller);
                            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
                            int dip = BitmapHelper.dip2px(activity, 5f);
                            image.setPadding(dip, dip, dip, dip);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wid, wid);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            relativeLayout.addView(image, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.atom_browser_header_center_image_id);
                    relativeLayout.addView(text, params);
                    centerLayout.addView(relativeLayout);
                }
            }
        }
    }

    private static final String DEFAULT_CENTER_TAG_NAME = "title";
    private static final String DEFAULT_RIGHT_TAG_NAME = "right";
    private static final int RIGHT_MAX_SIZE = 2;//最多显示两个scheme

    /**
     * Only the first RIGHT_MAX_SIZE entries are read, so three entries give two items; each entry
     * is tried as icon, then image, then text, and one matching none adds nothing but still uses a
     * slot.
     */
    protected void refreshRight(JSONArray array) {
        rightLayout.removeAllViews();
        if (array != null) {
            try {
                // 50dp is the square size of icon and image items and the height and minimum width
                // of text items, whose maximum width is twice that.
                int wid = BitmapHelper.dip2px(activity, 50f);
                int size = array.size();
                if (size > RIGHT_MAX_SIZE) {
                    size = RIGHT_MAX_SIZE;
                }
                for (int i = 0; i < size; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ParseHeaderParamUtil utils = new ParseHeaderParamUtil(obj);
                    if (utils.isIcon()) {
                        TextView icontxt = new TextView(activity);
                        icontxt.setLayoutParams(new LinearLayout.LayoutParams(
                                wid, wid));
                        icontxt.setSingleLine();
                        icontxt.setText(utils.getIcon());
                        icontxt.setTypeface(mTypeface);
                        icontxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance(
                                ).getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                        icontxt.setTextColor(getDefaultTextColor());
                        icontxt.setGravity(Gravity.CENTER);
                        viewClick(icontxt, getRightTagName(utils.getTagName(), i, size));
                        setTextColor(utils.getIconColor(), utils.getIconHighlightColor(), icontxt);
                        rightLayout.addView(icontxt);
                    } else if (utils.isImage()) {
                        SimpleDraweeView image = new SimpleDraweeView(activity);
                        image.setLayoutParams(new LinearLayout.LayoutParams(wid, wid));
                        try {
                            ImageRequest request = ImageRequestBuilder
                                    .newBuilderWithSource(Uri.parse(utils.getImageUrl()))
                                    .setResizeOptions(new ResizeOptions(wid, wid))
                                    .build();

                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setOldController(image.getController())
                                    .setImageRequest(request)
                                    .build();
                            image.setController(controller);
                            int dip = BitmapHelper.dip2px(activity, 5f);
                            image.setPadding(dip, dip, dip, dip);
                            viewClick(image, getRightTagName(utils.getTagName(), i, size));
                            rightLayout.addView(image);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (utils.isText()) {
                        TextView text = new TextView(activity);
                        text.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, wid));
                        text.setSingleLine();
                        text.setTypeface(Typeface.DEFAULT);
                        text.setMinWidth(wid);
                        text.setMaxWidth(wid * 2);
                        text.setText(utils.getText());
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance(
                                ).getContext().getResources().getDimension(
                                        R.dimen.atom_browser_header_operate_text_size));
                        text.setTextColor(getDefaultTextColor());
                        text.setGravity(Gravity.CENTER);
                        text.setEllipsize(TextUtils.TruncateAt.END);
                        setTextColor(utils.getColor(), utils.getHighlightColor(), text);
                        viewClick(text, getRightTagName(utils.getTagName(), i, size));
                        rightLayout.addView(text);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected String getCenterTagName(String tagName) {
        return TextUtils.isEmpty(tagName) ? DEFAULT_CENTER_TAG_NAME : tagName;
    }

    /**
     * An explicit tag name is returned as is; otherwise one item gives "right", while two items
     * give "right1" and "right2" from index 0 and 1, using the size after the cap.
     */
    protected String getRightTagName(String tagName, int i, int size) {
        return TextUtils.isEmpty(tagName) ? DEFAULT_RIGHT_TAG_NAME + (size > 1 ? String.valueOf(i + 1) : "") : tagName;
    }

    /**
     * Replaces any earlier click listener on the view; the tag name is fixed when the listener is
     * set, while the TitleListener is read at tap time, so taps before setTitleListener are
     * dropped.
     */
    protected void viewClick(final View view, final String tagname) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject json = new JSONObject();
                try {
                    json.put("tagname", tagname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onClick(json);
                }
            }
        });

    }

    /**
     * An empty color leaves the text color unchanged; with a pressed color the text gets a
     * pressed/normal state list, and if either color fails to parse nothing is applied and the
     * error is only logged.
     */
    protected void setTextColor(String color, String press, TextView text) {
        if (!TextUtils.isEmpty(color)) {
            try {
                int intColor = ParserColorUtil.getColorInt(color);
                if (!TextUtils.isEmpty(press)) {
                    int intPressColor = ParserColorUtil.getColorInt(press);
                    ColorStateList csl = DrawableUtil.getColorStateListPressed(intPressColor, intColor);
                    text.setTextColor(csl);
                } else {
                    text.setTextColor(intColor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Page titles fill the header only while setParam gave no title and refresh has never been
     * called.
     */
    private class WebViewStateImpl extends AbstractWebViewState {
        @Override
        public void onReceivedTitle(IHyWebView iHyWebView, String title) {
            if (!TextUtils.isEmpty(title) && !hasCustomTitle && !hasRefresh && titleTextView != null) {
                titleTextView.setText(title);
            }
        }
    }
}
