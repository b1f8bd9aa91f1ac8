/*
 * Builds a title bar with a back area on the left and up to two action buttons on the right,
 * configured from JSON arrays under "left" and "right". setParam inflates the layout, looks up the
 * views and parses both sides inside try/catch blocks, so a failing option is logged and the click
 * listeners are still attached; refresh re-parses the "data" object of later updates without that
 * catch. parserColor applies each button's foreground, background and border colors. Right-button
 * taps report that button's "name" to the TitleListener, and a left tap calls onBackPressed.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.tools.ImmersiveStatusBarUtils;

public class RightsTitleView implements ITitleView {

    private LinearLayout mLeftLinear, mRightLinear;
    private RelativeLayout mRelativeTitle;
    private View titleView = null;
    private Typeface mTypeface = null;
    private TextView leftText = null;
    private TextView rightText = null;
    private TextView rightText2 = null;

    /**
     * rightName and rightName2 are filled by parseRightInfo; until it succeeds a tap reports an
     * empty name.
     */
    private String leftButtonName = "left", rightName = "", rightName2 = "";
    private TitleListener listener = null;

    @Override
    public void setParam(final Activity activity, JSONObject param, Typeface mTypeface) {
        this.mTypeface = mTypeface;
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_rights, null);
        if (DisplayUtils.isNeedImmersive(activity)) {
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop()
                                 + ImmersiveStatusBarUtils.getStatusBarHeight(activity),
                                 titleView.getPaddingRight(), titleView.getPaddingBottom());
        }
        // A transparent background lets whatever sits behind the bar show through.
        titleView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_background_color_transparent));
        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        leftText.setVisibility(View.VISIBLE);
        mRelativeTitle = (RelativeLayout) titleView.findViewById(R.id.browser_titleBar);
        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
        rightText2 = (TextView) titleView.findViewById(R.id.browser_right_text2);

        mLeftLinear = (LinearLayout) titleView.findViewById(R.id.browser_left);
        mRightLinear = (LinearLayout) titleView.findViewById(R.id.browser_right);

        // Parse failures are only logged, so setup goes on to attach the click listeners below.
        try {
            parseLeftInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLeftLinear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        try {
            parseRightInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners sit on the two TextViews rather than on the right area, and each reads its
        // name at tap time, so a refresh renames them without re-registering.
        rightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rightClick(rightName);
            }
        });

        rightText2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rightClick(rightName2);
            }
        });

    }

    @Override
    public View getTitleView() {
        return titleView;
    }

    @Override
    public void refresh(JSONObject param) {
        // Updates must carry their options under "data"; a missing "left" keeps the current left
        // content.
        JSONObject barOptions = param.getJSONObject("data");
        if (barOptions.containsKey("left")) {
            parseLeftInfo(barOptions);
        }
        if (barOptions.containsKey("right")) {
            parseRightInfo(barOptions);
        } else {
            // GONE, so hidden buttons take no space; parseRightInfo also starts from this state.
            rightText.setVisibility(View.GONE);
            rightText2.setVisibility(View.GONE);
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
     * Only the first element of the "left" array is used; any further elements are ignored.
     */
    private void parseLeftInfo(JSONObject param) {
        if (param != null && param.containsKey("left")) {
            JSONArray jsonArray = param.getJSONArray("left");
            JSONObject leftJson = jsonArray.getJSONObject(0);
            String style = leftJson.getString("style");
            // 设置样式
            parserColor(leftJson, leftText);
            if (style.equalsIgnoreCase("text")) {
                String leftString = leftJson.getString("text");
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
                leftText.setText(leftString);
            } else if (style.equalsIgnoreCase("icon")) {
                leftText.setTypeface(mTypeface);
                String leftString = leftJson.getString("icon");
                // An icon style with an empty "icon" falls back to the default back glyph.
                if (!TextUtils.isEmpty(leftString)) {
                    leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                    leftText.setText(leftString);
                } else {
                    leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                    leftText.setText("\uf07d");
                }
            }
            String name = leftJson.getString("name");
            if (!TextUtils.isEmpty(name)) {
                leftButtonName = name;
            }
        } else {
            // No "left" array: shows the default back glyph with the icon typeface.
            leftText.setTypeface(mTypeface);
            leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
            leftText.setText("\uf07d");
        }
    }

    /**
     * Each color is applied only when its key is present and ParserColorUtil accepts it;
     * background and border recolor the view's background drawable, which must be a
     * GradientDrawable, and the border is drawn 2px wide.
     */
    private void parserColor(JSONObject jsonObject, TextView tv) {
        if (jsonObject.containsKey("foregroundColor") && ParserColorUtil.isColorTrue(jsonObject.getString("foregroundColor"))) {
                tv.setTextColor(ParserColorUtil.getColorInt(jsonObject.getString("foregroundColor")));
        }
        if (jsonObject.containsKey("backgroundColor") && ParserColorUtil.isColorTrue(jsonObject.getString("backgroundColor"))) {
                ((GradientDrawable)tv.getBackground()).setColor(ParserColorUtil.getColorInt(jsonObject.getString("backgroundColor")));
        }
        if (jsonObject.containsKey("borderColor") && ParserColorUtil.isColorTrue(jsonObject.getString("borderColor"))) {
                ((GradientDrawable)tv.getBackground()).setStroke(2, ParserColorUtil.getColorInt(jsonObject.getString("borderColor")));
        }
    }

    private void parseRightInfo(JSONObject param) {
        // Both buttons are hidden first, so an array of 0 or more than 2 entries shows none, 1
        // shows only the first and 2 shows both.
        rightText.setVisibility(View.GONE);
        rightText2.setVisibility(View.GONE);
        // A missing "right" array makes size() throw; setParam catches it, and refresh only calls
        // this when the key exists.
        JSONArray jsonArray = param.getJSONArray("right");
        int size = jsonArray.size();
        if (size == 1 || size == 2) {
            JSONObject rightJson = jsonArray.getJSONObject(0);
            String style = rightJson.getString("style");
            rightText.setVisibility(View.VISIBLE);
            // 样式设置
            parserColor(rightJson, rightText);
            String name = rightJson.getString("name");
            // An empty or absent name is reported as "right".
            if (TextUtils.isEmpty(name)) {
                name = "right";
            }
            rightName = name;
            if (style.equalsIgnoreCase("text")) {
                rightText.setTypeface(Typeface.DEFAULT);
                String rightString = rightJson.getString("text");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
                rightText.setText(rightString);
            } else if (style.equalsIgnoreCase("icon")) {
                rightText.setTypeface(mTypeface);
                String str = rightJson.getString("icon");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                rightText.setText(str);
                // 设置默认pic颜色为白色
                if (!rightJson.containsKey("foregroundColor") || !ParserColorUtil.isColorTrue(rightJson.getString("foregroundColor"))) {
                    rightText.setTextColor(Color.WHITE);
                }
            }

            if (size == 2) {
                // 显示第二个按钮
                rightText2.setVisibility(View.VISIBLE);
                JSONObject rightJson2 = jsonArray.getJSONObject(1);
                // 样式设置
                parserColor(rightJson2, rightText2);
                String style2 = rightJson2.getString("style");
                String name2 = rightJson2.getString("name");
                if (TextUtils.isEmpty(name2)) {
                    name2 = "right";
                }
                rightName2 = name2;
                if (style2.equalsIgnoreCase("text")) {
                    rightText2.setTypeface(Typeface.DEFAULT);
                    String rightString = rightJson2.getString("text");
                    rightText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
                    rightText2.setText(rightString);
                } else if (style2.equalsIgnoreCase("icon")) {
                    rightText2.setTypeface(mTypeface);
                    String str = rightJson2.getString("icon");
                    rightText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
                    rightText2.setText(str);
                }
            }
        }

    }

    /**
     * Sends {"button": name}; with no listener registered the tap is dropped.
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
