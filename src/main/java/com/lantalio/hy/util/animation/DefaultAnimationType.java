/*
 * Fallback AnimationType that HyAnimationUtil installs in its constructor. Each of its eleven
 * methods returns 0, so until setType supplies another type, every slide and fade lookup yields 0,
 * including getOpenAnimate and getExitAnimate.
 */
package com.lantalio.hy.util.animation;

public class DefaultAnimationType implements AnimationType {
    @Override
    public int slideInRight() {
        return 0;
    }

    @Override
    public int slideOutRight() {
        return 0;
    }

    @Override
    public int slideInLeft() {
        return 0;
    }

    @Override
    public int slideOutLeft() {
        return 0;
    }

    @Override
    public int slideInBottom() {
        return 0;
    }

    @Override
    public int slideOutBottom() {
        return 0;
    }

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
        return 0;
    }

    @Override
    public int slideOutTop() {
        return 0;
    }

    @Override
    public int fadeStay() {
        return 0;
    }
}
