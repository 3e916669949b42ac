/*
 * Android debug and error logging that writes only when the caller passes debug as true.
 */
package com.velrelor.app.xwywuxtfc.uitl;

import android.util.Log;

public class L {
    public static void D(boolean debug,String TAG,String content) {
        if (debug) {
            Log.d(TAG, content);
        }
    }
    public static void E(boolean debug,String TAG,String content) {
        if (debug) {
            Log.e(TAG, content);
        }
    }
}
