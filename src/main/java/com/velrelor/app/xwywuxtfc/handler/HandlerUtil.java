package com.velrelor.app.xwywuxtfc.handler;

import android.content.Context;
import android.os.Handler;

/**
 * One Handler on the main looper, shared by the whole app.
 */
public class HandlerUtil extends Handler {

    private static HandlerUtil instance;

    private HandlerUtil(Context context) {
        super(context.getMainLooper());
    }

    public static synchronized HandlerUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HandlerUtil(context);
        }
        return instance;
    }
}
