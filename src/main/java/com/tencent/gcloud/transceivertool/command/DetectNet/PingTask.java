/*
 * Runs a ping diagnostic against one host and collects the figures into the `result` map for
 * reporting. `executeTask` advances the task status and normalizes the parameters through
 * `checkParamValid`. It then resolves the host through local DNS, keeps the first IPv4 and first
 * IPv6 address, and calls `doPingCmd`. `doPingCmd` starts the system `ping` or `ping6` process,
 * gathers its output and fills `result` through `parseDetailFromPing`. In "all" mode with both
 * address families, IPv4 is pinged here and IPv6 is handed to a new `PingTask` queued on
 * `TransceiverManager`. `reportResult` sends `result` once the status is final, then marks it
 * `UPLOAD` so it is sent once.
 */
package com.tencent.gcloud.transceivertool.command.DetectNet;

import com.tencent.gcloud.transceivertool.TransceiverManager;
import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.constant.ErrorCode;
import com.tencent.gcloud.transceivertool.constant.TaskStatus;
import com.tencent.gcloud.transceivertool.report.ReportBase;
import com.tencent.gcloud.transceivertool.util.CosSigUtil;
import com.tencent.gcloud.transceivertool.util.LogUtil;
import com.tencent.gcloud.transceivertool.util.NetUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ping 网络诊断任务
 */
public class PingTask extends TNetCommandTask {
    /**
     * Set once the IPv6 follow-up task has been queued, so a REDO run of this same object does not
     * queue a second one.
     */
    private boolean hasDevided     = false;


    /**
     * 初始化任务
     * @param name       任务名称
     * @param taskid     任务id
     * @param type       任务类型
     * @param data       任务数据
     */
    public PingTask(String name, long taskid, String type, HashMap<String, String> data) {
        this.name = name;
        this.taskID = taskid;
        this.type = type;
        // Copies the caller's map into a new one, so the defaults that `checkParamValid` writes
        // back (count, duration, size, v4v6) change only this task's copy.
        this.data = new HashMap<>();
        this.data.putAll(data);

        // Every reported key starts as an empty string, so the report always carries the same key
        // set even when DNS fails or no ping runs.
        result = new HashMap<>();
        result.put("taskid",           String.valueOf(taskID));  //任务ID
        result.put("event_id",         CosSigUtil.getUUID());    //事件ID
        result.put("event_type",       name);                    //事件类型
        result.put("client_type",      "");                      //两栈类型
        result.put("client_iptype",    "");                      //客户端ip栈
        result.put("client_addr",      "");                      //客户端ip
        result.put("server_addr",      "");                      //服务端ip
        result.put("local_dns",        "");                      //DNS网关
        result.put("domain",           "");                      //域名
        result.put("network_type",     "");                      //接入类型
        result.put("ttl",              "");                      //TTL
        result.put("send_pkg",         "");                      //发送包数量
        result.put("rece_pkg",         "");                      //接收包数量
        result.put("min_rtt",          "");                      //最小时延
        result.put("max_rtt",          "");                      //最大时延
        result.put("avg_rtt",          "");                      //平均时延
        result.put("pkg_loss_rate",    "");                      //丢包率
        result.put("dns_resolve_time", "");                      //DNS解析时长
        result.put("event_code",       "");                      //错误码
        result.put("event_total_time", "");                      //事件总耗时
    }


