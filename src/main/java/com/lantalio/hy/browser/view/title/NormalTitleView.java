/*
 * Builds a standard browser title bar from a JSON options object, with a back area on the left, a
 * title with an optional arrow in the middle, and one action area on the right. setParam must run
 * first, because it inflates the layout and looks up every view that refresh and the parsers later
 * write to; refresh runs the same parsers on the "data" object of a later update. The left and
 * right parsers record how many characters each side shows, and refreshTitleShow gives both side
 * areas the same width from the larger count. Title and right taps reach the registered
 * TitleListener as a JSON object with a "button" key, while a left tap calls the activity's
 * onBackPressed.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.hy.util.StatusBarUtils;
import com.lantalio.tools.ImmersiveStatusBarUtils;

public class NormalTitleView implements ITitleView {

    private LinearLayout mLeftLinear, mRightLinear, mTitleLinear;
    private Activity activity = null;
    private RelativeLayout mRelativeTitle;
    private View titleView = null;
    private TextView leftText = null;
    private TextView titleText = null;
    private TextView rightText = null;
    private ImageView arrow = null;
    private Typeface mTypeface = null;
    private TitleListener listener = null;
    /**
     * Name reported by a right tap; it defaults to "right" and is replaced by "action" and then
     * "name", so "name" wins when both are given.
     */
    private String rightAction = "right";
    /**
     * Both counts feed refreshTitleShow; an icon counts as 2 characters whatever its length.
     */
    private int letfTextNum = 0;// 记录左边字符串数量
    private int rightTextNum = 0;// 记录右边字符串数量

    @Override
    public void setParam(Activity activity, JSONObject param, Typeface mTypeface) {
        this.activity = activity;
        this.mTypeface = mTypeface;
        // Inflated without a parent, so nothing is attached here; getTitleView hands the view out.
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_normal, null);
        // On immersive screens the top padding grows by the status bar height, which keeps the
        // bar's content below the status bar.
        if (DisplayUtils.isNeedImmersive(activity)) {
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop()
                                 + ImmersiveStatusBarUtils.getStatusBarHeight(activity),
                                 titleView.getPaddingRight(), titleView.getPaddingBottom());
        }
        titleView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_titlebar_background_color));
        titleText = (TextView) titleView.findViewById(R.id.browser_title_text);
        arrow = (ImageView) titleView.findViewById(R.id.browser_iv_arrow);
        mRelativeTitle = (RelativeLayout) titleView.findViewById(R.id.browser_titleBar);
        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
        mLeftLinear = (LinearLayout) titleView.findViewById(R.id.browser_left);
        mRightLinear = (LinearLayout) titleView.findViewById(R.id.browser_right);
        mTitleLinear = (LinearLayout) titleView.findViewById(R.id.browser_title);
        // Bar-wide colors go first so that the per-item "color" objects applied by the title, left
        // and right parsers can override them.
        parserDefaultColor(param);
        if (param.containsKey("title")) {
            parseTitleInfo(param);
            setTitleClick();
        }
        leftText.setVisibility(View.VISIBLE);
        // Without a "left" key this shows the default back glyph, so the left side is never left
        // empty on first setup.
        parseLeftInfo(param);
        mLeftLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        parseRightInfo(param);
        mRightLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // rightAction is read at tap time, so a later refresh that changes it takes effect
                // without registering a new listener.
                rightClick(rightAction);
            }
        });
        // Must follow both side parsers, since it reads the character counts they just set.
        refreshTitleShow();
    }

    @Override
    public View getTitleView() {
        return titleView;
    }

    @Override
    public void refresh(JSONObject param) {
        // The update must carry its options under "data"; parserDefaultColor tolerates null, but
        // the containsKey calls below do not.
        JSONObject barOptions = param.getJSONObject("data");
        parserDefaultColor(barOptions);
        if (barOptions.containsKey("title")) {
            parseTitleInfo(barOptions);
            setTitleClick();
        } else {
            // INVISIBLE rather than GONE, so the hidden title keeps its place in the layout.
            titleText.setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.INVISIBLE);
        }
        // Unlike setParam, an update without "left" keeps the current left content and letfTextNum
        // instead of restoring the back glyph.
        if (barOptions.containsKey("left")) {
            parseLeftInfo(barOptions);
        }
        if (barOptions.containsKey("right")) {
            parseRightInfo(barOptions);
        } else {
            // rightTextNum and rightAction keep their earlier values, so the hidden right side
            // still counts toward the side width.
            rightText.setVisibility(View.INVISIBLE);
        }
        refreshTitleShow();
    }

    @Override
    public void setTitleListener(TitleListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    /**
     * Reads the optional "color" object; a null param or one without "color" changes nothing.
     */
    private void parserDefaultColor(JSONObject param) {
        if (param != null && param.containsKey("color")) {
            JSONObject color = param.getJSONObject("color");
            if (color.containsKey("backgroundColor")) {
                // Only a color that ParserColorUtil accepts is passed to the status bar
                // adaptation; the remaining calls receive the whole color object.
                if (ParserColorUtil.isColorTrue(color.getString("backgroundColor"))) {
                    StatusBarUtils.addStatusViewWithColor(titleView, ParserColorUtil.getColorInt(color.getString("backgroundColor")));// 状态栏适配
                }
            }
            ParserColorUtil.setBackGroundColor(color, mRelativeTitle);
            ParserColorUtil.setTextColor(color, leftText);
            ParserColorUtil.setTextColor(color, rightText);
            ParserColorUtil.setTextColor(color, titleText);
        }
    }

    /**
     * The title text is only set when "style" is present; without it the text and arrow keep their
     * current state.
     */
    private void parseTitleInfo(JSONObject param) {
        JSONObject titleJson = param.getJSONObject("title");
        if (titleJson.containsKey("color")) {
            JSONObject color = titleJson.getJSONObject("color");
            ParserColorUtil.setTextAndBackColor(color, titleText, mTitleLinear);
        }
        if (titleJson.containsKey("style")) {
            // Any style other than "location" removes the arrow with GONE, so it takes no space.
            if (titleJson.getString("style").equalsIgnoreCase("location")) {
                arrow.setVisibility(View.VISIBLE);
            } else {
                arrow.setVisibility(View.GONE);
            }
            String titleString = titleJson.getString("text");
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(titleString);
        }
    }

    /**
     * Runs each time a title is parsed; each call replaces the previous click listener on the
     * title area.
     */
    private void setTitleClick() {
        mTitleLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                titleClick();
            }
        });
    }

    private void parseLeftInfo(JSONObject param) {
        if (param.containsKey("left")) {
            JSONObject leftJson = param.getJSONObject("left");
            if (leftJson.containsKey("color")) {
                JSONObject color = leftJson.getJSONObject("color");
                ParserColorUtil.setTextAndBackColor(color, leftText, mLeftLinear);
            }
            // Styles other than "text" and "icon", or none, leave the current content and
            // letfTextNum unchanged.
            String style = leftJson.getString("style");
            if ("text".equalsIgnoreCase(style)) {
                leftText.setTypeface(Typeface.DEFAULT);
                String leftString = leftJson.getString("text");
                // The raw text length is recorded, e.g. "Cancel" gives 6, which refreshTitleShow
                // later clamps to 4.
                letfTextNum = leftString.length();
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_header_operate_text_size));
                leftText.setText(leftString);
            } else if ("icon".equalsIgnoreCase(style)) {
                leftText.setTypeface(mTypeface);
                String leftString = leftJson.getString("icon");
                leftText.setText(leftString);
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                letfTextNum = 2;
            }
        } else {
            // No "left" key: the icon typeface draws the default back glyph, counted as 2
            // characters like any icon.
            leftText.setTypeface(mTypeface);
            leftText.setText("\uf07d");
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
            letfTextNum = 2;
        }
    }

    private void parseRightInfo(JSONObject param) {
        if (param.containsKey("right")) {
            JSONObject rightJson = param.getJSONObject("right");
            String style = rightJson.getString("style");
            // Made visible before styling, so a "right" object with an unknown style still shows
            // whatever text the view already holds.
            rightText.setVisibility(View.VISIBLE);
            if (rightJson.containsKey("color")) {
                JSONObject color = rightJson.getJSONObject("color");
                ParserColorUtil.setTextAndBackColor(color, rightText, mRightLinear);
            }
            if ("text".equalsIgnoreCase(style)) {
                rightText.setTypeface(Typeface.DEFAULT);
                String rightString = rightJson.getString("text");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_header_operate_text_size));
                rightText.setText(rightString);
                rightTextNum = rightString.length();
            } else if ("icon".equalsIgnoreCase(style)) {
                rightText.setTypeface(mTypeface);
                String rightString = rightJson.getString("icon");
                rightText.setText(rightString);
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                rightTextNum = 2;
            }
            // Applied after the "color" object, so a valid "foregroundColor" overrides its text
            // color.
            if (rightJson.containsKey("foregroundColor")) {
                String foregroundColor = rightJson.getString("foregroundColor");
                if (ParserColorUtil.isColorTrue(foregroundColor)) {
                    rightText.setTextColor(ParserColorUtil.getColorInt(foregroundColor));
                }
            }
            if (rightJson.containsKey("action")) {
                rightAction = rightJson.getString("action");
            }
            if (rightJson.containsKey("name")) {
                rightAction = rightJson.getString("name");
            }
        } else {
            // INVISIBLE keeps the right area's width, which refreshTitleShow still sets to match
            // the left.
            rightText.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshTitleShow() {
        // Side areas get 25dp per character, clamped to between 2 and 4 characters
        int num = Math.max(letfTextNum, rightTextNum);
        // Example: left "Close" (5) and right icon (2) give 5, clamped to 4 for 100dp; left icon
        // and right "OK" give 2 for 50dp; a one-letter text is raised to 2.
        if (num < 2) {
            num = 2;
        } else if (num > 4) {
            num = 4;
        }
        // applyDimension scales by display density, so 100dp at density 3.0 is 300px; the int cast
        // drops any fraction.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, num * 25, activity.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParamsLeft = mLeftLinear.getLayoutParams();
        // Both sides get the same width, which keeps the title area between them centered within
        // the bar.
        layoutParamsLeft.width = width;
        ViewGroup.LayoutParams layoutParamsRight = mRightLinear.getLayoutParams();
        layoutParamsRight.width = width;
    }

    /**
     * Sends {"button":"title"}; with no listener registered the tap is dropped.
     */
    private void titleClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("button", "title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onClick(jsonObject);
        }
    }

    /**
     * Called with rightAction, so the event is {"button": rightAction}, "right" unless the options
     * named it.
     */
    private void rightClick(String name) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("button", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onClick(jsonObject);
        }
    }
}
