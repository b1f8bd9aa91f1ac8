/*
 * Handles statusbar.setColor by parsing the page's color string and applying it to the hosting
 * activity's status bar through ImmersiveStatusBarUtils. A color that cannot be parsed replies
 * 10004.
 */
package com.lantalio.hy.plugin.statusbar;

import android.app.Activity;
import android.graphics.Color;

import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.tools.ImmersiveStatusBarUtils;

/**
 * 设置状态栏颜色，{"color":"#RRGGBB"}或"#AARRGGBB"
 */
public class StatusBarPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "statusbar.setColor")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        String color = jsResponse.getContextParam().data.getString("color");
        int colorInt;
        try {
            // parseColor accepts #RRGGBB, #AARRGGBB and some color names such as "red"; for
            // example, "#80FF0000" is half-transparent red.
            colorInt = Color.parseColor(color);
        } catch (Exception e) {
            // null, empty or not a colour
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        // The web view's context must be an Activity for this cast to succeed.
        ImmersiveStatusBarUtils.setStatusBarBgColorAndOffset((Activity) jsResponse.getContextParam().hyView.getContext(), colorInt);
        jsResponse.success(null);
    }
}
