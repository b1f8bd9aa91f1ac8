/*
 * Builds a title bar from a JSON object, with a left control, a segmented control of radio buttons
 * in the middle and an optional right button. setParam inflates the layout and applies default
 * sizes and colors, then runs the shared color parser followed by the left, title and right
 * parsers. Each of those three parsers runs in its own try block, so a failure in one section
 * leaves the others applied. refresh repeats the same steps on the object stored under "data".
 * Segment and right-button clicks go through itemClick to the listener, and setParam must run
 * before any other method because it creates the views and stores the activity they use.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.browser.util.DrawableUtil;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.hy.util.StatusBarUtils;
import com.lantalio.tools.ImmersiveStatusBarUtils;

/**
 * 分段标题栏
 * <p/>
 * 都支持图标和文字显示
 */
public class SegmentTitleView implements ITitleView {

    /**
     * Root of the inflated layout; stays null until setParam runs, so getTitleView and
     * setVisibility depend on that call.
     */
    private View titleView = null;

    private TextView leftText = null;

    private TextView rightText = null;

    private LinearLayout mLeftLinear = null;

    private LinearLayout mRightLinear = null;

    /**
     * Holds the segment buttons; parseTitleInfo clears and rebuilds its children whenever a
     * "segments" array is supplied.
     */
    private RadioGroup group = null;

    /**
     * May stay null, in which case itemClick drops segment and right-button clicks.
     */
    private TitleListener listener = null;

    /**
     * Font used for "icon" styles, where the JSON text is a character drawn in this typeface
     * rather than an image.
     */
    private Typeface mTypeface = null;

    private Activity activity = null;

    private RelativeLayout titleBarLayout = null;

    private int textColor = Color.WHITE;

    /**
     * Stays -1 until setParam converts 4dp to pixels; for example, a display density of 2.0 gives
     * 8px.
     */
    private int cornerRadius = -1;

    /**
     * One dp in pixels, used as the margin around each segment so that strips of the group's
     * background show between and around the buttons; the int cast truncates, so a density of 1.5
     * gives 1px.
     */
    private int strokeWidth = -1;

