/*
 * Holds the shared log tag, the fallback values for ping and trace parameters, and the cap on how
 * many times a task may run.
 */
package com.tencent.gcloud.transceivertool.constant;

public class ConfigConsts {
    public static final String LOG_TAG = "TransceiverTool";

    public static final int DEFAULT_PING_COUNT = 10;       //ping次数
    public static final int DEFAULT_PING_DURATION = 20;    //ping运行时长(秒)
    public static final int DEFAULT_PING_SIZE = 32;        //发包大小
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;  //最大跳数
    public static final int DEFAULT_TRACERT_METHOD = 1;    //遇到无应答的一跳即结束
    public static final int MAX_EXECUTE_COUNT = 3;         //任务最多执行次数
}
