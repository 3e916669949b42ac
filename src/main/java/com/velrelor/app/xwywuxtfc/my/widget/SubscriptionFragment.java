/*
 * Shows the signed-in user's membership screen: a masked nickname, a paid-until line, a
 * subscription-state label and a list of paid orders, plus entries to the purchase screen and to
 * an activation-code dialog. On each resume with a positive user id it clears the shared order
 * list and refills it on a background task, and separately posts for user info. The user-info
 * reply sets the application-wide paid flag, redraws the header and only then requests the
 * subscription state. The order list is shared by the fragment, its adapter and the loading task,
 * and the buy-time value of its first entry, kept in mOrderType, picks the period label that the
 * state reply shows.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.json.OrderInfo;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment that is its own click listener for the header buttons; all network replies write
 * straight into its view fields, so several callbacks check getActivity() before touching views.
 */
public class SubscriptionFragment extends BackHandledFragment implements View.OnClickListener {
    private OrderListAdapter mAdapter;
    private LoadOrderInfo mLoadOrderList;
    /**
     * One list instance for the whole fragment: the adapter holds this same reference,
     * loadAllLists clears it and LoadOrderInfo appends to it, so all three see one set of orders,
     * newest first after a load.
     */
    private ArrayList<OrderInfo> mOrderList = new ArrayList<>();
    private RecyclerView recyclerView;
    private boolean mShowFooter = false;
    private View mOpenVip;
    private View mOpenCode;
    private TextView mTxtVipTitle;
    private TextView mTxtAccountName;
    private ImageView iv_personal_icon;
    private UserBean mUserBean;
    private View mJifen;
    /**
     * Buy-time value of the first order after the list is reversed; stays null until a load
     * returns at least one order, and is read when the subscription-state reply arrives.
     */
    private String mOrderType;
    private static final String TAG = "SubscriptionFragment";
    /**
     * Cached single instance handed out by newInstance.
     */
    private static SubscriptionFragment instance;
    private View mVLayOrderState;
    private int payType = 0;
    private View mVLaySubState;
    private TextView mTvSubState;
    /**
     * Status from the subscription-state reply; 0 hides the source row, any other value shows it.
     */
    private int subState = 0;
    private TextView mTvSubSource;
    private String subSource;