    @Override
    public void setParam(final Activity activity, JSONObject param, Typeface myTypeface) {

        this.mTypeface = myTypeface;
        this.activity = activity;

        //圆角
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources()
                .getDisplayMetrics());

        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources()
                .getDisplayMetrics());


        // Inflated with no parent, so the root's layout params are only resolved once the caller
        // attaches the view.
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_segment, null);

        // In immersive mode the status bar overlaps the view, so its height is added to the top
        // padding to push the content below it.
        if (DisplayUtils.isNeedImmersive(activity)) {
            titleView.setPadding(titleView.getPaddingLeft(),
                    titleView.getPaddingTop() + ImmersiveStatusBarUtils.getStatusBarHeight(activity),
                    titleView.getPaddingRight(),
                    titleView.getPaddingBottom());
        }

        // Default bar color, applied before any JSON color can override it.
        final int titleBackColor = activity.getResources().getColor(R.color.atom_browser_titlebar_background_color);
        titleView.setBackgroundColor(titleBackColor);

        // 标题栏背景
        titleBarLayout = (RelativeLayout) titleView.findViewById(R.id.browser_titleBar);

        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);

        mLeftLinear = (LinearLayout) titleView.findViewById(R.id.browser_left);
        mRightLinear = (LinearLayout) titleView.findViewById(R.id.browser_right);

        //初始化分段标题栏
        group = (RadioGroup) titleView.findViewById(R.id.browser_rg);

        // White rounded background whose exposed edges form the segment outline; parseTitleInfo
        // replaces it when a selected background color is given.
        Drawable backgroundDrawable = DrawableUtil.getCornerGradientDrawable(Color.WHITE, cornerRadius);

        group.setBackgroundDrawable(backgroundDrawable);

        textColor = activity.getResources().getColor(R.color.atom_browser_text_color);
        leftText.setTextColor(textColor);
        rightText.setTextColor(textColor);

        // The left area always triggers the activity's back handling and is never routed to the
        // title listener.
        mLeftLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // parserDefaultColor sits outside the try blocks, so an exception there reaches the
        // caller, while exceptions in the three section parsers are only printed and leave that
        // section as it was.
        parserDefaultColor(param);

        //解析左边的字段
        try {
            parseLeftInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //解析中间的字段
        try {
            parseTitleInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //解析右边的字段
        try {
            parseRightInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析颜色
     */
    private void parserDefaultColor(JSONObject param) {
        // Does nothing when param is null or has no "color" object.
        if (param != null && param.containsKey("color")) {
            JSONObject color = param.getJSONObject("color");
            if (color.containsKey("backgroundColor")) {
                String colorStr = color.getString("backgroundColor");
                // The status view is only added for a color string that ParserColorUtil accepts;
                // other strings skip it but still reach the calls below.
                if (ParserColorUtil.isColorTrue(colorStr)) {
                    int colorInt = ParserColorUtil.getColorInt(colorStr);
                    StatusBarUtils.addStatusViewWithColor(titleView, colorInt);
                }
            }
            // Hands the same color object to the bar layout and to both side texts.
            ParserColorUtil.setBackGroundColor(color, titleBarLayout);
            ParserColorUtil.setTextColor(color, leftText);
            ParserColorUtil.setTextColor(color, rightText);
        }
    }

    /**
     * 获取RadioButton的左样式
     */
    private RadioButton getLeftRadioButtonStyle(Activity activity, @ColorInt int bgNormalColor,
            @ColorInt int bgCheckedColor, @ColorInt int textNormalColor, @ColorInt int textCheckedColor) {
        // The style comes from the theme wrapper because defStyleAttr is 0; this first button
        // takes margins on all four sides.
        RadioButton radioButton = new RadioButton(new ContextThemeWrapper(activity,
                R.style.pub_hy_ios7Style_TabLeft), null, 0);
        radioButton.setSingleLine();

        // Every button uses MATCH_PARENT with weight 1, so each one gets an equal share of the
        // group's width.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        radioButton.setLayoutParams(layoutParams);

        Drawable normal = DrawableUtil.getLeftGradientDrawable(bgNormalColor, cornerRadius);

        Drawable pressed = DrawableUtil.getLeftGradientDrawable(bgCheckedColor, cornerRadius);

        // Combines the checked-color and normal-color drawables, passed in that order, into one
        // background.
        Drawable compositeDrawable = DrawableUtil.getStateListDrawable(pressed, normal);

        radioButton.setBackgroundDrawable(compositeDrawable);

        // Text colors follow the same checked-then-normal argument order as the background.
        radioButton.setTextColor(DrawableUtil.getColorStateList(textCheckedColor, textNormalColor));

        return radioButton;
    }

    /**
     * 中间RadioButton的MenuItem的样式
     */
    private RadioButton getCenterRadioButtonStyle(Activity activity, @ColorInt int bgNormalColor,
            @ColorInt int bgCheckedColor, @ColorInt int textNormalColor, @ColorInt int textCheckedColor) {
        RadioButton radioButton = new RadioButton(new ContextThemeWrapper(activity,
                R.style.pub_hy_ios7Style_TabCenter), null, 0);
        radioButton.setSingleLine();

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1);
        // No left margin here, because the previous button's right margin already provides the
        // gap, so each divider is exactly one strokeWidth wide.
        layoutParams.setMargins(0, strokeWidth, strokeWidth, strokeWidth);
        radioButton.setLayoutParams(layoutParams);

        Drawable normal = DrawableUtil.getCenterGradientDrawable(bgNormalColor);

        Drawable pressed = DrawableUtil.getCenterGradientDrawable(bgCheckedColor);

        Drawable compositeDrawable = DrawableUtil.getStateListDrawable(pressed, normal);

        radioButton.setBackgroundDrawable(compositeDrawable);

        radioButton.setTextColor(DrawableUtil.getColorStateList(textCheckedColor, textNormalColor));

        return radioButton;
    }

    /**
     * 获取RadioButton的右样式
     */
    private RadioButton getRightRadioButtonStyle(Activity activity, @ColorInt int bgNormalColor,
            @ColorInt int bgCheckedColor, @ColorInt int textNormalColor, @ColorInt int textCheckedColor) {
        RadioButton radioButton = new RadioButton(new ContextThemeWrapper(activity,
                R.style.pub_hy_ios7Style_TabRight), null, 0);
        radioButton.setSingleLine();

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.MATCH_PARENT, 1);
        // Like the center style, this leaves out the left margin so the divider is not doubled;
        // the right-shaped drawable rounds the outer corners.
        layoutParams.setMargins(0, strokeWidth, strokeWidth, strokeWidth);
        radioButton.setLayoutParams(layoutParams);

        Drawable normal = DrawableUtil.getRightGradientDrawable(bgNormalColor, cornerRadius);

        Drawable pressed = DrawableUtil.getRightGradientDrawable(bgCheckedColor, cornerRadius);

        Drawable compositeDrawable = DrawableUtil.getStateListDrawable(pressed, normal);

        radioButton.setBackgroundDrawable(compositeDrawable);

        radioButton.setTextColor(DrawableUtil.getColorStateList(textCheckedColor, textNormalColor));

        return radioButton;
    }


    /**
     * Wraps the segment or button name as {"button": name} and passes it on only when a listener
     * is set.
     */
    private void itemClick(String name) {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("button", name);

        if (listener != null) {
            listener.onClick(jsonObject);
        }
    }

    @Override
    public View getTitleView() {
        return titleView;
    }

    /**
     * Unlike setParam, this reads the options from the "data" child. When "title" is absent the
     * existing segments stay, a missing "left" restores the default left icon, and a missing
     * "right" hides the right button.
     */
    @Override
    public void refresh(JSONObject param) {

        JSONObject barOptions = param.getJSONObject("data");

        parserDefaultColor(barOptions);

        //解析左边的字段
        try {
            parseLeftInfo(barOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //解析中间的字段
        try {
            parseTitleInfo(barOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //解析右边的字段
        try {
            parseRightInfo(barOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
     * 解析中间的field
     */
    private void parseTitleInfo(JSONObject param) {

        // Defaults invert the bar colors, so a checked segment is white with bar-colored text and
        // an unchecked one is bar-colored with white text.
        int bgNormalColor = activity.getResources().getColor(R.color.atom_browser_titlebar_background_color);
        int bgCheckedColor = Color.WHITE;

        int textNormalColor = Color.WHITE;
        int textCheckedColor = activity.getResources().getColor(R.color.atom_browser_titlebar_background_color);

        if (param.containsKey("title")) {

            JSONObject titleJson = param.getJSONObject("title");

            if (titleJson.containsKey("color")) {

                JSONObject titleColor = titleJson.getJSONObject("color");

                if (titleColor.containsKey("backgroundColor")) {
                    JSONObject backgroundColor = titleColor.getJSONObject("backgroundColor");

                    if (backgroundColor.containsKey("normal") && ParserColorUtil.isColorTrue((backgroundColor.getString
                            ("normal")))) {
                        int colorInt = ParserColorUtil.getColorInt(backgroundColor.getString("normal"));
                        bgNormalColor = colorInt;
                    }
                    // A selected background color also recolors the group behind the buttons, so
                    // the outline strips take the selected color.
                    if (backgroundColor.containsKey("selected") && ParserColorUtil.isColorTrue((backgroundColor.getString
                            ("selected")))) {
                        int colorInt = ParserColorUtil.getColorInt(backgroundColor.getString("selected"));
                        bgCheckedColor = colorInt;
                        Drawable backgroundDrawable = DrawableUtil.getCornerGradientDrawable(bgCheckedColor,
                                cornerRadius);
                        group.setBackgroundDrawable(backgroundDrawable);
                    }
                }

                if (titleColor.containsKey("textColor")) {
                    JSONObject textColor = titleColor.getJSONObject("textColor");

                    if (textColor.containsKey("normal") && ParserColorUtil.isColorTrue((textColor.getString
                            ("normal")))) {
                        int colorInt = ParserColorUtil.getColorInt(textColor.getString("normal"));
                        textNormalColor = colorInt;
                    }
                    if (textColor.containsKey("selected") && ParserColorUtil.isColorTrue((textColor.getString
                            ("selected")))) {
                        int colorInt = ParserColorUtil.getColorInt(textColor.getString("selected"));
                        textCheckedColor = colorInt;
                    }
                }
            }

            // Without a "segments" array the existing buttons and their check state are left
            // untouched.
            JSONArray array = titleJson.getJSONArray("segments");

            if (array != null) {

                // The check is cleared before the children are removed, so no stale checked id
                // carries over to the new buttons.
                group.clearCheck();
                group.removeAllViews();

                int size = array.size();

                // This throw happens after removeAllViews, so a one-item array leaves the group
                // empty; the callers catch and print the exception.
                if (size < 2) {
                    throw new RuntimeException("参数异常，至少两个tab");
                }

                RadioButton defaultRadioButton = null;

                RadioButton firstRadioButton = null;

                for (int i = 0; i < size; i++) {

                    RadioButton radioButton;

                    // The position picks the shape: with three segments, index 0 is left, 1 is
                    // center and 2 is right; with two there is no center button.
                    if (i == 0) {
                        radioButton = getLeftRadioButtonStyle(activity, bgNormalColor, bgCheckedColor,
                                textNormalColor, textCheckedColor);
                    } else if (i == size - 1) {
                        radioButton = getRightRadioButtonStyle(activity, bgNormalColor, bgCheckedColor,
                                textNormalColor, textCheckedColor);
                    } else {
                        radioButton = getCenterRadioButtonStyle(activity, bgNormalColor, bgCheckedColor,
                                textNormalColor, textCheckedColor);
                    }

                    JSONObject segment = array.getJSONObject(i);
                    String style = segment.getString("style");

                    // A missing or empty style counts as text; isEmpty is tested in this
                    // condition, so a null style never reaches the equalsIgnoreCase call in the
                    // icon branch.
                    if ("text".equalsIgnoreCase(style) || TextUtils.isEmpty(style)) {

                        String content = segment.getString("text");
                        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        radioButton.setSingleLine();
                        radioButton.setText(content);

                    } else if (style.equalsIgnoreCase("icon")) {

                        radioButton.setTypeface(mTypeface);
                        String content = segment.getString("icon");
                        radioButton.setText(content);
                    }

                    // Captured as final so each button's click listener reports its own segment's
                    // name.
                    final String name = segment.getString("name");

                    radioButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            itemClick(name);
                        }
                    });

                    if (i == 0) {
                        firstRadioButton = radioButton;
                    }

                    // Only the first segment with isChecked true is chosen; later true flags are
                    // ignored.
                    if (defaultRadioButton == null && segment.containsKey("isChecked")) {
                        boolean isChecked = segment.getBoolean("isChecked");
                        if (isChecked) {
                            defaultRadioButton = radioButton;
                        }
                    }

                    // 没有指定选中项时默认选中第一个
                    if (defaultRadioButton == null && i == size - 1) {
                        defaultRadioButton = firstRadioButton;
                    }

                    group.addView(radioButton);
                }

                // The fixed id goes only to the chosen button, and group.check selects it by that
                // id; the group was just cleared, so the id is unique among its children.
                int checkedId = R.id.atom_browser_header_segment_checeked;
                defaultRadioButton.setId(checkedId);
                group.check(checkedId);
            }
        }
    }

    /**
     * 解析左边的field
     */
    private void parseLeftInfo(JSONObject param) {
        // When "left" is present its color, style and content replace the defaults; otherwise the
        // else branch restores the default icon.
        if (param.containsKey("left")) {
            JSONObject leftJson = param.getJSONObject("left");

            if (leftJson.containsKey("color")) {
                JSONObject color = leftJson.getJSONObject("color");
                ParserColorUtil.setTextAndBackColor(color, leftText, mLeftLinear);
            }

            String style = leftJson.getString("style");
            if (style.equalsIgnoreCase("text")) {
                // Resets the font, because an earlier icon style may have left the icon typeface
                // on this view.
                leftText.setTypeface(Typeface.DEFAULT);
                String content = leftJson.getString("text");
                // The size comes from a dimension resource in pixels, read through
                // ProjectManager's context rather than the activity.
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext()
                        .getResources().getDimension(R
                                .dimen.atom_browser_header_operate_text_size));
                leftText.setText(content);
            } else if (style.equalsIgnoreCase("icon")) {
                leftText.setTypeface(mTypeface);
                String content = leftJson.getString("icon");
                leftText.setText(content);
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext()
                        .getResources().getDimension(R
                                .dimen.atom_browser_title_icon_size));
            }
            leftText.setVisibility(View.VISIBLE);
            if (leftJson.containsKey("name")) {
                leftJson.getString("name");
            }
        } else {
            // Without a "left" entry the view shows a fixed glyph of the icon font at icon size.
            leftText.setTypeface(mTypeface);
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext()
                    .getResources().getDimension(R
                            .dimen.atom_browser_title_icon_size));
            leftText.setText("\uf07d");
            leftText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解析右边的field
     */
    private void parseRightInfo(JSONObject param) {
        if (param.containsKey("right")) {
            JSONObject rightJson = param.getJSONObject("right");

            if (rightJson.containsKey("color")) {
                JSONObject color = rightJson.getJSONObject("color");
                ParserColorUtil.setTextAndBackColor(color, rightText, mRightLinear);
            }
            String style = rightJson.getString("style");
            // Visibility is set before the style check, so a right entry with an unknown style is
            // still shown, keeping whatever text it had before.
            rightText.setVisibility(View.VISIBLE);
            if (style.equalsIgnoreCase("text")) {
                // Resets the font an earlier icon style may have set.
                rightText.setTypeface(Typeface.DEFAULT);
                String content = rightJson.getString("text");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext()
                        .getResources().getDimension(R
                                .dimen.atom_browser_header_operate_text_size));
                rightText.setText(content);
            } else if (style.equalsIgnoreCase("icon")) {
                rightText.setTypeface(mTypeface);
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext()
                        .getResources().getDimension(R
                                .dimen.atom_browser_title_icon_size));
                String content = rightJson.getString("icon");
                rightText.setText(content);
                // foregroundColor is read only in icon style and is applied after the color
                // object, so it overrides that object's text color.
                if (rightJson.containsKey("foregroundColor")) {
                    String foregroundColor = rightJson.getString("foregroundColor");
                    if (ParserColorUtil.isColorTrue(foregroundColor)) {
                        rightText.setTextColor(ParserColorUtil.getColorInt(foregroundColor));
                    }
                }
            }

            // "right" is the name reported when the entry has no "name" key.
            String name = "right";

            if (rightJson.containsKey("name")) {
                name = rightJson.getString("name");
            }

            final String finalName = name;
            // Each parse replaces the listener, so clicks always report the most recently parsed
            // name.
            rightText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    itemClick(finalName);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
            rightText.setVisibility(View.INVISIBLE);
        }
    }
}
