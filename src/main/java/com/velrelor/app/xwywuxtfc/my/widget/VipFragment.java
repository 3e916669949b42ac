/*
 * Membership screen that shows the signed-in user's masked nickname, paid status and subscription
 * state, and sells plans in two ways: one-time plans open VipPayActivity with the chosen price and
 * product, and the renewing plan starts a Google Play subscription purchase. onResume fetches the
 * user record, which sets the app-wide isPaid flag, redraws the title through refreshVipTitle and
 * then queries the subscription state into subState. Purchases that finish in Play billing return
 * through OnMyGoogleBillingListener, which reports them to the server through reportOrder or
 * reportSubOrder, and both re-fetch the user record on success. onClick writes the selected plan
 * fields, and the purchase and report paths read them later.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.pay.GoogleBillingUtil;
import com.velrelor.app.xwywuxtfc.pay.OnGoogleBillingListener;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the one switch in onClick handles the five views that
 * initView registers.
 */
public class VipFragment extends BackHandledFragment implements View.OnClickListener {

    private static final String TAG = "VipFragment";
    private static VipFragment instance;
    private ImageView mImageMonthSub, mImageYear, mImageMonth6, iv_personal_icon;
    private Button mBtnOpenVip;
    private TextView mTxtVipTitle, mTxtAccountName, mTxtYinsi;
    private SharedPreManager mPreManager;
    private TextView mTvSubState, mTvSubSource;
    private View mVLaySubState;
    private UserBean mUserBean;
    /**
     * Filled only by getOrder when the server result contains 0x0001, and sent as order_code by
     * reportOrder; it stays null until that happens.
     */
    private String strOrder_code;
    private String strProductId;
    /**
     * Built by initGoogle during onCreateView. onClick and CheckGoogleSub dereference it, so they
     * need the view to have been created first.
     */
    private GoogleBillingUtil googleBillingUtil = null;
    /**
     * Price text of the selected plan. It goes into the vipprice extra, and into the cash field of
     * the report sent by reportOrder and of the request sent by getOrder.
     */
    private String strCash;
    private int payType = 0;//0月支付,1连续
    /**
     * Checked only for being non-empty before the pay activity opens; none of the shown requests
     * or extras send it.
     */
    private String strSkuId;
    private int subState = 0;//0未订阅
    /**
     * Subscription source from the last state query; it is displayed only when the server reports
     * a non-zero status.
     */
    private String subSource;
    /**
     * Set true when billing setup succeeds or onFail reports code 0, and false on codes 3 and 6
     * and on onError.
     */
    private boolean isInitGoogle = false;
    /**
     * Copied from the arguments in onCreateView, and used only to choose the paid-type label in
     * getCheckSubState.
     */
    private String mOrderType;

    /**
     * The framework needs this to re-create the fragment. When the fragment is built through it
     * directly there are no arguments, so mOrderType stays null.
     */
    public VipFragment() {
    }

    /**
     * order_type picks the label shown for a paid, non-subscribed user in getCheckSubState; null
     * or an unlisted value shows the "other" label. It goes into the arguments, so it is kept when
     * the system re-creates the fragment with the no-arg constructor.
     */
    public VipFragment(String order_type) {
        Bundle args = new Bundle();
        args.putString("order_type", order_type);
        setArguments(args);
    }

