/*
 * Static animation helpers. The activity methods set window transition resources, where 0 means no
 * animation for that side. The header methods slide a HyView by 50dp to reveal or hide a header
 * above it, then report through responseSuccess and record progress in AnimationStatus. getAnimate
 * turns an animation name into enter and exit resource ids.
 */
package com.lantalio.hy.browser.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.lantalio.hy.browser.view.HyView;
import com.lantalio.hy.util.animation.HyAnimationUtil;

/**
 * 动画特效相关工具类
 *
 */
public class AnimationTool {

    public static void activityEnter(Activity activity, int enterAnim){
        activity.overridePendingTransition(enterAnim, 0);
    }

    public static void activityExit(Activity activity, int exitAnim){
        activity.overridePendingTransition(0, exitAnim);
    }

    public static void activityAnimate(Activity activity, int enterAnim, int exitAnim){
        activity.overridePendingTransition(enterAnim, exitAnim);
    }


    /**
     * Makes the view taller by offset and snaps it up by offset at once, so the header is covered.
     * It then animates translationY back to 0, so the content slides down to reveal the header. At
     * the end the extra height is removed again. The view must be a HyView, or the cast at the end
     * throws.
     */
    public static void showHeader(final View view, final View header, int time, final String id, final AnimationStatus animationStatus) {
        // 50dp converted to pixels; at a density of 2.0 this is 100px.
        final float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,
                view.getContext().getResources().getDisplayMetrics());
        header.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int height = view.getHeight();
        layoutParams.height = (int) (height + offset);

        view.setLayoutParams(layoutParams);

        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(view, "translationY", -offset);
        // A zero-length animation applies the starting offset right away, before the visible slide
        // begins.
        hideAnimator.setDuration(0);
        hideAnimator.start();

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0);
        objectAnimator.setDuration(time);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationStatus.setStatus("willShow");
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                int height = view.getHeight();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                layoutParams.height = (int) (height - offset);
                view.setLayoutParams(layoutParams);
                ((HyView)view).responseSuccess(id,null);

                animationStatus.setStatus("show");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Grows the view by offset and slides it up by offset over time, covering the header. At the
     * end it snaps translationY back to 0, hides the header with GONE and removes the extra
     * height, so the layout takes the header's place. Status goes from "willHide" to "hide".
     */
    public static void hideHeader(final View view, final View header, int time, final String id, final AnimationStatus animationStatus) {

        final float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,
                view.getContext().getResources().getDisplayMetrics());

        int height = view.getHeight();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (height + offset);
        view.setLayoutParams(layoutParams);

        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", -offset);
        objectAnimator.setDuration(time);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationStatus.setStatus("willHide");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0);
                animator.setDuration(0);
                animator.start();

                header.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int height = view.getHeight();
                layoutParams.height = (int) (height - offset);
                view.setLayoutParams(layoutParams);

                ((HyView)view).responseSuccess(id,null);

                animationStatus.setStatus("hide");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Returns {enter, exit} resource ids from HyAnimationUtil. An empty, null or unrecognised name
     * uses the slide-from-right pair.
     */
    public static int[] getAnimate(String animate){
        int[] anims = new int[2];
        HyAnimationUtil hyAnimationUtil =
                HyAnimationUtil.getInstance();

        if(TextUtils.isEmpty(animate)){
            animate = "moveFromRight";
        }
        if("moveFromBottom".equals(animate)){
            anims[0] = hyAnimationUtil.slideInBottom();
            anims[1] = hyAnimationUtil.slideOutBottom();
        } else if("moveFromTop".equals(animate)){
            anims[0] = hyAnimationUtil.slideInTop();
            anims[1] = hyAnimationUtil.slideOutTop();
        } else if("moveFromLeft".equals(animate)){
            anims[0] = hyAnimationUtil.slideInLeft();
            anims[1] = hyAnimationUtil.slideOutLeft();
        } else if("none".equals(animate)){
            anims[0] = hyAnimationUtil.slideInNone();
            anims[1] = hyAnimationUtil.slideOutNone();
        } else { //moveFromRight
            anims[0] = hyAnimationUtil.slideInRight();
            anims[1] = hyAnimationUtil.slideOutRight();
        }
        return anims;
    }

}
