/*
 * Bridge between Lua and Java. call looks the method name up in a table filled once at class load,
 * and passes the current instance, the name, params and callback to that handler. The handler's
 * string goes back to Lua. jsonCall and jsonCallback go the other way, each invoking one Lua
 * global function with one string. The most recently constructed AppInterface becomes s_instance,
 * so getActivity and every handler see the activity created last.
 */
package org.cocos2dx.lua;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.HashMap;

/**
 * Lua 与 Java 之间的桥：Lua 经 call 调到 Java 的处理者，Java 经 jsonCall / jsonCallback 回调 Lua
 */
public class AppInterface {
    private static final String TAG = "AppInterface";
    private static final HashMap<String, IHandler> s_handlers = new HashMap<>();
    private static AppInterface s_instance;

    static {
        // Only entries added in this static block are callable; a new Lua method needs a new entry
        // here.
        s_handlers.put("agent_get_notch", new HandleAgentGetNotch());
        s_handlers.put("check_media_record", new HandleCheckMediaRecord());
        s_handlers.put("gvoice_set_app_info", new HandleGVoiceSetAppInfo());
        s_handlers.put("send_user_info", new SendUserInfo());
    }

    public AppActivity _activity;

    public AppInterface(AppActivity activity) {
        _activity = activity;
        // Until the first instance is built this is null, so getActivity before then throws
        // NullPointerException.
        s_instance = this;
    }

    public static Cocos2dxActivity getActivity() {
        return s_instance._activity;
    }

    // Lua 调用的入口；未知方法或处理者出错时返回 ""
    public static String call(String method, String params, String callback) {
        IHandler handler = s_handlers.get(method);
        if (handler == null) {
            Log.e(TAG, "unknown method " + method);
            return "";
        }
        try {
            // Any exception from a handler is logged and turned into "", the same answer as an
            // unknown method.
            return handler.handle(s_instance, method, params, callback);
        } catch (Exception e) {
            Log.e(TAG, "call " + method + " failed", e);
            return "";
        }
    }

    // 调用 Lua 全局函数 method，参数为 params
    public static void jsonCall(String method, String params, String callback) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(method, params);
    }

    // 调用 Lua 全局函数 callback，原样传回 result
    public static void jsonCallback(String callback, String method, String result) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(callback, result);
    }
}
