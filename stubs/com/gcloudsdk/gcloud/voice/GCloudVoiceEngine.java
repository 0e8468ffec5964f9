// Stand-in for the GVoice voice service's engine, which is not part of this project. It keeps what
// it is given, logs each call (tag "GCloudVoiceEngine") and answers 0; no voice room is joined,
// so it never calls the notify object.
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
    private static final String TAG = "GCloudVoiceEngine";
    private static final GCloudVoiceEngine s_instance = new GCloudVoiceEngine();

    public Context context;
    public Activity activity;
    public String appID;
    public String appKey;
    public String openID;
    public int mode;
    public IGCloudVoiceNotify notify;

    public static GCloudVoiceEngine getInstance() {
        return s_instance;
    }

    public int init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        Log.d(TAG, "init");
        return 0;
    }

    public int SetAppInfo(String appID, String appKey, String openID) {
        this.appID = appID;
        this.appKey = appKey;
        this.openID = openID;
        Log.d(TAG, "SetAppInfo " + appID + " " + openID);
        return 0;
    }

    public int Init() {
        Log.d(TAG, "Init");
        return 0;
    }

    public int SetMode(int mode) {
        this.mode = mode;
        Log.d(TAG, "SetMode " + mode);
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        Log.d(TAG, "SetNotify");
        return 0;
    }

    /**
     * This stub only logs and returns 0; the real engine's Poll dispatches pending callbacks to
     * the registered notify object, which this stub never calls.
     */
    public int Poll() {
        Log.v(TAG, "Poll");
        return 0;
    }
}
