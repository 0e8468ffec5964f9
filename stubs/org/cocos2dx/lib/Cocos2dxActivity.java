// Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which is not part
// of this project. There is no GL thread here: runOnGLThread runs the task at once.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    /**
     * Unlike this stub, cocos2d-x queues the task for its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
