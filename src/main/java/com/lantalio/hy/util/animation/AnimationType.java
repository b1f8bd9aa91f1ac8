package com.lantalio.hy.util.animation;

/**
 * Animation resource ids for opening and closing pages. 0 means no animation.
 */
public interface AnimationType {

    int slideInRight();

    int slideOutRight();

    int slideInLeft();

    int slideOutLeft();

    int slideInBottom();

    int slideOutBottom();

    int slideInNone();

    int slideOutNone();

    int slideInTop();

    int slideOutTop();

    int fadeStay();
}