    /**
     * 执行核心函数
     * @param ipaddr         ip地址
     * @param duration       运行时长
     * @param count          ping次数
     * @param size           发包大小
     * @param iptag          ip栈标记
     * @return               任务错误码
     */
    private int doPingCmd(String ipaddr, String duration, String count, String size, String iptag) {
        ErrorCode errType;
        ArrayList<String> cmdlist = new ArrayList<>();

        // Any colon in the address selects `ping6`; a dotted IPv4 literal has none.
        if (ipaddr.contains(":")) {
            cmdlist.add("ping6");
        } else {
            cmdlist.add("ping");
        }
        cmdlist.add("-c");       // 指定发指定数量的数据包，而不是总运行时间
        cmdlist.add(count);
        cmdlist.add("-s");       // 指定发包大小
        cmdlist.add(size);
        // With a 0.2 s interval, for example, count 10 needs about 2 s, so a 5 s deadline from
        // `-w` would not cut it short; ping stops at whichever of count or deadline comes first.
        cmdlist.add("-i");       // 指定发包间隔：0.2s
        cmdlist.add("0.2");
        cmdlist.add("-w");       // 指定ping命令的运行时间
        cmdlist.add(duration);
        cmdlist.add(ipaddr);

        Process proc                  = null;
        InputStreamReader inputStream = null;
        LineNumberReader stream       = null;
        StringBuilder resultStr       = new StringBuilder();
        errType = ErrorCode.SUCCESS;
        try {
            // The argument array is passed without a shell, so each list element reaches ping as
            // exactly one argument.
            proc = Runtime.getRuntime().exec(cmdlist.toArray(new String[0]));

            // Standard error is read to its end before standard output, and both go into one
            // buffer, so error text comes before the statistics in the text handed to the parser.
            InputStreamReader errStream = new InputStreamReader(proc.getErrorStream());
            stream = new LineNumberReader(errStream);
            while (true) {
                String lineStr = stream.readLine();
                if (lineStr == null) {
                    break;
                }
                resultStr.append(lineStr);
                resultStr.append("\n");
            }

            inputStream = new InputStreamReader(proc.getInputStream());
            stream = new LineNumberReader(inputStream);
            while (true) {
                String lineStr = stream.readLine();
                if (lineStr == null) {
                    break;
                }
                resultStr.append(lineStr);
                resultStr.append("\n");
            }
            // Success here only means the process started and its output was read; ping's exit
            // status and packet loss do not change this code.
            errType = ErrorCode.SUCCESS;

        } catch(Exception ex) {
            // On failure the partly filled buffer is still parsed below, so whatever lines were
            // read can still fill fields.
            errType = ErrorCode.ERROR_PROCESS_EXECUTE_READ;
            ex.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, "[PingTask.doPingCmd]ERROR\n" + ex.toString());
        } finally {
            // The process is destroyed only after both streams were read to their end or reading
            // failed.
            try {
                if(null != inputStream) {
                    inputStream.close();
                }
                if(null != proc) {
                    proc.destroy();
                }
                if(null != stream) {
                    stream.close();
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }


        // Copies only the seven ping-derived keys; address, DNS and timing fields are set by
        // `executeTask`.
        HashMap<String, String> detailParse = parseDetailFromPing(resultStr.toString());
        result.put("ttl",           detailParse.get("ttl"));
        result.put("send_pkg",      detailParse.get("send_pkg"));
        result.put("rece_pkg",      detailParse.get("rece_pkg"));
        result.put("min_rtt",       detailParse.get("min_rtt"));
        result.put("max_rtt",       detailParse.get("max_rtt"));
        result.put("avg_rtt",       detailParse.get("avg_rtt"));
        result.put("pkg_loss_rate", detailParse.get("pkg_loss_rate"));

        return errType.getKey();
    }


    /**
     * 解析出ping命令结果中的细节项
     * @param PingResult                ping命令返回的结果
     * @return         ping命令返回的结果中的细节项
     */
    private HashMap<String, String> parseDetailFromPing(String PingResult) {
        LogUtil.v(TAG, String.format("[PintTask.parseDetailFromPing] ping result:\n%s ", PingResult));

        // Counters are floats so the loss-rate divisions below give fractional percentages, and
        // the counts are reported as strings such as "5.0".
        float send_pkg      = 0;
        float err_pkg       = 0;
        float rece_pkg      = 0;
        float pkg_loss_rate = 0;
        // Keys default to empty strings, so any line missing from the output leaves its field
        // empty rather than absent.
        HashMap<String, String> fileds = new HashMap<>();
        fileds.put("pkg_loss_rate", "");
        fileds.put("min_rtt",       "");
        fileds.put("avg_rtt",       "");
        fileds.put("max_rtt",       "");
        fileds.put("send_pkg",      "");
        fileds.put("rece_pkg",      "");
        fileds.put("ttl",           "");

        if (null == PingResult || PingResult.length() <= 0) {
            return fileds;
        }

        // Lowercased so that matches on "ttl", "rtt" and "statistics" ignore the case ping printed
        // them in.
        String tmpResult = PingResult.toLowerCase();
        try {
            if (tmpResult.contains("ttl")) {
                String tmpStr = tmpResult.substring(tmpResult.indexOf("ttl"));
                fileds.put("ttl", String.valueOf(Integer.parseInt(tmpStr.substring(tmpStr.indexOf("=") + 1).split(" ")[0])));
            }

            if (tmpResult.contains("rtt")) {
                String tmpStr = tmpResult.substring(tmpResult.indexOf("rtt"));
                // Skips "= " after the "rtt" label and splits on "/". For example, "rtt
                // min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" gives 1.1, 2.2 and 3.3 for min, avg and
                // max; the fourth part is ignored.
                String[] stat = tmpStr.substring(tmpStr.indexOf("=") + 2).split("/");
                fileds.put("min_rtt", String.valueOf(Float.parseFloat(stat[0])));
                fileds.put("avg_rtt", String.valueOf(Float.parseFloat(stat[1])));
                fileds.put("max_rtt", String.valueOf(Float.parseFloat(stat[2])));
            }

            if (tmpResult.contains("statistics")) {
                // Takes the single line that follows the line containing "statistics". If that
                // line has no trailing newline, `indexOf` returns -1, `substring` throws, and the
                // catch leaves the count and loss fields empty.
                String tmpStr = tmpResult.substring(tmpResult.indexOf("\n", tmpResult.indexOf("statistics")) + 1);
                tmpStr = tmpStr.substring(0, tmpStr.indexOf("\n"));
                // For example, " 5 packets transmitted, 4 received, 20% packet loss, time 4005ms"
                // yields 5, 4 and 20. `Float.parseFloat` ignores the surrounding spaces and
                // accepts the "+" in "+1 errors". The "time" part matches no branch.
                for (String it : tmpStr.split(",")) {
                    if (it.contains("packets transmitted")) {
                        send_pkg = Float.parseFloat(it.substring(0, it.indexOf("packets transmitted")));
                    } else if (it.contains("received")) {
                        rece_pkg = Float.parseFloat(it.substring(0, it.indexOf("received")));
                    } else if (it.contains("errors")) {
                        err_pkg = Float.parseFloat(it.substring(0, it.indexOf("errors")));
                    } else if (it.contains("packet loss")) {
                        pkg_loss_rate = Float.parseFloat(it.substring(0, it.indexOf("%")));
                    }
                }
            }

            // Output with "100%" and no "exceed" is treated as total loss, and the parsed figures
            // are used as they are. For example, "5 transmitted, 0 received, 100% packet loss"
            // gives "100.0", "5.0" and "0.0".
            if (tmpResult.contains("100%") && !tmpResult.contains("exceed")) { //ping全丢包
                fileds.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));

                fileds.put("send_pkg", String.valueOf(send_pkg));
                fileds.put("rece_pkg", String.valueOf(rece_pkg));
            } else {
                // When a transmitted count was found, the loss rate is recomputed from the counts
                // instead of the printed percentage, and errors are not counted.
                if (send_pkg != 0) {
                    // With 5 transmitted and 4 received this gives a loss rate of 20.0 and 4.0
                    // received.
                    fileds.put("pkg_loss_rate", String.valueOf(100 * (send_pkg - rece_pkg) / send_pkg));

                    fileds.put("send_pkg", String.valueOf(send_pkg));
                    fileds.put("rece_pkg", String.valueOf(rece_pkg));
                } else {
                    // With no transmitted count, errors plus received stand in for packets sent.
                    // For example, 1 error and 3 received give a loss of 25.0, with send 4.0 and
                    // receive 3.0. Otherwise only the loss rate is written, and the counts stay
                    // empty.
                    if (pkg_loss_rate == 0 && (err_pkg + rece_pkg != 0) ) {
                        fileds.put("pkg_loss_rate", String.valueOf(100 * err_pkg / (err_pkg + rece_pkg)));

                        fileds.put("send_pkg", String.valueOf(err_pkg+rece_pkg));
                        fileds.put("rece_pkg", String.valueOf(rece_pkg));
                    } else {
                        fileds.put("pkg_loss_rate", String.valueOf(pkg_loss_rate));
                    }
                }
            }
        } catch (Exception ex) {
            // Fields already written before the failure are kept; the rest stay empty.
            LogUtil.e(ConfigConsts.LOG_TAG, "[PingTask.parseDetailFromPing]ERROR\n" + ex.toString());
        }

