/*
 * Answers a Lua query with the screen size in pixels and any notch rectangles as one JSON string.
 * It reads the current activity's display metrics and the notch info kept on AppActivity, and
 * returns "" if building the JSON fails.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 返回屏幕尺寸和刘海区域信息
class HandleAgentGetNotch implements IHandler {
    @Override
    public String handle(AppInterface ai, String method, String params, String callback) throws Exception {
        String strRet = "";
        Activity activity = AppInterface.getActivity();
        // Assumes the current activity is an AppActivity; any other type throws ClassCastException
        // out of handle.
        AppActivity appactivity = (AppActivity) activity;

        try {
            DisplayMetrics dm2 = activity.getResources().getDisplayMetrics();
            JSONArray screenArray = new JSONArray();
            screenArray.put(dm2.widthPixels);
            screenArray.put(dm2.heightPixels);

            JSONArray notchArray = new JSONArray();
            JSONObject jObj = new JSONObject();
            boolean hasNotch = false;

            // hasNotch is reported true only when the info exists, flags a notch and has a
            // rectangle list; a true flag with a null list is reported as false with an empty
            // notch array.
            if (appactivity.m_notchScreenInfo != null && appactivity.m_notchScreenInfo.hasNotch && appactivity.m_notchScreenInfo.notchRects != null) {
                hasNotch = appactivity.m_notchScreenInfo.hasNotch;
                Rect rect;

                for (int k = 0; k < appactivity.m_notchScreenInfo.notchRects.size(); k++) {
                    rect = appactivity.m_notchScreenInfo.notchRects.get(k);
                    // Each rectangle adds four ints in the order left, top, right, bottom, so two
                    // rects give eight numbers, e.g. [0,0,200,80,880,0,1080,80].
                    notchArray.put(rect.left);
                    notchArray.put(rect.top);
                    notchArray.put(rect.right);
                    notchArray.put(rect.bottom);
                }
            }
            jObj.put("notch", notchArray);
            jObj.put("hasNotch", hasNotch);
            jObj.put("screen", screenArray);


            strRet = jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strRet;
    }
}
