// Stand-in for the GVoice voice service's callback interface: the callbacks that
// org.cocos2dx.gvoice.GVoiceNotify implements.
package com.gcloudsdk.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnEnableMagicVoice(int code, String roomName, String magicType, boolean enable);

    void OnEnableTranslate(int code, String roomName, int translateType);

    void OnEvent(int eventId, String eventInfo);

    void OnJoinRoom(int completeCode, String roomName, int memberID);

    void OnMemberVoice(String roomName, int memberId, int status);

    void OnMemberVoice(int[] members, int count);

    void OnPlayRecordedFile(int code, String filePath);

    void OnQuitRoom(int completeCode, String roomName);

    void OnRSTS(int code, int srcLang, int targetLang, String srcText, String targetText, String targetFileID, int targetFileLen);

    void OnRealTimeTranslateText(String roomName, int memberId, String sessionID, int seq, String text);

    void OnRecording(char[] data, int length);

    void OnRoleChanged(int completeCode, String roomName, int memberId, int role);

    void OnSpeechToText(int code, String fileID, String result);

    void OnSpeechTranslate(int code, String srcFileID, String srcText, String targetFileID, int targetFileLen);

    void OnStatusUpdate(int completeCode, String roomName, int memberId);

    void OnStreamSpeechToText(int code, int remainFlag, String fileID, String speechText);

    void OnTextToSpeech(int code, String text, int lang, String fileID);

    void OnUploadFile(int code, String filePath, String fileID);
}
