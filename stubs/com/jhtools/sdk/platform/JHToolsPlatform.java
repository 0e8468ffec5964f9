// Stand-in for the channel SDK's platform (com.jhtools.sdk.platform.JHToolsPlatform), which is not
// part of this project: submitExtraData logs every field it got (tag "JHToolsPlatform").
package com.jhtools.sdk.platform;

import android.util.Log;

import com.jhtools.sdk.JHToolsUserExtraData;

public class JHToolsPlatform {
    private static final JHToolsPlatform s_instance = new JHToolsPlatform();

    public static JHToolsPlatform getInstance() {
        return s_instance;
    }

    public void submitExtraData(JHToolsUserExtraData data) {
        Log.i("JHToolsPlatform", "submitExtraData " + data);
    }
}
