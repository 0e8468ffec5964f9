// Stand-in for the cocos2d-x engine's Lua bridge. There is no Lua VM here: a call to a Lua global
// function is logged (tag "Cocos2dxLuaJavaBridge", "<function> <value>") and answers 0.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    /**
     * In the engine this is a native method that calls the Lua function.
     */
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
        return 0;
    }
}
