/*
 * Runs the purchase of a single book with either Alipay or WeChat Pay. Book details and the price
 * arrive as intent extras. The two checkboxes pick the payment method, and the buy button posts an
 * order request to the matching server endpoint. An Alipay order string goes to PayTask on a
 * worker thread, and the result map comes back through mHandler, which shows a toast and finishes
 * on status "9000". A WeChat prepay id is turned into a PayReq for the WeChat API. On return,
 * onResume reads a shared success flag, resets it, and asks the server through CheckBookBuy
 * whether the book is now paid.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.annotation.SuppressLint;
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

public class BookBuyActivity extends BaseActivity {


    private String TAG = "BookBuyActivity";
    private Context mContext;
    private TextView mTxtBookName;
    private TextView mTxtBookPrice;
    private Button mBtnBookBuy; //购买的确定按钮
    private CheckBox mCbAliPay;
    private CheckBox mCbWechatPay;
    /**
     * Created and registered in initWeixin. wechatPay needs it, so it must be set before the buy
     * button can be used.
     */
    private IWXAPI mWxApi;


    private String mBookid;
    private String mStrBookImg;
    private String mStrBookName;
    private String mStrBookAuther;
    private String mStrBookDescription;
    private int mBookCateId;
    private String mBookCnCash;
    private int mBookCash;

    private int mVipType;
    /**
     * Starts at 0 and changes only when a checkbox becomes checked. Unchecking both boxes keeps
     * the last choice.
     */
    private int mVipPayType; //0 ali   1 wechat

    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_buy);
        MainApplication.getInstance().addActivity(this);
        if (getIntent().getExtras() != null) {
            mBookid = getIntent().getStringExtra("bookid");
            mStrBookImg = getIntent().getStringExtra("bookimg");
            mStrBookName = getIntent().getStringExtra("bookname");
            mStrBookDescription = getIntent().getStringExtra("bookdescription");
            mStrBookAuther = getIntent().getStringExtra("bookspetcher");
            // Missing integer extras default to 0.
            mBookCateId = getIntent().getIntExtra("bookcategoryid", 0);
            mBookCash = getIntent().getIntExtra("bookcash", 0);
            mBookCnCash = getIntent().getStringExtra("bookcncash");
        }
        mContext = this;
        // Alipay is the default until the WeChat box is checked.
        mVipPayType = 0; //支付宝
        initView();
        initWeixin();

    }
    @Override
    protected void onResume(){
        super.onResume();
        // The flag lives on MainApplication, so it is read and reset here. Clearing it before
        // checking keeps the toast from showing again on the next resume.
        if (MainApplication.mWechatSuccessful) {
            ShowManager.showToast(mContext,getString(R.string.pay_success));
            MainApplication.mWechatSuccessful = false;
            CheckBookBuy();

        }
    }
    private void initWeixin() {
        // No app signature is used; the second argument is null.
        mWxApi = WXAPIFactory.createWXAPI(mContext, null);
        // 将该app注册到微信
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        mTxtBookName = (TextView) findViewById(R.id.text_buy_book_name);
        mTxtBookPrice = (TextView) findViewById(R.id.text_buy_book_price);
        mBtnBookBuy = (Button) findViewById(R.id.btn_buy_book_buy);
        mCbAliPay = (CheckBox) findViewById(R.id.checkbox_alipay);
        mCbWechatPay = (CheckBox) findViewById(R.id.checkbox_wechat);
        if (mStrBookName != null) {
            mTxtBookName.setText(mStrBookName);
        }
        // mBookCnCash must be a numeric string: a null or non-numeric value makes parseFloat
        // throw. A price of zero or less leaves the price label as laid out.
        if (Float.parseFloat(mBookCnCash) > 0) {
            mTxtBookPrice.setText(mBookCnCash + "元");
        }
        // Checking one box unchecks the other, so at most one is ever checked and mVipPayType
        // follows the last box checked.
        mCbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    mVipPayType = 0;
                    mCbWechatPay.setChecked(false);
                }
            }
        });

        mCbWechatPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    mVipPayType = 1;
                    mCbAliPay.setChecked(false);
                }
            }
        });
        // 开始购买点击逻辑
        mBtnBookBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: mBookCnCash"+mBookCnCash +" mBookid="+mBookid);
                // Orders are only placed for a positive price and a known book id; otherwise the
                // click does nothing.
                if (Float.parseFloat(mBookCnCash) > 0 && mBookid != null) {
                    if (mVipPayType == 0) {
                        getOrderAliPay(mBookCnCash + "", mBookid);
                    } else {
                        getOrderWechatPay(mBookCnCash + "", mBookid);
                    }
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
        //设置导航按钮，监听导航按钮的点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.setTitle(getString(R.string.order_type_single));

    }

    /**
     * 下订单，创建支付宝订单，然后才能进行支付
     *
     * @param cash01
     */
    private void getOrderAliPay(String cash01, String gid) {
        // All fields go in one "content" parameter, for example
        // "userId=7&cash=12.5&currency=RMB&gid=300".
        String content = "userId=" + MainApplication.getInstance().mUserId + "&cash=" + cash01 + "&currency=RMB&gid=" + gid;
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // A response containing "alipay" is taken as the full order string for PayTask.
                // Any other JSON response shows the failure toast, while a non-JSON response only
                // prints the parse error.
                if (response.contains("alipay")) {
                    aliPay(response);
                } else {
                    try {
                        new JSONObject(response);
                        ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        // Network failures are ignored, so the user gets no message.
        OkHttpUtils.post(Urls.GET_ORDERID_ALIPAY_ONE, callback, params);
    }

    private void getOrderWechatPay(String cash01, String gid) {
        String content = "userId=" + MainApplication.getInstance().mUserId + "&cash=" + cash01 + "&currency=RMB&gid=" + gid;
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (response.contains("prepay_id")) {
                    try {
                        // The prepay id sits inside a JSON string held in the "con" field, so it
                        // is parsed twice. A missing key throws and only prints the stack trace.
                        JSONObject object = new JSONObject(response);
                        String re = object.getString("con");
                        JSONObject object2 = new JSONObject(re);
                        String code_url = object2.getString("prepay_id");
                        wechatPay(code_url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.GET_ORDERID_WECHAT_ONE, callback, params);
    }

    /**
     * Tags the Alipay result message so mHandler can tell it apart from other messages.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * 支付宝支付
     *
     * @param orderinfo
     */
    private void aliPay(final String orderinfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BookBuyActivity.this);
                // payV2 blocks until the user finishes in the Alipay flow, which is why it runs on
                // payThread. The result map is then posted to the main thread.
                Map<String, String> result = alipay.payV2(orderinfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 调用微信支付
     */
    private void wechatPay(String code) {

        // The nonce is 32 random characters, and the timestamp is in whole seconds, e.g.
        // 1700000000123 ms becomes "1700000000".
        String randomString = Common.getRandomString(32);

        Long timestamp = System.currentTimeMillis();
        String timestamp1 = String.valueOf(System.currentTimeMillis() / 1000L);

        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = "YOUR_WECHAT_PARTNER_ID";
        // The prepay id comes from the server order response in getOrderWechatPay. The result of
        // this request reaches the app outside this class, via the shared flag read in onResume.
        req.prepayId = code;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = randomString;
        req.timeStamp = timestamp1;
        req.sign = "MD5";
        mWxApi.sendReq(req);
    }

    /**
     * 处理支付宝支付结果
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The unchecked cast relies on aliPay always putting the payV2 result map into
                    // msg.obj for SDK_PAY_FLAG.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        ShowManager.showToast(mContext, getString(R.string.pay_success));
                        // Closes the purchase screen only on status "9000"; on any other status
                        // the user stays here and can retry.
                        finish();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        ShowManager.showToast(mContext, getString(R.string.vip_pay_fail));

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Asks the server whether the current user owns mBookid. Only a "result" of 1 counts as
     * bought: it adds the id to the application-wide bookPaidID collection and closes the screen.
     * Any other value, a parse error or a network failure leaves the screen open.
     */
    private void CheckBookBuy() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", MainApplication.getInstance().mUserId);
        params.put("gid", mBookid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object2 = new JSONObject(response);
                    if (object2.getInt("result") == 1) {
                        MainApplication.getInstance().bookPaidID.add(mBookid);
                        BookBuyActivity.this.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.CHECK_BOOK_BUY, callback, params);
    }
}
