/*
 * Lets the user pay for a VIP product whose price and product id arrive as intent extras. Two
 * check boxes record Alipay or WeChat Pay in mVipPayType, and the pay button posts an order
 * request to the matching server URL. The reply either goes to the Alipay SDK on a worker thread,
 * whose result comes back through mHandler, or yields a prepay id for a WeChat request. A
 * successful Alipay result finishes the screen in handleMessage, while WeChat success is picked up
 * in onResume from a static MainApplication flag.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.PayTask;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.pay.alipay.PayResult;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipPayActivity extends AppCompatActivity {

    private static final String TAG = "VipPayActivity";

    private Context mContext;
    private ActionBar actionBar;
    private Toolbar toolbar;

    private String mVipProductId;
    private String mVipPrice;
    private int mVipType;

    /**
     * Payment channel: 0 means Alipay and 1 means WeChat Pay. It starts at 0, so pressing pay with
     * neither box checked goes through Alipay.
     */
    private int mVipPayType;

    private TextView mTxtVipType;
    private TextView mTxtVipPrice;

    private Button mBtnVipPay;

    private CheckBox mCbAliPay;
    private CheckBox mCbWechatPay;

    /**
     * Created in initWeixin during onCreate and used by wechatPay, so a WeChat request can only be
     * sent after onCreate has run.
     */
    private IWXAPI mWxApi;

    /**
     * Tags the message posted by aliPay's worker thread so handleMessage can tell a payment result
     * apart from any other message.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main thread's looper. That lets the Alipay result, produced on a background
     * thread, show toasts and finish the activity on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Log.d(TAG, "handleMessage: resultInfo=" + resultInfo);
                    Log.d(TAG, "handleMessage: resultStatus=" + resultStatus);
                    // Only the status string "9000" counts as success here. Any other status,
                    // including null, shows the failure toast and leaves the screen open for
                    // another attempt.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ShowManager.showToast(mContext, getString(R.string.pay_success));
                        finish();
                    } else {
                        ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_vip_pay);
        // Without extras both fields stay null: getVipType then shows the "other" label, and null
        // price and product id go into the order request.
        if (getIntent().getExtras() != null) {
            mVipPrice = getIntent().getStringExtra("vipprice");
            mVipProductId = getIntent().getStringExtra("vipproductid");
            mVipType = 0;
        }
        mContext = this;
        mVipPayType = 0;
        initView();
        // Runs after mContext is assigned, because createWXAPI receives it.
        initWeixin();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        mTxtVipType = (TextView) findViewById(R.id.text_vip_type);
        mTxtVipPrice = (TextView) findViewById(R.id.text_vip_price);
        mBtnVipPay = (Button) findViewById(R.id.btn_vip_pay);
        mCbAliPay = (CheckBox) findViewById(R.id.checkbox_alipay);
        mCbWechatPay = (CheckBox) findViewById(R.id.checkbox_wechat);
        // The two listeners keep the boxes mutually exclusive: checking one records its channel
        // and unchecks the other. Unchecking a box on its own does not change mVipPayType, so the
        // last checked channel stays in effect.
        mCbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mVipPayType = 0;
                    // Unchecking the WeChat box fires its listener with isChecked false, which
                    // does nothing, so the two listeners do not trigger each other in a loop.
                    mCbWechatPay.setChecked(false);
                }
            }
        });
        mCbWechatPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mVipPayType = 1;
                    mCbAliPay.setChecked(false);
                }
            }
        });
        mTxtVipType.setText(getVipType(mVipProductId));
        // A price of "0" leaves the price view with its layout text. Any other value gets a
        // prefix, e.g. "30" becomes "RMB30", and a null price is not equal to "0" and concatenates
        // as "RMBnull".
        if (!"0".equals(mVipPrice)) {
            mTxtVipPrice.setText("RMB" + mVipPrice);
        }
        mBtnVipPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 0 takes the WeChat path.
                if (mVipPayType == 0) {
                    getOrderAliPay(mVipPrice, mVipProductId);
                } else {
                    getOrderWechatPay(mVipPrice, mVipProductId);
                }
            }
        });
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.order_type_single));
    }

    private void initWeixin() {
        mWxApi = WXAPIFactory.createWXAPI(mContext, null);
        // Registers the app id with the WeChat SDK so that later sendReq calls from wechatPay go
        // out under it.
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Maps a product id to a display label by exact, case-sensitive comparison. Several ids share
     * a label, e.g. "velrelor04", "NonRenSubIbo12Months" and "devcn12" all give the yearly label.
     * Null or any unlisted id yields vip_paid_type_other, and one id returns a fixed literal
     * instead of a string resource.
     */
    private String getVipType(String productId) {
        if (productId != null) {
            if (productId.equals("velrelor04")) {
                return mContext.getString(R.string.vip_paid_type_year);
            } else if (productId.equals("velrelor03")) {
                return mContext.getString(R.string.vip_paid_type_6m);
            } else if (productId.equals("ibobarsale001")) {
                return mContext.getString(R.string.vip_paid_type_m);
            } else if (productId.equals("velrelor000003")) {
                return mContext.getString(R.string.vip_paid_type_3d);
            } else if (productId.equals("NonRenSubIbo12Months")) {
                return mContext.getString(R.string.vip_paid_type_year);
            } else if (productId.equals("velrelor01")) {
                return mContext.getString(R.string.vip_paid_type_m);
            } else if (productId.equals("NonRenSubIbo6Months")) {
                return mContext.getString(R.string.vip_paid_type_6m);
            } else if (productId.equals("velrelor02")) {
                return mContext.getString(R.string.vip_paid_type_3m);
            } else if (productId.equals("freeKey001")) {
             return mContext.getString(R.string.vip_paid_type_m_code);
            } else if (productId.equals("freeKey006")) {
                return mContext.getString(R.string.vip_paid_type_6m_code);
            } else if (productId.equals("freeKey003")) {
                return mContext.getString(R.string.vip_paid_type_3m_code);
            } else if (productId.equals("velrelor003")) {
                return mContext.getString(R.string.vip_paid_type_7d_code);
            } else if (productId.equals("devtest01")) {
                return "测试付费";
            } else if (productId.equals("devcn12")) {
                return mContext.getString(R.string.vip_paid_type_year);
            } else {
                return mContext.getString(R.string.vip_paid_type_other);
            }

        } else {
            return mContext.getString(R.string.vip_paid_type_other);
        }
    }

    private void getOrderAliPay(String price, String product_id) {

        // Both payment requests send the same single "content" parameter, holding a query-style
        // string built by plain concatenation. For example, user 42 buying "velrelor01" for "30"
        // gives "userId=42&cash=30&currency=RMB&productId=velrelor01".
        String strOrders = "userId=" + MainApplication.getInstance().mUserId + "&cash=" +
                price + "&currency=RMB" + "&productId=" + product_id;

        Map<String, Object> params = new HashMap<>();
        params.put("content", strOrders);

        OkHttpUtils.ResultCallback<String> alipayCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // A reply containing "alipay" anywhere is taken as the order string and handed to
                // the SDK unchanged.
                if (response.contains("alipay")) {
                    aliPay(response);
                } else {
                    try {
                        // The parsed object is not read; parsing only decides whether the toast
                        // appears. A reply that is not valid JSON throws before the toast, so it
                        // ends in a printed stack trace with no message to the user.
                        JSONObject object = new JSONObject(response);
                        ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
            }
        };

        OkHttpUtils.post(Urls.GET_ORDERID_ALIPAY, alipayCallback, params);
    }

    private void getOrderWechatPay(String price, String product_id) {

        String strOrders = "userId=" + MainApplication.getInstance().mUserId + "&cash=" +
                price + "&currency=RMB" + "&productId=" + product_id;

        Map<String, Object> params = new HashMap<>();
        params.put("content", strOrders);

        OkHttpUtils.ResultCallback<String> wechatCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String strOrder) {
                // The reply is expected to be JSON whose "con" field is itself a JSON string
                // carrying "prepay_id", so it is parsed twice, e.g.
                // {"con":"{\"prepay_id\":\"wx1\"}"} yields "wx1". A plain substring check gates
                // this branch, and a parse failure or missing key only prints a stack trace.
                if (strOrder.contains("prepay_id")) {
                    Log.d(TAG, "onSuccess: here");
                    Log.d(TAG, "onSuccess: strOrder=" + strOrder);
                    try {
                        JSONObject object = new JSONObject(strOrder);
                        String subOrder = object.getString("con");
                        JSONObject subObject = new JSONObject(subOrder);
                        String strWechatOrder = subObject.getString("prepay_id");
                        Log.d(TAG, "onSuccess: strWechatOrder=" + strWechatOrder);
                        wechatPay(strWechatOrder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));
                }
            }

            @Override
            public void onFailure(Exception exception) {
            }
        };
        OkHttpUtils.post(Urls.GET_ORDERID_WECHAT, wechatCallback, params);
    }


    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread. Its result map is
     * posted to mHandler instead of touching views from that thread.
     */
    private void aliPay(final String orderinfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(VipPayActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderinfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void wechatPay(String strWechatOrder) {
        // Each payment gets a fresh 32-character nonce and a timestamp in whole seconds; the
        // division truncates, e.g. 12345678 ms gives "12345".
        String strNonce = Common.getRandomString(32);
        Long strTime = System.currentTimeMillis();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // This query-style string lists the same fields the PayReq below carries and is only
        // written to the log, along with its signed form; the request itself is built from the
        // individual fields.
        String strOrderSign = "appid=" + "YOUR_WECHAT_APP_ID" + "&partnerId=" + "YOUR_WECHAT_PARTNER_ID"
                + "&prepayId=" + strWechatOrder + "&packageValue=Sign=WXPay"
                + "&nonceStr=" + strNonce + "&timeStamp=" + timestamp;
        Log.d(TAG, "wechatPay: strNonce=" + strNonce);
        Log.d(TAG, "wechatPay: strTime=" + strTime);
        Log.d(TAG, "wechatPay: timestamp=" + timestamp);
        Log.d(TAG, "wechatPay: orderSign=" + strOrderSign);
        Log.d(TAG, "wechatPay: orderSigned=" + Common.getWecahtSign(strOrderSign));

        // sendReq hands the request to the WeChat app, and the outcome does not come back to this
        // method. The activity learns of success only through the flag checked in onResume.
        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = "YOUR_WECHAT_PARTNER_ID";
        req.prepayId =  strWechatOrder;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = strNonce;
        req.timeStamp = timestamp;
        req.sign = "MD5";
        mWxApi.sendReq(req);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the WeChat app resumes this activity, so success is checked here. The
        // static flag is cleared before finishing, so the toast and finish happen once per payment
        // and not on every later resume.
        if (MainApplication.mWechatSuccessful) {
            ShowManager.showToast(mContext, getString(R.string.pay_success));
            MainApplication.mWechatSuccessful = false;
            finish();
        }
    }
}
