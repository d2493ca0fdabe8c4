/*
 * Returns 31 * seed plus the value's hash, with null counting as 0.
 */
package com.qiniu.droid.rtc.util;

public class HashUtils {
    public static int hash(int seed, Object value) {
        return 31 * seed + (value == null ? 0 : value.hashCode());
    }
}
