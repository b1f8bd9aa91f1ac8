/*
 * Maps each slide and fade direction of the AnimationType contract to an animation resource in
 * this module's R.anim, so the browser layer can fetch transition resources by direction alone.
 */
package com.lantalio.hy.browserfree;

import com.lantalio.hy.util.animation.AnimationType;

public class AnimationTypeImpl implements AnimationType {

    @Override
    public int slideInRight() {
        return R.anim.spider_slide_in_right;
    }

    @Override
    public int slideOutRight() {
        return R.anim.spider_slide_out_right;
    }

    @Override
    public int slideInLeft() {
        return R.anim.spider_slide_in_left;
    }

    @Override
    public int slideOutLeft() {
        return R.anim.spider_slide_out_left;
    }

    @Override
    public int slideInBottom() {
        return R.anim.spider_side_in_from_bottom;
    }

    @Override
    public int slideOutBottom() {
        return R.anim.spider_side_out_to_bottom;
    }

    /**
     * Both "None" directions return 0, which is not a valid Android resource id, so they name no
     * animation resource at all.
     */
    @Override
    public int slideInNone() {
        return 0;
    }

    @Override
    public int slideOutNone() {
        return 0;
    }

    @Override
    public int slideInTop() {
        return R.anim.spider_side_in_from_top;
    }

    @Override
    public int slideOutTop() {
        return R.anim.spider_side_out_to_top;
    }

    @Override
    public int fadeStay() {
        return R.anim.spider_fade_stay;
    }

}
