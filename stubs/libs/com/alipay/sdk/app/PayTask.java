/*
 * Stand-in for the Alipay SDK's PayTask (the SDK is not served by any package registry). It opens
 * no payment page and takes no money: payV2 always answers "6001" (the user cancelled, not paid),
 * so an Alipay payment never succeeds with this stand-in.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Answers the keys the real SDK answers: resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
