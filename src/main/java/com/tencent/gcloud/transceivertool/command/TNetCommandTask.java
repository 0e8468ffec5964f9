/*
 * Base type for diagnostic tasks. data holds the input parameters and result holds the fields to
 * report. status and errorCode hold the integer keys of TaskStatus and ErrorCode, not the enums.
 * TransceiverManager's worker calls executeTask and then reportResult on each queued task.
 */
package com.tencent.gcloud.transceivertool.command;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;

import java.util.HashMap;

/**
 * 网络诊断任务的基类：由 TransceiverManager 依次 executeTask 然后 reportResult
 */
public abstract class TNetCommandTask {
    protected static final String TAG = ConfigConsts.LOG_TAG;

    public String name;                     //任务名称
    public long taskID;                     //任务id
    public String type;                     //任务类型
    public HashMap<String, String> data;    //任务数据
    public HashMap<String, String> result;  //上报结果
    public int status = TaskStatus.TODO.getKey();
    public int errorCode = ErrorCode.SUCCESS.getKey();
    public int executeCount = 0;            //已执行次数

    public abstract boolean checkParamValid();

    public abstract void executeTask();

    public abstract void reportResult();
}
