/*
 * Launches AppActivity through Robolectric with the package's launcher intent and drives each
 * AppInterface.call method as Lua would. Effects are checked through Robolectric shadows and
 * through log lines written under the tags Cocos2dxLuaJavaBridge, GCloudVoiceEngine,
 * JHToolsPlatform and bg_gvoice. AppInterface keeps a static instance, so each test's freshly
 * launched activity replaces the previous one before any call is made. A Lua call is logged as the
 * function name, a space, then the value, which luaCall splits apart.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.dorletix.funyouxi.R;
import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Each job through the AppActivity that Android launches and AppInterface.call as the engine's Lua
// bridge calls it; what the stand-ins got is read from their log lines.
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private Application app;
    private AppActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, and onCreate builds the
        // AppInterface that the calls below use.
        activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    // The JSON that Lua's global function got, from the engine stand-in's "<function> <value>" line.
    private static JSONObject luaCall(String function, int index) throws Exception {
        List<String> calls = new ArrayList<>();
        for (String msg : logs("Cocos2dxLuaJavaBridge")) {
            // The trailing space keeps a function from matching another whose name only starts
            // with it.
            if (msg.startsWith(function + " ")) {
                calls.add(msg.substring(function.length() + 1));
            }
        }
        // index counts only this function's calls; asking past the last one throws
        // IndexOutOfBoundsException.
        return new JSONObject(calls.get(index));
    }

    @Test
    public void startsAsLauncherActivityAndAnswersUnknownMethodsWithEmpty() {
        // Fails unless the manifest declares AppActivity as the launcher activity.
        assertEquals(AppActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertTrue(AppInterface.getActivity() == activity);
        assertEquals("", AppInterface.call("no_such_method", "", ""));
    }

    @Test
    public void notchGivesScreenSizeThenCutoutRects() throws Exception {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // With no cutout yet, the answer has hasNotch false, an empty notch array, and screen as
        // [width, height] in pixels.
        JSONObject before = new JSONObject(AppInterface.call("agent_get_notch", "", ""));
        assertEquals(0, before.getJSONArray("notch").length());
        assertFalse(before.getBoolean("hasNotch"));
        assertEquals("[" + dm.widthPixels + "," + dm.heightPixels + "]", before.getJSONArray("screen").toString());

        // Safe inset 80 at the top, plus a left rect and a top rect. getBoundingRects yields them
        // left first, then top, so the notch array below reads 0,200,30,300 then 100,0,220,80.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0),
                new Rect(0, 200, 30, 300), new Rect(100, 0, 220, 80), null, null);
        // Dispatching straight to the decor view fires the listener AppActivity installed, which
        // replaces m_notchScreenInfo.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());

        JSONObject after = new JSONObject(AppInterface.call("agent_get_notch", "", ""));
        assertTrue(after.getBoolean("hasNotch"));
        assertEquals("[0,200,30,300,100,0,220,80]", after.getJSONArray("notch").toString());
    }

    @Test
    public void mediaRecordAsksForPermissionThenStartsRecording() {
        // Without the permission, the call answers "false" and asks for RECORD_AUDIO with request
        // code 1, and nothing reaches Lua.
        assertEquals("false", AppInterface.call("check_media_record", "", ""));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertTrue(logs("Cocos2dxLuaJavaBridge").isEmpty());

        // Once granted, the call answers "" and invokes the Lua global call_realstart_media_record
        // with an empty value, hence the trailing space in the log line.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("", AppInterface.call("check_media_record", "", ""));
        assertEquals(Arrays.asList("call_realstart_media_record "), logs("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void gvoiceSetupReadsManifestIdsAndStartsPolling() {
        // params carries the open id "player-42", and the call answers "0".
        assertEquals("0", AppInterface.call("gvoice_set_app_info", "player-42", ""));
        assertTrue(activity.isGVoiceInited);
        // The bg_gvoice line is the game id, two spaces, then the open id, all taken from string
        // resources and params.
        assertTrue(logs("bg_gvoice").contains(app.getString(R.string.gcloud_game_id) + "  player-42"));
        assertEquals(app.getString(R.string.gcloud_game_key), GCloudVoiceEngine.getInstance().appKey);
        assertEquals(0, GCloudVoiceEngine.getInstance().mode);

        // Idling the main looper for a second lets the 100 ms poll run several times.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(logs("GCloudVoiceEngine").contains("Poll"));
    }

    @Test
    public void roleInfoReachesChannelSdkOnlyWhenComplete() throws Exception {
        JSONObject role = new JSONObject("{\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"12\","
                + "\"zone_id\":\"5\",\"server_name\":\"S5\",\"money_yb\":\"300\",\"role_createtime\":\"1700000000\","
                + "\"data_type\":\"1\"}");
        // Complete role data answers "" and submits one record. money_yb becomes moneyNum, zone_id
        // becomes serverID and role_createtime becomes roleCreateTime, while dataType is 3
        // although data_type is "1".
        assertEquals("", AppInterface.call("send_user_info", role.toString(), ""));
        String submitted = logs("JHToolsPlatform").get(0);
        // Each field ends in a space so "roleID=r1" cannot match a longer value; serverName is
        // last and has none.
        for (String field : new String[]{"dataType=3 ", "moneyNum=300 ", "roleCreateTime=1700000000 ", "roleID=r1 ",
                "roleName=Hero ", "roleLevel=12 ", "serverID=5 ", "serverName=S5"}) {
            assertTrue(submitted, submitted.contains(field));
        }

        role.remove("role_name");
        // Without role_name nothing is submitted, so the count stays at one.
        AppInterface.call("send_user_info", role.toString(), "");
        assertEquals(1, logs("JHToolsPlatform").size());

        // The engine calls from its GL thread, so a balance that is no whole number fails on the UI thread.
        role.put("role_name", "Hero").put("money_yb", "12.5");
        Thread glThread = new Thread(() -> AppInterface.call("send_user_info", role.toString(), ""));
        glThread.start();
        glThread.join();
        // Runs whatever the call posted to the main thread, so the count below reflects the
        // attempt having actually run.
        ShadowLooper.idleMainLooper();
        assertEquals(1, logs("JHToolsPlatform").size());
    }

    @Test
    public void voiceRoomEventsReachLua() throws Exception {
        AppInterface.call("gvoice_set_app_info", "player-42", "");
        // The test invokes the notify object that gvoice_set_app_info registered, as the voice
        // engine would on an event.
        GCloudVoiceEngine.getInstance().notify.OnJoinRoom(0, "room1", 7);
        GCloudVoiceEngine.getInstance().notify.OnMemberVoice(new int[]{3, 9}, 2);

        // Each callback reaches the Lua global call_gvoice_call_back as one JSON object with the
        // callback's name in "fun"; index 0 is the first such call.
        JSONObject join = luaCall("call_gvoice_call_back", 0);
        assertEquals("OnJoinRoom", join.getString("fun"));
        assertEquals(0, join.getInt("code"));
        assertEquals("room1", join.getString("roomName"));
        assertEquals(7, join.getInt("memberID"));

        JSONObject voice = luaCall("call_gvoice_call_back", 1);
        assertEquals("OnMemberVoice", voice.getString("fun"));
        assertEquals("[3,9]", voice.getJSONArray("members").toString());
        assertEquals(2, voice.getInt("count"));
    }
}