    /**
     * Lazily creates the fragment once and returns that same object on every later call, so its
     * fields and list survive between uses.
     */
    public static SubscriptionFragment newInstance() {
        if (instance == null) {
            instance = new SubscriptionFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        mVLaySubState = view.findViewById(R.id.lay_sub_state);
        mTvSubState = (TextView) view.findViewById(R.id.tv_state);
        mTvSubSource = (TextView) view.findViewById(R.id.tv_source);
        mTxtVipTitle = (TextView) view.findViewById(R.id.txt_vip_state);
        mTxtAccountName = (TextView) view.findViewById(R.id.txt_vip_account_name);
        iv_personal_icon = (ImageView) view.findViewById(R.id.img_head);
        mOpenVip = view.findViewById(R.id.open_vip);
        mOpenCode = view.findViewById(R.id.open_code);
        mJifen = view.findViewById(R.id.jifen_record);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_order_list);
        // A vertical linear list; fixed size tells RecyclerView that item changes do not resize
        // the list itself.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // The adapter gets mOrderList by reference, so later clear and add calls on that list are
        // what it renders.
        mAdapter = new OrderListAdapter(mOrderList);
        recyclerView.setAdapter(mAdapter);
        mVLayOrderState = view.findViewById(R.id.order_state_container);
        mOpenVip.setOnClickListener(this);
        mOpenCode.setOnClickListener(this);
        mJifen.setOnClickListener(this);
        // A fresh empty bean on each view creation; it is filled only when getUserInfo gets result
        // 1.
        mUserBean = new UserBean();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainApplication.getInstance().mUserId > 0) {
            loadAllLists();
            getUserInfo();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_vip:
                Intent intent = new Intent(getActivity(), VipActivity.class);
                // The list is empty before the first load finishes or when it failed, in which
                // case no "order_type" extra is added.
                if (mOrderList.size() > 0) {
                    Bundle b = new Bundle();
                    b.putString("order_type", mOrderList.get(0).getBuy_time());
                    intent.putExtras(b);
                }
                startActivity(intent);
                // Hands the host activity to the application's addActivity after the purchase
                // screen has been started.
                MainApplication.getInstance().addActivity(getActivity());
                break;
            case R.id.open_code:
                ShowDialogCode();
                break;
        }
    }

    /**
     * Masks the nickname, sets the default avatar, writes the paid-until or not-paid line and then
     * chains the subscription-state request.
     */
    private void refreshVipTitle() {
        // The user-info reply may come after the user left this screen.
        if (getActivity() == null) return;
        String name = mUserBean.getNickname();
        // Length 7 or more masks characters 3 to 6: "abcdefgh" gives substring "defg" and becomes
        // "abc****h". Length 4 to 6 swaps the third character for two stars: "abcde" becomes
        // "ab**de". String.replace swaps every occurrence, so "ababa" becomes "**b**b**". Names of
        // 3 characters or fewer are shown unchanged.
        if (name.length() >= 7) {
            String str = name.substring(3, 7);
            name = name.replace(str, "****");
        } else if (name.length() < 7 && name.length() > 3) {
            String str = name.substring(2, 3);
            name = name.replace(str, "**");
        }
        mTxtAccountName.setText(name);
        iv_personal_icon.setImageResource(R.drawable.def_avatar);
        if (MainApplication.getInstance().isPaid) {
            // The paid line is the vip_title string followed by vip_end_time formatted by
            // Common.getTimeFromParses.
            mTxtVipTitle.setText(getActivity().getString(R.string.vip_title) + Common.getTimeFromParses(mUserBean.getVip_end_time()));

        } else {
            mTxtVipTitle.setText(MainApplication.getInstance().getString(R.string.vip_title_no));
        }

        // Runs only after a successful user-info reply, so the state label sees the paid flag that
        // reply just set.
        getCheckSubState();
    }

    /**
     * IOS验证订阅状态
     */
    protected void getCheckSubStateIOS() {
        // Posts the user id to the iOS verification endpoint; a reply with result 10 posts the
        // same request again, so it keeps repeating until a reply carries another result or fails.
        // Other results, parse errors and failures change nothing.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> loadUserInfoCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 10) {
                        getCheckSubStateIOS();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.SUB_VERIFY_IOS, loadUserInfoCallback, paramMap);
    }

    /**
     * 获取用户信息
     */
    protected void getUserInfo() {
        // Posts the user id; result 1 fills the bean from "info" and "info_vip", sets the paid
        // flag and redraws the header, result 0 shows an error toast, and any other result or a
        // parse error changes nothing.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> loadUserInfoCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        JSONObject info = jsonObject.getJSONObject("info");
                        mUserBean.setId(info.getInt("id"));
                        mUserBean.setImg(info.getString("img"));
                        mUserBean.setNickname(info.getString("nickname"));
                        mUserBean.setStatus(info.getInt("status"));
                        JSONObject info_vip = jsonObject.getJSONObject("info_vip");
                        mUserBean.setVip_end_time(info_vip.getLong("vip_end_time"));
                        mUserBean.setVip_lift_time(info_vip.getInt("vip_lift_time"));
                        // Paid when vip_lift_time is positive; otherwise paid only if
                        // Common.getIsValidBySystemTime accepts vip_end_time against the device
                        // clock. The flag lives on MainApplication, so other screens read the same
                        // value.
                        if (mUserBean.getVip_lift_time() > 0) {
                            MainApplication.getInstance().isPaid = true;
                        } else {
                            if (Common.getIsValidBySystemTime(mUserBean.getVip_end_time())) {
                                MainApplication.getInstance().isPaid = true;
                            } else {
                                MainApplication.getInstance().isPaid = false;
                            }
                        }
                        // The header is redrawn only on result 1, which also keeps the state
                        // request from running on a failed lookup.
                        refreshVipTitle();
                    } else if (result == 0) {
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
        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, loadUserInfoCallback, paramMap);
    }

    /**
     * 获取订阅状态
     */
    protected void getCheckSubState() {
        // Posts the user id and sets the state label from the reply; a missing "info", "status" or
        // "source" key throws JSONException, which is printed and leaves the views as they were.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback<String> loadUserInfoCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment is detached; every branch below needs
                // the activity to load strings.
                if (getActivity() == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject info = jsonObject.getJSONObject("info");
                    subState = info.getInt("status");
                    subSource = info.getString("source");
                    if (subState == 0) {
                        // With status 0 the source row is hidden and the label comes from the paid
                        // flag and from mOrderType as it stands when this reply arrives.
                        mVLaySubState.setVisibility(View.GONE);
                        if (MainApplication.getInstance().isPaid) {
                            if (mOrderType != null) {
                                // Product ids map to period labels. Several ids share one label,
                                // e.g. both "velrelor04" and "NonRenSubIbo12Months" read as yearly.
                                // Unknown ids fall through to "other".
                                if (mOrderType.equals("velrelor04")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_year));
                                } else if (mOrderType.equals("ibobarsale001")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_m));
                                } else if (mOrderType.equals("velrelor02")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_6m));
                                } else if (mOrderType.equals("velrelor000003")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_3d));
                                } else if (mOrderType.equals("NonRenSubIbo12Months")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_year));
                                } else if (mOrderType.equals("velrelor01")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_m));
                                } else if (mOrderType.equals("ibobarsale002")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_6m));
                                } else if (mOrderType.equals("velrelor0003")) {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_3m));
                                } else {
                                    mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_other));
                                }
                            } else {
                                // Paid but no order loaded yet, or none returned, gives the
                                // generic "other" label.
                                mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_other));
                            }
                        } else {
                            // Not paid shows the not-paid label whatever the order type is.
                            mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_no));
                        }

                    } else {
                        // Any non-zero status shows the subscribed label and the server's source
                        // text.
                        mVLaySubState.setVisibility(View.VISIBLE);
                        mTvSubState.setText(getActivity().getString(R.string.vip_paid_type_sub));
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
        OkHttpUtils.post(Urls.SUB_STATE, loadUserInfoCallback, paramMap);
    }

    /**
     * Clearing first keeps repeated resumes from appending the same orders twice; each call builds
     * a new task, since an AsyncTask instance can execute only once.
     */
    private void loadAllLists() {
        if (mOrderList != null) {
            mOrderList.clear();
        }
        mLoadOrderList = new LoadOrderInfo();
        mLoadOrderList.execute();
    }

    /**
     * Renders orders as either a membership row or a purchase row, chosen by buy type.
     */
    class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<OrderInfo> mList;

        /**
         * Swaps the list reference and redraws everything; in this file it is always given
         * mOrderList itself.
         */
        public void updateDataSet(ArrayList<OrderInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        public OrderListAdapter(ArrayList<OrderInfo> list) {
            this.mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ItemView itemView = new ItemView(inflater.inflate(R.layout.item_order, parent, false));
            return itemView;
        }

        @Override
        public int getItemCount() {
            // The footer adds one extra slot when mShowFooter is true; with it false the count
            // equals the list size, and a null list counts as empty.
            int footer = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            } else {
                return mList.size() + footer;
            }
        }

        /**
         * Status 0 hides the row. For a paid order, buy type "1" shows the membership block with
         * pay time, optional end time and period name, and buy type "3" shows the purchase block
         * with pay time and item name. Other buy types leave the recycled holder's views as they
         * were.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OrderInfo item = mList.get(position);
            if (item == null) {
                return;
            }
            if (item.getOrder_status() != 0) {//支付成功
                if (item.getBuy_type().equals("1")) {//版本vip
                    ((ItemView) holder).itemView.setVisibility(View.VISIBLE);
                    ((ItemView) holder).mLayOrderVersion.setVisibility(View.VISIBLE);
                    ((ItemView) holder).mLayOrderBook.setVisibility(View.GONE);
                    ((ItemView) holder).mOrderPayTime.setText(Common.getTimeFromParses(item.getCreate_time()));
                    // The end time is optional; its text is only set when a value is present.
                    if (item.getEnd_time() != null) {
                        ((ItemView) holder).mOrderEndTime.setText(Common.getTimeFromParses(item.getEnd_time()));
                    }
                    ((ItemView) holder).mOrderPayType.setText(item.getBuy_time_name());
                } else if (item.getBuy_type().equals("3")) {//商品购买
                    ((ItemView) holder).itemView.setVisibility(View.VISIBLE);
                    ((ItemView) holder).mLayOrderVersion.setVisibility(View.GONE);
                    ((ItemView) holder).mLayOrderBook.setVisibility(View.VISIBLE);
                    ((ItemView) holder).mOrderBookPayTime.setText(Common.getTimeFromParses(item.getCreate_time()));
                    ((ItemView) holder).mOrderBookName.setText(item.getBuy_type_id_name());
                    ((ItemView) holder).mLayOrderBook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            } else {
                ((ItemView) holder).itemView.setVisibility(View.GONE);
            }
        }

        /**
         * Looks up each row's views once so binding only sets text and visibility.
         */
        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View mLayOrderVersion;
            public TextView mOrderPayTime;
            public TextView mOrderEndTime;
            public TextView mOrderPayType;
            public View mLayOrderBook;
            public TextView mOrderBookPayTime;
            public TextView mOrderBookName;

            public ItemView(View view) {
                super(view);
                mLayOrderVersion = view.findViewById(R.id.order_lay_version);
                mOrderPayTime = (TextView) view.findViewById(R.id.order_pay_time);
                mOrderEndTime = (TextView) view.findViewById(R.id.order_end_time);
                mOrderPayType = (TextView) view.findViewById(R.id.order_pay_type);
                mLayOrderBook = view.findViewById(R.id.order_lay_book);
                mOrderBookPayTime = (TextView) view.findViewById(R.id.order_book_pay_time);
                mOrderBookName = (TextView) view.findViewById(R.id.order_book_name);
            }

            @Override
            public void onClick(View v) {
            }
        }
    }

    /**
     * Loads the order list off the main thread and updates the list views when done.
     */
    class LoadOrderInfo extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("uid", MainApplication.getInstance().mUserId);
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(Urls.ORDER_LIST, paramMap, getActivity(), false);
                if (jsonObject == null) {
                    return false;
                }
                JsonArray sJsonArray = jsonObject.get("list").getAsJsonArray();
                for (int i = 0; i < sJsonArray.size(); i++) {
                    OrderInfo order = JsonUtils.deserialize(sJsonArray.get(i).getAsJsonObject(), OrderInfo.class);
                    // Only orders with non-zero status are kept, so an order with status 0 never
                    // reaches the adapter.
                    if (order.getOrder_status() != 0) {
                        mOrderList.add(order);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == false) {
                ShowManager.showToast(getActivity(), R.string.load_nodata);
                mVLayOrderState.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // True shows the list even when it holds no orders.
                mVLayOrderState.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Reversing puts the last server entry first: [A, B, C] becomes [C, B, A], and
                // mOrderType is then taken from C.
                Collections.reverse(mOrderList);
                mAdapter.updateDataSet(mOrderList);
                if (mOrderList.size() > 0) {
                    mOrderType = mOrderList.get(0).getBuy_time();
                }
            }
        }

        /**
         * cancel(true) asks for the background thread to be interrupted, then
         * RequestThreadPool.finish is called.
         */
        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }

    /**
     * 内置激活码输入框
     */
    private void ShowDialogCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View editNicknameDialogView = inflater.inflate(R.layout.dialog_edit_nickname, null);
        builder.setTitle(R.string.des_code_input);
        builder.setView(editNicknameDialogView, 20, 20, 20, 20);
        builder.setNegativeButton(R.string.str_cancal, null);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Common.isConnectInternet(getActivity())) {
                    EditText editext = (EditText) editNicknameDialogView.findViewById(R.id.edit_nickname);
                    if (TextUtils.isEmpty(editext.getText().toString())) {
                        ShowManager.showToast(getActivity(), R.string.des_code_null);
                    } else {
                        doChangeUserinfo(editext.getText().toString());
                    }
                } else {
                    ShowManager.showToast(getActivity(), R.string.no_net);
                }

            }
        });
        builder.show();
    }

    /**
     * 提交激活码
     */
    protected void doChangeUserinfo(String keycode) {
        Map mMapChange = new HashMap();
        mMapChange.put("content", "userId=" + MainApplication.getInstance().mUserId + "&keycode=" + keycode);
        OkHttpUtils.ResultCallback<String> loadPullInfoDataCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each code is tested with contains, in the listed order, and only the first
                    // match acts. 0x0001 sets the paid flag and reloads the orders; each other
                    // listed code shows the string resource of the same name. A result matching
                    // none of them shows nothing, and a failed request is ignored.
                    if (jsonObject.getString("result").contains("0x0001")) {
                        ShowManager.showToast(getActivity(), getString(R.string.code_0x0001));
                        MainApplication.getInstance().isPaid = true;
                        loadAllLists();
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
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }


        };

        OkHttpUtils.post(Urls.KEY_CODE, loadPullInfoDataCallback, mMapChange);
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }
}
