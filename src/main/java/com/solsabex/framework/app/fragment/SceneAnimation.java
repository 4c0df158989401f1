/*
 * Names the scene transitions: none, a right-to-left push, or a bottom-to-top push.
 */
package com.solsabex.framework.app.fragment;

/**
 * 定义的常用的Scene切换动画
 */
public enum SceneAnimation {
    ANIM_NONE,                  // 新进入的Scene没有动画效果
    RIGHT_TO_LEFT,              // 新的Scene放在老的Scene的右侧，并向左推出，反之类似
    BOTTOM_TO_TOP               // 新的Scene将从下向上推出来
}