    /**
     * Order matters here: the views must be wired before any callback writes to them, and billing
     * setup needs the attached activity. The selection is then reset to the year-plan values,
     * which match the img_vip_year branch of onClick, every time the view is rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip, container, false);
        if (getArguments() != null) mOrderType = getArguments().getString("order_type");
        initView(view);
        initGoogle();
        // doExitAccount writes through this manager, so it must exist before any click or server
        // response can sign the user out.
        mPreManager = new SharedPreManager(getActivity());
        mUserBean = new UserBean();
        payType = 0;
        strProductId = "xuweicn12";
        strCash = "178";
        strSkuId = "xuweicn12";
        return view;
    }


    /**
     * Only these five views get the listener, and each id here needs a matching case in onClick or
     * its taps do nothing.
     */
    private void initView(View view) {
        mVLaySubState = view.findViewById(R.id.lay_sub_state);
        mTvSubState = view.findViewById(R.id.tv_state);
        mTvSubSource = view.findViewById(R.id.tv_source);
        mImageMonthSub = (ImageView) view.findViewById(R.id.img_vip_month_sub);
        mImageYear = (ImageView) view.findViewById(R.id.img_vip_year);
        mImageMonth6 = (ImageView) view.findViewById(R.id.img_vip_month6);
        mBtnOpenVip = (Button) view.findViewById(R.id.btn_openvip);
        mTxtVipTitle = (TextView) view.findViewById(R.id.txt_vip_state);
        mTxtAccountName = (TextView) view.findViewById(R.id.txt_vip_account_name);
        iv_personal_icon = (ImageView) view.findViewById(R.id.img_head);
        mTxtYinsi = (TextView) view.findViewById(R.id.txt_yinsi);
        mImageMonthSub.setOnClickListener(this);
        mImageYear.setOnClickListener(this);
        mImageMonth6.setOnClickListener(this);
        mBtnOpenVip.setOnClickListener(this);
        mTxtYinsi.setOnClickListener(this);
    }


