/*
 * Runs a hop-by-hop route trace to a host by calling the system ping or ping6 with rising TTL
 * values, then records each hop's address and latencies. executeTask checks and normalizes the
 * task parameters, resolves the host once through local DNS and keeps the first IPv4 and first
 * IPv6 address. It then calls doTraceCmd, which drives pingCmd and the two output parsers once per
 * hop. When the mode is "all" and the host has both address families, the IPv4 trace runs here and
 * a copy of the task limited to IPv6 is queued on the shared TransceiverManager. Results build up
 * in the inherited result map, which reportResult sends once the task has left its in-progress
 * states.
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

//一次dns解析，支持多ip traceroute

public class TracertTask extends TNetCommandTask {

    /**
     * Set once this task has queued its IPv6-only copy, so running the same instance again (the
     * REDO path) does not queue a second copy.
     */
    private boolean hasDevided = false;
    /**
     * Lower-case markers searched for in lower-cased ping output: an expired-TTL reply for IPv4,
     * an expired hop limit for IPv6, and the reply line of the first echo.
     */
    final String MATCH_TTL_EXCEEDED_4 = "time to live exceeded";
    final String MATCH_TTL_EXCEEDED_6 = "time exceeded: hop limit";
    final String MATCH_TTL_IP = "icmp_seq=1 ttl=";
    final String MATCH_TARGET_PKG_LOSS = "packet loss";
    final String MATCH_TARGET_PKG_TRANS = "packets transmitted";
    final String MATCH_TARGET_PKG_RTT = "min/avg/max";

    /**
     * The incoming map is copied, so checkParamValid's in-place normalization does not touch the
     * caller's map. Every result key is pre-filled with "" so the report carries the full key set
     * even when execution stops early.
     */
    public TracertTask(String name, long taskID, String type, HashMap<String, String> data) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        result.put("taskid", String.valueOf(taskID));
        // A fresh UUID per instance, so the queued IPv6 copy shares taskid but gets its own
        // event_id.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("size", "");
        result.put("count", "");//次数
        result.put("maxHops", "");//最大跳数
        result.put("method", "");//方法
        result.put("trace_info", "");
        result.put("dns_resolve_time", "");//解析时间
        result.put("event_code", "");//任务执行结果
        result.put("event_total_time", "");//总时间
    }


    // 解析ping的输出，输出可以知道本次ping要去到的下一个路由器的ip
    private String parseIpFromPing(String org) {
        // Returns "" when no marker is found or parsing throws; doTraceCmd treats that as an
        // unanswered hop.
        String ret = "";
        if (org == null || org.length() <= 0) {
            ret = "";
        } else {
            String tmp = org.toLowerCase();
            try {
                if (tmp.contains(MATCH_TTL_EXCEEDED_4)) {
                    // ipv4 ping

                    String lines[] = tmp.split(MATCH_TTL_EXCEEDED_4)[0].split("\n");
                    if (lines.length > 0) {
                        ret = lines[lines.length - 1].split(":")[0].split(" ")[1];
                    }
                } else if (tmp.contains(MATCH_TTL_EXCEEDED_6)) {
                    // ipv6 ping
                    String lines[] = tmp.split(MATCH_TTL_EXCEEDED_6)[0].split("\n");
                    if (lines.length > 0) {
                        // IPv6 addresses contain colons, so there is no colon cut here; the second
                        // token is taken directly. For example, "from 2001:db8::1 icmp_seq=1 "
                        // gives "2001:db8::1".
                        ret = lines[lines.length - 1].trim().split(" ")[1];
                    }
                } else if (tmp.contains("time=") && tmp.contains(MATCH_TTL_IP)) {
                    // 第一跳通了，说明该ip是最近的路由器ip
                    String lines[] = tmp.split(MATCH_TTL_IP)[0].split("\n");
                    if (lines.length > 0) {
                        String tmpparts[] = lines[lines.length - 1].trim().split(" ");
                        ret = tmpparts[tmpparts.length - 1];
                        if (ret.endsWith(":")) {
                            ret = ret.substring(0, ret.length() - 1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // 解析ping的输出，输出最终需要的时延
    private String parseDelayFromPing(String org) {
        String ret = "";
        if (org == null || org.length() <= 0) {
            ret = "";
        } else {
            String tmp = org.toLowerCase();
            try {
                String lines[] = tmp.split("\\n");
                for (String s : lines) {
                    // Only lines that are echo replies (sequence, ttl and time all present) add a
                    // value. Each adds the number after "time=", so replies of time=12.3 ms and
                    // time=11.8 ms give "12.3 11.8".
                    if (s.contains("icmp_seq=") && s.contains("ttl=") && s.contains("time=")) {
                        ret = String.format("%s %s", ret, s.split("time=")[1].split(" ")[0]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removes the leading space left by the first format call; the result is "" when no
            // reply line matched.
            ret = ret.trim();
        }
        return ret;
    }

    private String pingCmd(String pingCount, String pkgSize, String ttl, String ip) {
        Process process = null;
        StringBuilder result = new StringBuilder();
        InputStreamReader ireader = null;
        LineNumberReader reader = null;

        try {
            ArrayList<String> args = new ArrayList<String>();
            // Any colon means an IPv6 literal, so ping6 is used; otherwise ping.
            if (ip.contains(":"))           //根据ip类型选择ping或ping6
                args.add("ping6");
            else
                args.add("ping");
            args.add("-c");//pingCount
            args.add(pingCount);
            args.add("-s");//pkgSize
            args.add(pkgSize);
            // Packets are 0.2 s apart and the whole run has a 1-second deadline, so a high count
            // may be cut short by the deadline.
            args.add("-i");//时间间隔
            args.add("0.2");
            args.add("-w");//超时时间(秒)
            args.add("1");
            args.add("-t");
            args.add(ttl);
            args.add(ip);
            // The arguments are passed as an array, so the address goes to the command as one
            // argument without a shell.
            process = Runtime.getRuntime().exec(args.toArray(new String[0]));

            // Error output is read to the end first, then standard output; both go into one buffer
            // because the parsers only search the combined text.
            ireader = new InputStreamReader(process.getErrorStream());
            reader = new LineNumberReader(ireader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }

            ireader = new InputStreamReader(process.getInputStream());
            reader = new LineNumberReader(ireader);
            line = "";
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On any failure the text read so far, possibly "", is returned; the parsers then find
            // no address or delay.
            try {
                if (ireader != null) ireader.close();
                if (process != null) process.destroy();
                if (reader != null) reader.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return result.toString();
    }

    //逐点探测
    private String doTraceCmd(String ip, String count, String size, int method, int maxHops) {
        String trace_info = "";
        StringBuilder sb = new StringBuilder();
        // Hop TTLs run from 1 to maxHops; with maxHops 30 the last TTL sent is 30. The loop also
        // ends early once the hop that answers is the target itself.
        for (int i = 1; i <= maxHops; i++) {
            // Probe with one 32-byte packet at TTL i; the router where the TTL runs out answers,
            // and parseIpFromPing extracts its address.
            String result = pingCmd("1", "32", String.valueOf(i), ip);
            String rcvip = parseIpFromPing(result);
            String result2 = "";
            if (rcvip == null || rcvip.length() == 0) {
                rcvip = "***";
                result2 = "*";
                // With the default method, an unanswered hop ends the trace before that hop is
                // appended. Other methods record "***" and "*" and go on to the next TTL.
                if (method == ConfigConsts.DEFAULT_TRACERT_METHOD)
                    break;
            } else {
                // Pings the hop's own address with the configured count and size and TTL 30, so
                // the packets reach that router and parseDelayFromPing returns its latencies.
                String result_final = pingCmd(count, size, "30", rcvip);
                result2 = parseDelayFromPing(result_final);
            }
            sb.append(String.format("%d %s %s;", i, rcvip, result2));
            // Compared without case so an IPv6 hop written in different hex case still matches the
            // target.
            if (rcvip.compareToIgnoreCase(ip) == 0) {
                break;
            }
        }
        // trace_info stays "" when nothing was appended, for example when the first hop is
        // unanswered under the default method.
        if (sb.length() > 0)
            trace_info = sb.toString();
        return trace_info;
    }

    @Override
    public boolean checkParamValid() {
        boolean bRet = false;
        // The do/while(false) lets each failed required check break out with bRet still false.
        do {
            if (data == null)
                break;
            if (!data.containsKey("type"))
                break;
            if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1)
                break;
            // Validity depends only on data, "type" and a non-empty "host"; the blocks below never
            // fail the check and only replace bad optional values with defaults, writing back into
            // data.
            bRet = true;

            try {
                // A missing key makes Integer.valueOf(null) throw, so absent and unparsable values
                // both take the catch and get the default.
                int mh = Integer.valueOf(data.get("maxHops"));
                if (mh > 32 || mh < 1)
                    data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
            } catch (Exception e) {
                data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
            }

            try {
                int method = Integer.valueOf(data.get("method"));
                if (method > 9 || method < 1)
                    data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
            } catch (Exception e) {
                data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
            }

            try {
                int count = Integer.valueOf(data.get("count"));
                if (count > 10 || count < 1)
                    data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            } catch (Exception e) {
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            }

            try {
                int size = Integer.valueOf(data.get("size"));
                if (size > 64 || size < 1)
                    data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            } catch (Exception e) {
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            }

            // Any other v4v6 value is kept as given; executeTask then matches none of its branches
            // and traces nothing.
            if (!data.containsKey("v4v6") || data.get("v4v6") == null)
                data.put("v4v6", "all");

        } while (false);

        return bRet;
    }


    // 任务执行
    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();

        if (status == TaskStatus.TODO.getKey())
            status = TaskStatus.DOING.getKey();
        else if (status == TaskStatus.DOING.getKey())
            status = TaskStatus.REDO.getKey();
        else if (status == TaskStatus.REDO.getKey())
            ;
        else {
            LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));

        String trace_info = "";
        try {
            // Counted before validation, so attempts that fail the parameter check still count
            // toward the maximum.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                // These returns are inside the try, so the finally block still writes event_code
                // and event_total_time.
                return;
            }

            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Fail: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            // Refreshes the manager's network fields before the local IP, DNS and access-type
            // values are copied into the result.
            TransceiverManager.getInstance().refreshNetworkInfo();

            int method = Integer.valueOf(data.get("method"));
            int maxHops = Integer.valueOf(data.get("maxHops"));

            String host = null;
            String ipv4 = null;
            String ipv6 = null;
            result.put("size", data.get("size"));
            result.put("count", data.get("count"));//次数
            result.put("method", data.get("method"));//方法
            result.put("maxHops", data.get("maxHops"));//最大跳数

            //解析域名串
            host = data.get("host");
            result.put("domain", host);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            long dnsStart = System.currentTimeMillis();
            ArrayList<String> list = NetUtil.getIPByLocalDns(host);
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsStart));
            // Keeps only the first address of each family in the order returned by local DNS.
            for (int i = 0; i < list.size(); i++) {
                InetAddress ia = InetAddress.getByName(list.get(i));
                if (ia instanceof Inet6Address) {
                    if (ipv6 == null)
                        ipv6 = list.get(i);
                } else if (ia instanceof Inet4Address) {
                    if (ipv4 == null)
                        ipv4 = list.get(i);
                }
            }

            LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, data.get("v4v6")));
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");
                    // The IPv4 result fills the shared result fields, and trace_info holds only
                    // this trace.
                    trace_info = doTraceCmd(ipv4, data.get("count"), data.get("size"), method, maxHops);
                }
                // When only IPv6 exists it is traced here. Otherwise it is split into its own task
                // so each report covers a single address family.
                if (ipv6 != null && !hasDevided) {
                    if (ipv4 == null) { // 如果没有ipv4地址，则开始ipv6的解析
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");
                        trace_info = doTraceCmd(ipv6, data.get("count"), data.get("size"), method, maxHops);
                    } else { // 如果有ipv4地址，则复制一个任务，只填写ipv6的地址，进入队列，进行ipv6的解析
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.putAll(data);
                        param.put("v4v6", "v6");
                        // The copy keeps name and taskID but has v4v6 set to "v6", so when it runs
                        // it goes straight to the IPv6 branch.
                        TransceiverManager.getInstance().addTaskList(-1, new TracertTask(name, taskID, "tracert", param));
                        LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskID, host, ipv4, ipv6, data.get("v4v6")));
                        hasDevided = true;
                    }
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) { // 只进行ipv6的解析
                if (ipv6 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype", "6");
                    trace_info = doTraceCmd(ipv6, data.get("count"), data.get("size"), method, maxHops);
                }
            } else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) { // 只进行ipv4的解析
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");
                    trace_info = doTraceCmd(ipv4, data.get("count"), data.get("size"), method, maxHops);
                }
            }
            result.put("trace_info", trace_info);
            // DONE is set even when no address of the wanted family was found; in that case
            // trace_info is "".
            status = TaskStatus.DONE.getKey();

        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("[TracertTask.executeTask] Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("[TracertTask.executeTask] Taskid=%d End! ", taskID));
            result.put("event_code", String.valueOf(errorCode));
            long end = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(end - start));
        }

    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey()
                && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {//给tdm上报信息
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }
}
