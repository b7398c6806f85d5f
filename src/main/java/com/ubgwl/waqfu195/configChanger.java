/*
 * Debug helper that passes a string back unchanged after logging it at debug level under the
 * configChanger tag.
 */
package com.ubgwl.waqfu195;

import android.util.Log;

public class configChanger {
    /**
     * Logs the value and hands it back as it is.
     */
    public static String loger(String value) {
        Log.d("configChanger", value);
        return value;
    }
}