    /**
     * Called only from getUserInfo after mUserBean has been filled. Masking example: the
     * 10-character nickname abcdefghij has slice defg at indexes 3 to 6, giving abc****hij. The
     * 5-character abcde has slice c, giving ab**de, which is one character longer. Names of 0 to 3
     * characters are shown unchanged.
     */
    private void refreshVipTitle() {
        String nickName = mUserBean.getNickname();
        if (nickName.length() >= 7) {
            // String.replace swaps every occurrence of the slice text, not only the one at that
            // position, so a name that repeats the slice elsewhere is masked in more places.
            nickName = nickName.replace(nickName.substring(3, 7), "****");
        } else if (nickName.length() < 7 && nickName.length() > 3) {
            nickName = nickName.replace(nickName.substring(2, 3), "**");
        }

        mTxtAccountName.setText(nickName);
        iv_personal_icon.setImageResource(R.mipmap.ic_launcher);

        // isPaid was just recomputed by getUserInfo. A paid title appends the end time formatted
        // by Common.getTimeFromParses.
        if (MainApplication.getInstance().isPaid) {
            mTxtVipTitle.setText(getActivity().getString(R.string.vip_title) + Common.getTimeFromParses(mUserBean.getVip_end_time()));
        } else {
            mTxtVipTitle.setText(MainApplication.getInstance().getString(R.string.vip_title_no));
        }
        // Runs after isPaid is set, because the state label chosen in getCheckSubState depends on
        // it.
        getCheckSubState();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // A user id above zero means someone is signed in. Otherwise nothing is fetched, and the
        // title and state keep whatever they last showed.
        if (MainApplication.getInstance().mUserId > 0) {
            getUserInfo();
        }
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Six-month tile: it marks only this tile as selected and loads its product, price and
            // sku into the fields that the btn_openvip branch sends.
            case R.id.img_vip_month6:
                payType = 0;
                mImageMonth6.setImageResource(R.drawable.icon_month6_select);
                mImageYear.setImageResource(R.drawable.icon_month12);
                mImageMonthSub.setImageResource(R.drawable.icon_month_sub);

                strProductId = "velrelor03";
                strCash = "18.99";
                strSkuId = "xuwei_003";
                break;
            // Subscription tile: only payType and the images change. The previous plan's product
            // and price stay in the fields, and the subscription branch of btn_openvip does not
            // read them.
            case R.id.img_vip_month_sub:
                payType = 1;
                mImageMonthSub.setImageResource(R.drawable.icon_month_sub_select);
                mImageYear.setImageResource(R.drawable.icon_month12);
                mImageMonth6.setImageResource(R.drawable.icon_month6);
                break;
            case R.id.img_vip_year:
                // Selecting the year plan restores the tiles and values the screen opens with.
                payType = 0;
                mImageMonth6.setImageResource(R.drawable.icon_month6);
                mImageMonthSub.setImageResource(R.drawable.icon_month_sub);
                strProductId = "xuweicn12";
                strCash = "178";
                strSkuId = "xuweicn12";
                break;
            case R.id.txt_yinsi:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/secret_service.html"));
                getContext().startActivity(intent);
                break;
            // Decision order: a signed-out user is sent through doExitAccount. A non-zero subState
            // only shows a toast. payType 0 opens the pay activity. payType 1 starts a Play
            // subscription unless an auto-renewing one already exists.
            case R.id.btn_openvip:
                if (MainApplication.getInstance().mUserId > 0) {
                    if (subState == 0) {
                        if (payType == 0) {//月
                            // The three selection fields are only checked for being non-empty. The
                            // extras passed below are the chosen plan's price and product.
                            if (!TextUtils.isEmpty(strProductId) && !TextUtils.isEmpty(strCash) && !TextUtils.isEmpty(strSkuId)) {
                                Intent intentPay = new Intent(getActivity(), VipPayActivity.class);
                                intentPay.putExtra("vipprice", strCash);
                                intentPay.putExtra("vipproductid", strProductId);
                                // Request code 1 identifies the pay activity's result; the plan is
                                // passed only as the two extras above.
                                startActivityForResult(intentPay, 1);
                                MainApplication.getInstance().addActivity(getActivity());
                            } else {
                                ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_no_chose));
                            }
                        } else {
                            // Set by CheckGoogleSub once billing setup succeeds, so before setup
                            // it holds whatever MainApplication last stored.
                            if (MainApplication.isGoogleRenewing) {
                                ShowManager.showToast(getActivity(), getString(R.string.vip_sub_again));
                            } else {//连续包购买
                                payType = 1;
                                // The id must be one of the subscription ids given to setSkus in
                                // initGoogle. The outcome arrives later in onPurchaseSuccess or
                                // onFail, not here.
                                googleBillingUtil.purchaseSubs(getActivity(), "sub_xuwei001");
                            }

                        }
                    } else {
                        ShowManager.showToast(getActivity(), getString(R.string.vip_sub_ed));
                    }
                } else {

                    // Reached when mUserId is 0 or less. The stored id is cleared and MineActivity
                    // opens before the toast appears.
                    doExitAccount();
                    ShowManager.showToast(getActivity(), getString(R.string.vip_open_account_error));
                }
                break;

        }
    }

    /**
     * The static sku lists and the auto-acknowledge setting are applied before
     * getInstance()...build(), so they are in place when the client is built. The first array
     * holds the one-time product ids and the second the subscription ids. The listener added here
     * receives every billing callback this class handles.
     */
    private void initGoogle() {
        GoogleBillingUtil.setSkus(new String[]{"xuweifc011", "xuweifc012", "xuwei_004"}, new String[]{"sub_xuwei001"});
        // 设置是否交给GoogleBillingUtil自动确认订单
        GoogleBillingUtil.setIsAutoAcknowledgePurchase(true);//自动确认
        // 初始化GoogleBulling，并链式注册Listener，最后build()。
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener(getActivity(), new OnMyGoogleBillingListener())
                .build(getActivity());
    }

    /**
     * 检查连续包是否自动续订
     */
    private void CheckGoogleSub() {
        // Both queries run against the already connected client, which is why this is called only
        // from onSetupSuccess.
        List<Purchase> listRen = googleBillingUtil.queryPurchasesSubs(getActivity());
        int subSize = googleBillingUtil.getPurchasesSizeSubs(getActivity());
        if (subSize > 0) {
            if (listRen != null) {
                // Each pass overwrites the flag, so the last purchase in the list decides. With
                // two subscriptions whose renewing flags are true then false, the result is false.
                // If the size is positive but the list is null, the flag keeps its old value.
                for (int i = 0; i < listRen.size(); i++) {
                    Log.d(TAG, "CheckGoogleSub: isRenewing=" + listRen.get(i).isAutoRenewing());
                    MainApplication.isGoogleRenewing = listRen.get(i).isAutoRenewing();
                }
            }
        } else {
            MainApplication.isGoogleRenewing = false;
        }

    }

    /**
     * 连续包上报
     */
    private void reportSubOrder(String subJson) {
        // Sends the raw purchase JSON together with the uid. A result of 1 shows success and
        // re-fetches the user so the title updates. Any other result, or a network failure, hands
        // the same JSON to reportSubOrderAgain once.
        Map<String, Object> params = new HashMap<>();
        params.put("con", subJson);//购买成功后返回的内容
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {


            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        // The response can arrive after the fragment has left its activity, so the
                        // toast falls back to the application context in that case.
                        if (getActivity()==null){
                            ShowManager.showToast(MainApplication.getInstance(), MainApplication.getInstance().getString(R.string.pay_success));
                        }else{
                            ShowManager.showToast(getActivity(), getActivity().getString(R.string.pay_success));
                        }

                        getUserInfo();
                    } else {
                        reportSubOrderAgain(subJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                reportSubOrderAgain(subJson);
            }
        };
        OkHttpUtils.post(Urls.VIP_PAY_SUB, cb, params);
    }

    /**
     * Sends the same request as reportSubOrder. Here a non-1 result ends with a failure toast,
     * while each network failure calls this method again, so posting repeats until the server
     * answers.
     */
    private void reportSubOrderAgain(String subJson) {
        Map<String, Object> params = new HashMap<>();
        params.put("con", subJson);//购买成功后返回的内容
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        ShowManager.showToast(getActivity(), getActivity().getString(R.string.pay_success));
                        getUserInfo();
                    } else {
                        ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_open_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                reportSubOrderAgain(subJson);
            }
        };
        OkHttpUtils.post(Urls.VIP_PAY_SUB, cb, params);
    }

    /**
     * 支付完成调用接口
     *
     * @param orderToken  订单号
     * @param paidTime    支付时间（ms）
     */
    private void reportOrder(final String orderToken, final long paidTime) {
        // Purchase time is in milliseconds and the server takes seconds, so 1700000123456 becomes
        // 1700000123. The whole query string travels as a single content field. Price and product
        // are read from the fields when the purchase callback runs, so they reflect whatever tile
        // is selected at that moment.
        long paidTimeSec = paidTime / 1000;//ms转s(秒)
        String params = "userId=" + MainApplication.getInstance().mUserId + "&cash=" + strCash + "&productId=" + strProductId + "&order_code=" + strOrder_code + "&pay_time=" + paidTimeSec + "&pay_name=" + "google" + "&pay_code=" + orderToken;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("content", params);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {

                try {
                    // Success is detected by the text success appearing anywhere in the body,
                    // checked before any JSON parsing. Otherwise the first result code the chain
                    // finds picks a toast, and 0x0001 or an unlisted code shows nothing.
                    if (response.contains("success")) {
                        ShowManager.showToast(getActivity(), getActivity().getString(R.string.pay_success));
                        getUserInfo();
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("result").contains("0x0001")) {
                            // 0x0001 不提示
                        } else if (jsonObject.getString("result").contains("0x0003")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0001));
                        } else if (jsonObject.getString("result").contains("0x0012")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0012));
                        } else if (jsonObject.getString("result").contains("0x0018")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0018));
                        } else if (jsonObject.getString("result").contains("0x0019")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0019));
                        } else if (jsonObject.getString("result").contains("0x0020")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0020));
                        } else if (jsonObject.getString("result").contains("0x0021")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0021));
                        } else if (jsonObject.getString("result").contains("0x0022")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0022));
                        } else if (jsonObject.getString("result").contains("0x0023")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0023));
                        } else if (jsonObject.getString("result").contains("0x0024")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0024));
                        } else if (jsonObject.getString("result").contains("0x0025")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0025));
                        } else if (jsonObject.getString("result").contains("0x0026")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0026));
                        } else if (jsonObject.getString("result").contains("0x0027")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0027));
                        } else if (jsonObject.getString("result").contains("0x0028")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0028));
                        } else if (jsonObject.getString("result").contains("0x0029")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0029));
                        } else if (jsonObject.getString("result").contains("0x0030")) {
                            ShowManager.showToast(getActivity(), getString(R.string.code_0x0030));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A network failure is neither retried nor shown, unlike the subscription report.
            @Override
            public void onFailure(Exception e) {
            }

        };

        OkHttpUtils.post(Urls.VIP_PAY, cb, paramsMap);
    }


    /**
     * 获取订单ID
     */
    private void getOrder() {
        // Asks the server for an order code for the selected product and price, always in USD.
        // Only a result containing 0x0001 stores order_code. Each other listed code shows a fixed
        // message, and the chain stops at the first match.
        String params = "userId=" + MainApplication.getInstance().mUserId + "&cash=" + strCash + "&currency=USD" + "&productId=" + strProductId;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("content", params);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("result").contains("0x0001")) {
                        strOrder_code = jsonObject.getString("order_code");
                    } else if (jsonObject.getString("result").contains("0x0003")) {
                        ShowManager.showToast(getActivity(), "库内无此内容");
                    } else if (jsonObject.getString("result").contains("0x0004")) {
                        ShowManager.showToast(getActivity(), "发布无此分类");
                    } else if (jsonObject.getString("result").contains("0x0005")) {
                        ShowManager.showToast(getActivity(), "用户ID为空");
                    } else if (jsonObject.getString("result").contains("0x0006")) {
                        ShowManager.showToast(getActivity(), "无效用户ID");
                    } else if (jsonObject.getString("result").contains("0x0007")) {
                        ShowManager.showToast(getActivity(), "缺值\"");
                    } else if (jsonObject.getString("result").contains("0x0008")) {
                        ShowManager.showToast(getActivity(), "版本购买时效有问题");
                    } else if (jsonObject.getString("result").contains("0x0009")) {
                        ShowManager.showToast(getActivity(), "购买商品价格不符");
                    } else if (jsonObject.getString("result").contains("0x0011")) {
                        ShowManager.showToast(getActivity(), "重复订单");
                    } else if (jsonObject.getString("result").contains("0x0012")) {
                        ShowManager.showToast(getActivity(), "订单生成失败");
                    } else if (jsonObject.getString("result").contains("0x0017")) {
                        ShowManager.showToast(getActivity(), "发布无此内容");
                    } else if (jsonObject.getString("result").contains("0x0099")) {
                        ShowManager.showToast(getActivity(), "分类现金购买功能未开放");
                    } else if (jsonObject.getString("result").contains("0x0100")) {
                        ShowManager.showToast(getActivity(), "图书现金购买功能未开放");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };

        OkHttpUtils.post(Urls.GET_ORDERID, cb, paramsMap);
    }

    /**
     * A result of 1 fills mUserBean and recomputes the app-wide isPaid, and a result of 0 signs
     * the user out. Any other result, a failure, or a missing key, which raises a caught
     * JSONException, leaves isPaid and the screen unchanged.
     */
    protected void getUserInfo() {

        Map<String, Object> params = new HashMap<>();
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        JSONObject info = jsonObject.getJSONObject("info");
                        mUserBean.setId(info.getInt("id"));
                        mUserBean.setImg(info.getString("img"));
                        mUserBean.setNickname(info.getString("nickname"));
                        mUserBean.setStatus(info.getInt("status"));

                        JSONObject infoVip = jsonObject.getJSONObject("info_vip");
                        mUserBean.setVip_end_time(infoVip.getLong("vip_end_time"));
                        mUserBean.setVip_lift_time(infoVip.getInt("vip_lift_time"));
                        // A positive vip_lift_time makes the user paid whatever the end time is.
                        // Otherwise paid depends on Common.getIsValidBySystemTime(vip_end_time).
                        // For example, a lift time of 0 with an end time the helper rejects gives
                        // isPaid false.
                        if (mUserBean.getVip_lift_time() > 0) {
                            MainApplication.getInstance().isPaid = true;
                        } else {
                            if (Common.getIsValidBySystemTime(mUserBean.getVip_end_time())) {
                                MainApplication.getInstance().isPaid = true;
                            } else {
                                MainApplication.getInstance().isPaid = false;
                            }
                        }
                        refreshVipTitle();
                    } else if (jsonObject.getInt("result") == 0) {
                        doExitAccount();
                        ShowManager.showToast(getActivity(), R.string.vip_open_account_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, cb, params);
    }


    /**
     * 会员订阅状态查询
     */
    protected void getCheckSubState() {

        // Stores the server's subscription status in subState, which gates the open button. Status
        // 0 hides the source row and labels the paid type, and any other status shows the row with
        // its source. If the response has no info object, subState keeps its previous value.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> cb = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject info = jsonObject.getJSONObject("info");
                    subState = info.getInt("status");
                    subSource = info.getString("source");
                    if (subState == 0) {
                        mVLaySubState.setVisibility(View.GONE);
                        if (MainApplication.getInstance().isPaid) {
                            // Maps the order type passed to the constructor to a label; several
                            // ids share one label. A null or unlisted type falls back to the other
                            // label.
                            if (mOrderType != null) {
                                if (mOrderType.equals("velrelor04")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_year));
                                } else if (mOrderType.equals("velrelor03")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_6m));
                                } else if (mOrderType.equals("ibobarsale001")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_m));
                                } else if (mOrderType.equals("velrelor000003")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_3d));
                                } else if (mOrderType.equals("NonRenSubIbo12Months")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_year));
                                } else if (mOrderType.equals("velrelor01")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_m));
                                } else if (mOrderType.equals("NonRenSubIbo6Months")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_6m));
                                } else if (mOrderType.equals("velrelor02")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_3m));
                                } else if (mOrderType.equals("freeKey001")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_m_code));
                                } else if (mOrderType.equals("freeKey006")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_6m_code));
                                } else if (mOrderType.equals("freeKey003")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_3m_code));
                                } else if (mOrderType.equals("velrelor003")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_7d_code));
                                } else {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_other));
                                }
                            } else {
                                mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_other));
                            }

                        } else {
                            mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_no));
                        }
                    } else {
                        mVLaySubState.setVisibility(View.VISIBLE);
                        mTvSubState.setText(getActivity().getString(R.string.vip_sub_state_ing));
                        mTvSubSource.setText(subSource);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.SUB_STATE, cb, params);
    }


    @Override
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * 退出账号
     */
    private void doExitAccount() {
        // Clears the id both in memory and in preferences, so a later start also sees the user as
        // signed out. mPreManager must already exist, and onCreateView creates it.
        MainApplication.getInstance().mUserId = -1;
        mPreManager.saveInt(SharedPreManager.USER_KEY, -1);
        MainApplication.getInstance().mIsReadMsg = false;
        Intent intent = new Intent(getActivity(), MineActivity.class);
        startActivity(intent);
        MainApplication.getInstance().addActivity(getActivity());
    }

    /**
     * Declared as a non-static inner class so its callbacks can read and write the fragment's
     * fields and call its report methods.
     */
    private class OnMyGoogleBillingListener extends OnGoogleBillingListener {


        @Override
        public void onSetupSuccess(boolean isFirst) {
            super.onSetupSuccess(isFirst);
            // The renewal check runs only after setup succeeds, because it queries the connected
            // billing client.
            CheckGoogleSub();
            isInitGoogle = true;
        }

        @Override
        public void onQuerySuccess(String productTypem, List<SkuDetails> skuDetails, boolean isFirst) {
            super.onQuerySuccess(productTypem, skuDetails, isFirst);
            if (skuDetails != null) {
                for (int i = 0; i < skuDetails.size(); i++) {
                }
            }
        }

        @Override
        public boolean onPurchaseSuccess(Purchase purchase, boolean isFirst) {
            // Only purchases in the PURCHASED state are reported, and pending ones are skipped.
            // One-time items send the order id and purchase time. Subscriptions send the purchase
            // JSON, obtained by removing the Purchase. Json: prefix that toString puts in front of
            // it.
            String itemSku = purchase.getSku();
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (googleBillingUtil.getSkuType(itemSku) == BillingClient.SkuType.INAPP) {//一次性
                    reportOrder(purchase.getOrderId(), purchase.getPurchaseTime());
                } else if (googleBillingUtil.getSkuType(itemSku) == BillingClient.SkuType.SUBS) {//订阅
                    String productId = purchase.toString();
                    productId = productId.replace("Purchase. Json: ", "");
                    reportSubOrder(productId);
                }
            }
            // Returns true in every case, whatever the purchase state or sku type.
            return true;
        }

        @Override
        public boolean onRecheck(String orderPurchaseToken, Purchase purchase, boolean isFirst) {
            StringBuffer sb = new StringBuffer();
            sb.append("检测到未处理的订单(" + orderPurchaseToken + "):"
                    + purchase.getSku()
                    + "("
                    + getPurchaseStateTxt(purchase.getPurchaseState())
                    + ")");
            return true;
        }

        @Override
        public void onBillingServiceDisconnected() {
            super.onBillingServiceDisconnected();
        }

        @Override
        public void onConsumeSuccess(String token, boolean isFirst) {
            super.onConsumeSuccess(token, isFirst);
        }

        @Override
        public void onAcknowledgePurchaseSuccess(boolean isFirst) {
            super.onAcknowledgePurchaseSuccess(isFirst);
        }

        @Override
        public void onFail(GoogleBillingUtil.GoogleBillingListenerTag code, int resultCode, boolean isFirst) {
            super.onFail(code, resultCode, isFirst);

            // These cases match the billing library's response codes: 0 is OK, 1 user cancelled, 3
            // billing unavailable and 6 error. Any other code only reaches the superclass handler.
            switch (resultCode) {
                case 0:
                    isInitGoogle = true;
                    break;
                case 1://用户取消了这次购买
                    ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_pay_cancel));
                    break;
                case 3:
                    ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_init_google_fail));

                    isInitGoogle = false;
                    break;

                case 6:
                    ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_pay_error));
                    isInitGoogle = false;

                    break;
            }

        }

        @Override
        public void onError(GoogleBillingUtil.GoogleBillingListenerTag code, boolean isFirst) {
            // Any error tag shows the same setup-failure toast and marks billing as not
            // initialised.
            super.onError(code, isFirst);
            ShowManager.showToast(getActivity(), getActivity().getString(R.string.vip_init_google_fail));
            isInitGoogle = false;
        }

        @Override
        public void onQueryHistory(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            super.onQueryHistory(purchaseHistoryRecordList);
        }


        /**
         * Turns a purchase state constant into its name for log text; a value the switch does not
         * list returns the fallback text.
         */
        private String getPurchaseStateTxt(int state) {
            switch (state) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    return "UNSPECIFIED_STATE";
                case Purchase.PurchaseState.PURCHASED:
                    return "PURCHASED";
                case Purchase.PurchaseState.PENDING:
                    return "PENDING";
                default:
                    return "未知状态";
            }
        }
    }
}
