/*
 * Game activity that, on creation, registers itself with AppInterface and prepares a GVoicePoll
 * without starting it. It then records the display cutout each time window insets are applied to
 * the decor view. Each insets pass builds a fresh NotchScreenInfo and swaps it in whole, so a
 * reader of m_notchScreenInfo sees either the old or the new info.
 */
package org.cocos2dx.lua;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.cocos2dx.gvoice.GVoicePoll;
import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.List;

public class AppActivity extends Cocos2dxActivity {
    // 窗口 insets 到来之前为 null
    public NotchScreenInfo m_notchScreenInfo;
    public boolean isGVoiceInited = false;
    public GVoicePoll m_gVoicePoll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor stores this activity in AppInterface's static instance, so the new
        // object need not be kept here.
        new AppInterface(this);
        m_gVoicePoll = new GVoicePoll();

        // 刘海区域从窗口 insets 的 DisplayCutout 读出
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                NotchScreenInfo info = new NotchScreenInfo();
                DisplayCutout cutout = insets.getDisplayCutout();
                List<Rect> rects = cutout == null ? null : cutout.getBoundingRects();
                // No cutout, or one with no bounding rects, leaves hasNotch false and notchRects
                // null.
                if (rects != null && !rects.isEmpty()) {
                    info.hasNotch = true;
                    info.notchRects = rects;
                }
                m_notchScreenInfo = info;
                // Passing the insets on to the view's default handling keeps the normal insets
                // processing after the cutout is read.
                return v.onApplyWindowInsets(insets);
            }
        });
    }
}
