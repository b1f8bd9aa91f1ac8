/*
 * Holds one process-wide AnimationType and forwards every animation lookup to it. It starts with
 * DefaultAnimationType until setType replaces it, and since the instance is shared, one setType
 * call changes the result for all callers. getOpenAnimate and getExitAnimate map a page transition
 * name to the matching enter or exit value.
 */
package com.lantalio.hy.util.animation;

import android.text.TextUtils;

/**
 * 动画工具类
 *
 */
public class HyAnimationUtil implements AnimationType{

    private static final HyAnimationUtil INSANCE = new HyAnimationUtil();

    private AnimationType type = null;

    private HyAnimationUtil(){
        type = new DefaultAnimationType();
    }

    public void setType(AnimationType atype){
        // A null argument is ignored, so type is never null and the forwarding methods cannot hit
        // a null receiver.
        if(atype != null)
            type = atype;
    }

    public static HyAnimationUtil getInstance() {
        return INSANCE;
    }

    @Override
    public int slideInRight() {
        return type.slideInRight();
    }

    @Override
    public int slideOutRight() {
        return type.slideOutRight();
    }

    @Override
    public int slideInLeft() {
        return type.slideInLeft();
    }

    @Override
    public int slideOutLeft() {
        return type.slideOutLeft();
    }

    @Override
    public int slideInBottom() {
        return type.slideInBottom();
    }

    @Override
    public int slideOutBottom() {
        return type.slideOutBottom();
    }

    @Override
    public int slideInNone() {
        return type.slideInNone();
    }

    @Override
    public int slideOutNone() {
        return type.slideOutNone();
    }

    @Override
    public int slideInTop() {
        return type.slideInTop();
    }

    @Override
    public int slideOutTop() {
        return type.slideOutTop();
    }

    @Override
    public int fadeStay() {
        return type.fadeStay();
    }


    public int getOpenAnimate(String param){
        param = TextUtils.isEmpty(param) ? "moveFromRight" : param;
        // Only "moveFromBottom" picks the bottom slide. Empty, null and every other name, e.g.
        // "moveFromTop", fall back to the right slide, so the empty-to-"moveFromRight" default
        // above does not change the outcome.
        return "moveFromBottom".equals(param) ? type.slideInBottom() : type.slideInRight();
    }

    public int getExitAnimate(String param){
        param = TextUtils.isEmpty(param) ? "moveFromRight" : param;
        return "moveFromBottom".equals(param) ? type.slideOutBottom() : type.slideOutRight();
    }
}
