/*
 * Resolves a host name through the system resolver into address strings, logging instead of
 * throwing when resolution fails.
 */
package com.tencent.gcloud.transceivertool.util;

import com.tencent.gcloud.transceivertool.constant.ConfigConsts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetUtil {
    /**
     * 用系统的 DNS 解析域名
     * @param host  域名或 ip
     * @return      解析出的全部 ip，解析失败时为空
     */
    public static ArrayList<String> getIPByLocalDns(String host) {
        // The list is returned even on failure, so callers get an empty list rather than null.
        ArrayList<String> ips = new ArrayList<>();
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (UnknownHostException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[NetUtil.getIPByLocalDns] can not resolve " + host);
        }
        return ips;
    }
}
