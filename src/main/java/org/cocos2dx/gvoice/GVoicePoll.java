/*
 * Once Start is called, calls GCloudVoiceEngine.Poll on the main thread about every 100 ms,
 * forever, because each run posts itself again.
 */
package org.cocos2dx.gvoice;

import android.os.Handler;
import android.os.Looper;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;

/**
 * 在主线程上定时调用 GVoice 的 Poll，回调由 Poll 派发
 */
public class GVoicePoll {
    private static final long POLL_PERIOD_MS = 100;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_poll = new Runnable() {
        @Override
        public void run() {
            GCloudVoiceEngine.getInstance().Poll();
            // Reposting after Poll returns makes the gap 100 ms plus Poll's own run time; each
            // Start call adds another chain.
            m_handler.postDelayed(this, POLL_PERIOD_MS);
        }
    };

    public void Start() {
        m_handler.postDelayed(m_poll, POLL_PERIOD_MS);
    }
}
