/*
 * Starts media recording through Lua's "call_realstart_media_record" and returns "" only when the
 * record-audio permission is held; otherwise it requests that permission with request code 1 and
 * returns "false".
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

class HandleCheckMediaRecord implements IHandler {
    @Override
    public String handle(AppInterface ai, String method, String params, String callback) throws Exception {
        // 没有录音权限时先申请权限
        if (ActivityCompat.checkSelfPermission(ai._activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ai._activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return "false";
        }
        AppInterface.jsonCall("call_realstart_media_record", "", "");
        return "";
    }
}
