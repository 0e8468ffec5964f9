/*
 * AppActivity sets hasNotch only together with a non-empty notchRects list.
 */
package org.cocos2dx.lua;

import android.graphics.Rect;

import java.util.List;

// 刘海屏信息
public class NotchScreenInfo {
    public boolean hasNotch;
    public List<Rect> notchRects;
}
