/*
 * Application subclass that adds one accessor returning a fixed string.
 */
package com.ubgwl.waqfu195;

import android.app.Application;

public class MyApplication extends Application {
    /**
     * The ad unit key. The key itself is not part of this source, so none is given here.
     */
    public String getnomdinab() {
        return "";
    }
}
