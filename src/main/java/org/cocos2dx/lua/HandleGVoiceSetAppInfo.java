/*
 * Sets up the voice engine from manifest meta-data, hooks GVoiceNotify to it and returns the
 * SetNotify result as a string. The steps run in a fixed order: init with the activity, then
 * SetAppInfo with the game id, key and the Lua params, then Init, SetMode(0) and SetNotify. The
 * activity's poll starts only when SetNotify returns 0.
 */
package org.cocos2dx.lua;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;

import org.cocos2dx.gvoice.GVoiceNotify;

class HandleGVoiceSetAppInfo implements IHandler {
    @Override
    public String handle(AppInterface ai, String method, String params, String callback) throws Exception {
        GCloudVoiceEngine mGCloudVoiceEngine = GCloudVoiceEngine.getInstance();
        PackageManager packageManager = ai._activity.getPackageManager();
        String packageName = ai._activity.getPackageName();
        String strGameId = "";
        String strGameKey = "";
        try {
            // The returned info is unused; this call matters only because it can throw
            // NameNotFoundException, which leaves id and key as "" and lets setup continue.
            packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            strGameId = appInfo.metaData.getString("GCloud.GCloud.GameId");
            strGameKey = appInfo.metaData.getString("GCloud.GCloud.GameKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mGCloudVoiceEngine.init(ai._activity, ai._activity);
        int iRet = mGCloudVoiceEngine.SetAppInfo(strGameId, strGameKey, params);

        Log.d("bg_gvoice", strGameId + "  " + params);
        Log.d("bg_gvoice", "SetAppInfo = " + iRet);


        // This flag is set before Init runs and regardless of the SetAppInfo result.
        ai._activity.isGVoiceInited = true;

        int iInit = mGCloudVoiceEngine.Init();
        Log.d("bg_gvoice", "Init = " + iInit);

        mGCloudVoiceEngine.SetMode(0);
        int iNotify = mGCloudVoiceEngine.SetNotify(new GVoiceNotify(ai));
        if (iNotify == 0) {
            ai._activity.m_gVoicePoll.Start();
        }
        Log.d("bg_gvoice", iNotify + "");
        return iNotify + "";
    }
}
