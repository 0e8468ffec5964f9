/*
 * Error codes whose integer key, from getKey, is what tasks store in errorCode; SUCCESS is 0.
 */
package com.tencent.gcloud.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(1),
    ERROR_STATUS_UNSUPPORT(2),
    ERROR_TASK_OVER_MAXIMUM(3),
    ERROR_TASK_FAIL_UNKNOWN(4),
    ERROR_PROCESS_EXECUTE_READ(5);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
