/*
 * Receives voice SDK callbacks and turns the room ones into JSON messages for the Lua layer. The
 * join, quit, member voice, role change and status update callbacks each queue a Runnable on the
 * GL thread. That Runnable builds a JSON object whose "fun" key names the event and passes its
 * text to AppInterface.jsonCallback under "call_gvoice_call_back". The other callbacks only write
 * to the "bg_gvoice" log. Lua code must branch on "fun" and read each event's own key names, which
 * differ between events, for example "code" versus "completeCode" and "memberID" versus
 * "memberId".
 */
package org.cocos2dx.gvoice;

import android.util.Log;

import com.gcloudsdk.gcloud.voice.IGCloudVoiceNotify;

import org.cocos2dx.lua.AppInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GVoice 回调接口，房间相关事件转发给 Lua 层
 */
public class GVoiceNotify implements IGCloudVoiceNotify {
    private AppInterface _appInterface;

    public GVoiceNotify() {
    }

    /**
     * HandleGVoiceSetAppInfo builds the notifier through this constructor, passing its
     * AppInterface.
     */
    public GVoiceNotify(AppInterface appInterface) {
        _appInterface = appInterface;
    }

    @Override
    public void OnApplyMessageKey(int code) {
        String strLog = "";
        // Only the exact code 12289 is logged as success; any other value is logged as an error
        // with the code attached, and in neither case is anything forwarded to Lua.
        if (code == 12289) {
            strLog = "OnApplyMessageKey 成功";
        } else {
            strLog = "OnApplyMessageKey 遇到错误\t" + "Code: " + code + "\t";
        }

        Log.d("bg_gvoice", "OnApplyMessageKey " + strLog);
    }

    @Override
    public void OnDownloadFile(int i, String s, String s1) {
        Log.d("bg_gvoice", "OnDownloadFile");

    }

    @Override
    public void OnEnableMagicVoice(int i, String s, String s1, boolean b) {
        Log.d("bg_gvoice", "OnEnableMagicVoice");

    }

    @Override
    public void OnEnableTranslate(int i, String s, int i1) {

        Log.d("bg_gvoice", "OnEnableTranslate");
    }

    @Override
    public void OnEvent(int EventId, String EventInfo) {
        // Id and info are joined with tabs into one line, e.g. EventId 5 and info "x" give
        // "OnEvent: \tEventId: 5\tEventInfo: x\t", which is prefixed again with "OnEvent " when
        // logged.
        String strLog = "OnEvent: " + "\t";
        strLog += "EventId: " + EventId + "\t";
        strLog += "EventInfo: " + EventInfo + "\t";

        Log.d("bg_gvoice", "OnEvent " + strLog);
    }

    @Override
    public void OnJoinRoom(final int completeCode, final String roomName, final int memberID) {
        // The JSON is built and sent inside a Runnable queued with runOnGLThread, so the Lua
        // callback runs on the GL thread rather than the thread that delivered this callback; the
        // parameters are final so the anonymous class can capture them.
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                try {
                    // Unlike the other room events, the result goes under "code" and the member
                    // under "memberID" with a capital D.
                    jsonConfig.put("fun", "OnJoinRoom");
                    jsonConfig.put("code", completeCode);
                    jsonConfig.put("roomName", roomName);
                    jsonConfig.put("memberID", memberID);
                    // If any put above throws, this send is skipped and only the stack trace is
                    // printed, so Lua never hears of the event.
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void OnMemberVoice(final String roomName, final int memberId, final int status) {
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                try {
                    // The per-member overload is tagged "OnMemberVoice2" so Lua can tell it apart
                    // from the array overload, which uses "OnMemberVoice".
                    jsonConfig.put("fun", "OnMemberVoice2");
                    jsonConfig.put("roomName", roomName);
                    jsonConfig.put("memberId", memberId);
                    jsonConfig.put("status", status);
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void OnMemberVoice(final int[] members, final int count) {
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonConfig.put("fun", "OnMemberVoice");
                    // The array is read when the Runnable runs, and every element is copied, so
                    // its length, not count, decides how many ids reach Lua; e.g. members {3, 7}
                    // with count 1 gives "members":[3,7],"count":1.
                    for (int i = 0; i < members.length; i++) {
                        jsonArray.put(members[i]);
                    }
                    jsonConfig.put("members", jsonArray);
                    jsonConfig.put("count", count);
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void OnPlayRecordedFile(int i, String s) {
        Log.d("bg_gvoice", "OnPlayRecordedFile");

    }

    @Override
    public void OnQuitRoom(final int completeCode, final String roomName) {
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                try {
                    jsonConfig.put("fun", "OnQuitRoom");
                    // Quit reports its result under "completeCode", not "code" as join does.
                    jsonConfig.put("completeCode", completeCode);
                    jsonConfig.put("roomName", roomName);
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void OnRSTS(int i, int i1, int i2, String s, String s1, String s2, int i3) {
        Log.d("bg_gvoice", "OnRSTS");

    }

    @Override
    public void OnRealTimeTranslateText(String s, int i, String s1, int i1, String s2) {
        Log.d("bg_gvoice", "OnRealTimeTranslateText");

    }

    /**
     * The recorded chars buffer and its length are not read.
     */
    @Override
    public void OnRecording(char[] chars, int i) {
        Log.d("bg_gvoice", "OnRecording");

    }

    /**
     * Role is forwarded as the raw int from the SDK, next to the room name and member id.
     */
    @Override
    public void OnRoleChanged(final int completeCode, final String roomName, final int memberId, final int role) {
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                try {
                    jsonConfig.put("fun", "OnRoleChanged");
                    jsonConfig.put("completeCode", completeCode);
                    jsonConfig.put("roomName", roomName);
                    jsonConfig.put("memberId", memberId);
                    jsonConfig.put("role", role);
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void OnSpeechToText(int i, String s, String s1) {
        Log.d("bg_gvoice", "OnSpeechToText");

    }

    @Override
    public void OnSpeechTranslate(int i, String s, String s1, String s2, int i1) {
        Log.d("bg_gvoice", "OnSpeechTranslate");

    }

    /**
     * Carries the same three values as OnJoinRoom but under the keys "completeCode" and
     * "memberId".
     */
    @Override
    public void OnStatusUpdate(final int completeCode, final String roomName, final int memberId) {
        AppInterface.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonConfig = new JSONObject();
                try {
                    jsonConfig.put("fun", "OnStatusUpdate");
                    jsonConfig.put("completeCode", completeCode);
                    jsonConfig.put("roomName", roomName);
                    jsonConfig.put("memberId", memberId);
                    AppInterface.jsonCallback("call_gvoice_call_back", "", jsonConfig.toString());
                    Log.d("bg_gvoice", jsonConfig.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Recognized speech text and file id arrive here but are dropped after the name is logged.
     */
    @Override
    public void OnStreamSpeechToText(int code, int remain_flag, String fileid, String speechText) {
        Log.d("bg_gvoice", "OnStreamSpeechToText");

    }

    @Override
    public void OnTextToSpeech(int i, String s, int i1, String s1) {
        Log.d("bg_gvoice", "OnTextToSpeech");

    }

    @Override
    public void OnUploadFile(int i, String s, String s1) {
        Log.d("bg_gvoice", "OnUploadFile");

    }

}