        return fileds;
    }


    /**
     * 检查任务数据合法性
     * @return true 合法，false 不合法
     */
    @Override
    public boolean checkParamValid() {
        // The do-while(false) acts as a block that `break` can leave. Only a null map, a missing
        // "type" key, or an absent or empty host make the check fail; bad numeric values are
        // replaced with defaults instead.
        boolean ret = false;

        do {
            if (data == null) {
                break;
            }

            if (!data.containsKey("type")) {
                break;
            }

            if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1) {
                break;
            }

            try {
                int count;
                // A missing key makes `data.get` return null, so `Integer.valueOf` throws and the
                // catch writes the default. Valid counts are 1 to 100.
                count = Integer.valueOf(data.get("count"));
                if (count > 100 || count < 1) {
                    data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                }
            } catch (Exception ex) {
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            }

            try {
                int duration;
                duration = Integer.valueOf(data.get("duration"));
                // Valid durations are 1 to 20 seconds; anything outside is replaced with the
                // default.
                if (duration > 20 || duration < 1) {
                    data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
                }
            } catch (Exception ex) {
                data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
            }

            try {
                int size;
                size = Integer.valueOf(data.get("size"));
                // Valid packet sizes are 16 to 64 bytes; anything outside is replaced with the
                // default.
                if (size > 64  || size < 16) {
                    data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                }
            } catch (Exception ex) {
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            }

            if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
                // Only a missing or null value is replaced; any other string passes unchanged. A
                // value other than all, v4 or v6 later matches no branch in `executeTask`, so no
                // ping runs.
                data.put("v4v6", "all");
            }

            ret = true;
        } while(false);

        return ret;
    }



    /**
     * 执行Ping任务
     */
    @Override
    public void executeTask() {
        // Early returns inside the try below still pass through the finally that records the total
        // time. The unsupported-status return comes before the try and does not.
        long start_time = System.currentTimeMillis();

        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if(status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if(status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d" +
                                " current status %d can not execute here,so this task is discarded!",
                                                               taskID, status));
            status       = TaskStatus.FAILED.getKey();
            errorCode    = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return ;
        }
        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",
                taskID, taskID, name, type, data.toString()));

        try {
            // Counts attempts across every run of this object; once it passes the maximum, the
            // task is discarded without pinging.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status    = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return ;
            }

            // 检查任务合法性
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Fail: checkParamValid false", taskID));
                status    = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return ;
            }

            // Refreshed first so the network type, protocol type, local IPs and DNS read below are
            // current.
            TransceiverManager.getInstance().refreshNetworkInfo();
            String host = data.get("host");
            result.put("domain",        host);
            result.put("network_type",  TransceiverManager.getInstance().netaccesstype);
            result.put("client_type",   TransceiverManager.getInstance().netprottype);

            // 解析出ipv4、ipv6地址
            String ipv4 = null;
            String ipv6 = null;
            long   dns_start_time = System.currentTimeMillis();
            ArrayList<String> lipaddr   = NetUtil.getIPByLocalDns(host);
            // Measures only the local DNS lookup, in milliseconds.
            result.put("dns_resolve_time",  String.valueOf(System.currentTimeMillis()-dns_start_time));
            for (int idx = 0; idx < lipaddr.size(); idx++) {
                // Parses each returned address string to tell the two families apart, and only the
                // first address of each family is kept.
                if (InetAddress.getByName(lipaddr.get(idx)) instanceof Inet6Address) {
                    if (ipv6 == null) {
                        ipv6 = lipaddr.get(idx);
                    }
                } else if (InetAddress.getByName(lipaddr.get(idx)) instanceof Inet4Address) {
                    if (ipv4 == null) {
                        ipv4 = lipaddr.get(idx);
                    }
                }
            }
            LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, data.get("v4v6")));

            // 逐一执行
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns",   TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    errorCode = doPingCmd(ipv4, data.get("duration"), data.get("count"), data.get("size"),"");
                }
                // In dual-stack mode, this object pings IPv4 and the IPv6 run is split off into
                // its own task; an IPv6-only host is pinged directly below.
                if (ipv6 != null && !hasDevided) {
                    if (ipv4 == null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns",   TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"),"6");
                    } else {
                        // The child task gets the same name and task ID, type "ping", and a copied
                        // map with `v4v6` set to "v6". It therefore takes the v6 branch and never
                        // splits again.
                        HashMap<String, String> data_v6 = new HashMap<>();
                        data_v6.putAll(data);
                        data_v6.put("v4v6", "v6");
                        TransceiverManager.getInstance().addTaskList(-1, new PingTask(name, taskID, "ping", data_v6));

                        LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",
                                               taskID, host,                                         ipv4, ipv6,  data.get("v4v6")));
                        hasDevided = true;
                    }
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
                // If the requested family did not resolve, no ping runs; `errorCode` keeps its
                // earlier value and the status still becomes DONE.
                if (ipv6 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns",   TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6");
                    errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"),"6");
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) {
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns",   TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    errorCode = doPingCmd(ipv4, data.get("duration"), data.get("count"), data.get("size"),"");
                }
            }

            // DONE only means no exception escaped; a failed or lossy ping still ends here.
            status = TaskStatus.DONE.getKey();
        } catch (Exception ex) { // 捕捉任务中发生的可恢复异常
            // Exceptions from address parsing or task queuing also land here.
            status        = TaskStatus.FAILED.getKey();
            errorCode     = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[PingTask.executeTask] Taskid=%d Fail:\n%s", taskID, ex.toString()));
        } finally {      // 记录错误码与事件总耗时
            LogUtil.i(TAG, String.format("[PingTask.executeTask] Taskid=%d End! ", taskID));
            // Records whatever `errorCode` holds at this point, which is its earlier value when no
            // ping ran in this pass.
            result.put("event_code", String.valueOf(errorCode));

            long end_time = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(end_time-start_time));
        }

    }



    /**
     * 上报任务结果
     */
    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status="+status);
        // Reports only when the status is final (for example DONE, FAILED or DISCARD). Setting it
        // to `UPLOAD` afterwards makes repeated calls send nothing more.
        if (status != TaskStatus.UPLOAD.getKey()    &&
            status != TaskStatus.REDO.getKey()      &&
            status != TaskStatus.DOING.getKey()     &&
            status != TaskStatus.TODO.getKey()) {

            ReportBase.getInstance().report2Tdm(type, result);

            status   = TaskStatus.UPLOAD.getKey();
        }

    }

}
