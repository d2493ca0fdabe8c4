/*
 * Helpers for WebRTC stats reports: one flattens a report into a name-to-value map, the other
 * checks whether a value parses as a long.
 */
package com.qiniu.droid.rtc.util;

import org.webrtc.StatsReport;

import java.util.HashMap;
import java.util.Map;

public class StatsUtils {
    /**
     * The report's values by name.
     */
    public static Map<String, String> getValues(StatsReport report) {
        Map<String, String> values = new HashMap<>();
        if (report != null && report.values != null) {
            for (StatsReport.Value value : report.values) {
                // A repeated name keeps its last value.
                values.put(value.name, value.value);
            }
        }
        return values;
    }

    /**
     * True for a whole number, e.g. "1024" or "-3"; false for null, "" or "1.5".
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            // Also false for numbers beyond long range; a leading plus, as in "+5", passes.
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
