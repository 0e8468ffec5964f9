// Stand-in for the TDM report service that ReportBase.report2Tdm hands each event to, which is not
// part of this project: it logs the event name and each field (tag "TdmReportService").
package tdm;

import android.util.Log;

import java.util.Map;

public class TdmReportService {
    public static void reportEvent(String eventName, Map<String, String> fields) {
        Log.i("TdmReportService", eventName + " " + fields);
    }
}
