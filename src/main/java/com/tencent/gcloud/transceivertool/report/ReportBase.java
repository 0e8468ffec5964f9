/*
 * A singleton that hands a task type and its result map to TdmReportService.reportEvent as one
 * event, with the type as the event name.
 */
package com.tencent.gcloud.transceivertool.report;

import java.util.HashMap;

import tdm.TdmReportService;

/**
 * 把任务结果作为一个事件交给 TDM 上报
 */
public class ReportBase {
    private static final ReportBase s_instance = new ReportBase();

    public static ReportBase getInstance() {
        return s_instance;
    }

    public void report2Tdm(String type, HashMap<String, String> result) {
        TdmReportService.reportEvent(type, result);
    }
}
