/*
 * Returns a new random UUID on each call, in its 36-character hyphenated text form.
 */
package com.tencent.gcloud.transceivertool.util;

import java.util.UUID;

public class CosSigUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
