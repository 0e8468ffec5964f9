/*
 * Runs network diagnostic tasks one at a time on a single daemon thread. It also keeps a snapshot
 * of the device's network state in public fields. init must come first: it stores the application
 * context and starts the worker, which sleeps on taskList until addTaskList inserts a task and
 * notifies it. refreshNetworkInfo also reads that context, and it overwrites all six network
 * fields on every call.
 */
package com.tencent.gcloud.transceivertool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.tencent.gcloud.transceivertool.command.TNetCommandTask;
import com.tencent.gcloud.transceivertool.constant.ConfigConsts;
import com.tencent.gcloud.transceivertool.util.LogUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列：一个工作线程按顺序执行并上报加入的任务
 */
public class TransceiverManager {
    /**
     * Built eagerly at class load, so getInstance always returns this one object without locking.
     */
    private static final TransceiverManager s_instance = new TransceiverManager();

    public String netaccesstype = "none";   //接入类型
    public String netprottype   = "none";   //两栈类型：ipv4、ipv6、dual
    /**
     * These four fields hold the text form of the first address of each family found by the last
     * refreshNetworkInfo, or "" when none was found.
     */
    public String localIp4      = "";
    public String localIp6      = "";
    public String localDns4     = "";
    public String localDns6     = "";

    /**
     * Its own monitor guards every access, and it is also the wait/notify object between
     * addTaskList and the worker.
     */
    private final LinkedList<TNetCommandTask> taskList = new LinkedList<>();
    private volatile Context context;
    private Thread worker;

    public static TransceiverManager getInstance() {
        return s_instance;
    }

    public synchronized void init(Context context) {
        // Keeping the application context, not the one passed in, means the singleton holds no
        // Activity; a repeated init only replaces this field.
        this.context = context.getApplicationContext();
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "TransceiverManager");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * 加入任务
     * @param index  在队列中的位置，-1 为队尾
     * @param task   任务
     */
    public void addTaskList(int index, TNetCommandTask task) {
        synchronized (taskList) {
            // -1 appends; any other index inserts the task there, so 0 makes it run next. An index
            // outside 0..size throws IndexOutOfBoundsException.
            if (index == -1) {
                taskList.add(task);
            } else {
                taskList.add(index, task);
            }
            taskList.notifyAll();
        }
    }

    private void runTasks() {
        while (true) {
            TNetCommandTask task;
            synchronized (taskList) {
                while (taskList.isEmpty()) {
                    try {
                        taskList.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt ends the worker for good, and because worker stays set, a
                        // later init starts no new one.
                        return;
                    }
                }
                task = taskList.removeFirst();
            }
            // The task runs outside the lock, so addTaskList can keep queueing while a long task
            // executes; its report always comes before the next task is taken.
            task.executeTask();
            task.reportResult();
        }
    }

    /**
     * 从设备读出当前的接入类型、本机 ip 与 DNS
     */
    public void refreshNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the type is "none"; otherwise it is the type name, such as "WIFI"
        // or "MOBILE".
        netaccesstype = info == null ? "none" : info.getTypeName();

        ArrayList<InetAddress> localIps = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (ni.isUp() && !addr.isLoopbackAddress()) {
                        localIps.add(addr);
                    }
                }
            }
        } catch (SocketException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[TransceiverManager.refreshNetworkInfo]ERROR\n" + ex.toString());
        }
        localIp4 = firstAddress(localIps, Inet4Address.class);
        localIp6 = firstAddress(localIps, Inet6Address.class);

        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        List<InetAddress> dnsServers = lp == null ? new ArrayList<InetAddress>() : lp.getDnsServers();
        localDns4 = firstAddress(dnsServers, Inet4Address.class);
        localDns6 = firstAddress(dnsServers, Inet6Address.class);

        // The stack type comes from local addresses only, not DNS, so both families present gives
        // "dual".
        if (!localIp4.isEmpty() && !localIp6.isEmpty()) {
            netprottype = "dual";
        } else if (!localIp4.isEmpty()) {
            netprottype = "ipv4";
        } else if (!localIp6.isEmpty()) {
            netprottype = "ipv6";
        } else {
            netprottype = "none";
        }
    }

    // 第一个该类地址，没有时为 ""
    private static String firstAddress(List<InetAddress> addrs, Class<? extends InetAddress> family) {
        for (InetAddress addr : addrs) {
            if (family.isInstance(addr)) {
                return addr.getHostAddress();
            }
        }
        return "";
    }
}
