/*
 * Shows the signed-in user's bodan list and lets the user open, rename or delete each entry.
 * onCreate builds the toolbar and the RecyclerView, then calls setUpEverything. That method shows
 * a progress dialog and starts an AsyncTask that posts the user id and fills a list of its own
 * from the "list" array in the reply. When the task finishes it either shows the tap-to-retry
 * layout or puts that list into mBoDanList and hands it to the adapter. mBoDanList is one shared
 * list: the task's result replaces it, the adapter displays it, and the delete and rename handlers
 * read from it directly. A rename reloads the whole list, while a delete removes one row in place.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.json.BoDanInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MybodanActivity extends BaseActivity {

    private String TAG = "MybodanActivity";
    private Context mContext;
    /**
     * The adapter is built with this same list object and updateDataSet passes it back in, so the
     * adapter's mList always points here; clearing or removing items changes what the RecyclerView
     * shows.
     */
    private ArrayList<BoDanInfo> mBoDanList = new ArrayList<BoDanInfo>();
    /**
     * Adds one extra row to getItemCount when true; this class never sets it, so the count is the
     * list size.
     */
    private boolean mShowFooter = false;
    private MyBodanListAdapter mAdapter;
    private RecyclerView recyclerView;
    private ProgressDialog dialog;
    private FrameLayout mLayoutTryAgain;
    private ActionBar actionBar;
    /**
     * Each load creates a fresh task and stores it here, replacing the previous reference.
     */
    private LoadMyBodans mLoadMyBodans;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        mContext=this;
        setContentView(R.layout.activity_collect);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.rv_collect_booklist);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(true);
        mAdapter = new MyBodanListAdapter(mBoDanList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext,LinearLayoutManager.VERTICAL));
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.load_loading));
        mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
        // After a failed load this layout is made visible, and tapping it runs the same load
        // sequence again.
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpEverything();
            }
        });
        // First load; the progress dialog stays up until onPostExecute dismisses it.
        setUpEverything();
    }

    /**
     * Also called after a successful rename, so the whole list is fetched again rather than
     * patched locally.
     */
    public void setUpEverything() {
        dialog.show();
        mLayoutTryAgain.setVisibility(View.GONE);
        loadAllLists();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);

        // The back arrow in the toolbar behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        actionBar.setTitle(R.string.activity_my_bodan);
    }

    /**
     * A new task is needed every time because an AsyncTask instance can only be executed once.
     */
    private void loadAllLists() {
            mLoadMyBodans = new LoadMyBodans();
            mLoadMyBodans.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadMyBodans != null) mLoadMyBodans.cancel(true);
        dialog.dismiss();
    }

    // Loads the current user's bodan list
    class LoadMyBodans extends AsyncTask<Void, Void, Boolean> {
        ArrayList<BoDanInfo> mLoaded = new ArrayList<BoDanInfo>();

        /**
         * Returns false only when the reply is null or an exception is thrown, which includes a
         * missing "list" key, since Gson returns null for an absent member. An explicit null or an
         * empty array returns true with an empty list.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The task's own list: a failure part-way through leaves it partial, but
                // onPostExecute does not pass it to mBoDanList on false.
                mLoaded.clear();
                Map<String, Object> params1 = new HashMap<>();
                params1.put("uid",MainApplication.getInstance().mUserId);
                JsonObject json = HttpUtil.postResposeJsonObject(Urls.BODAN_LIST,params1,mContext,false);
                if (json == null) {
                    return false;
                }
                JsonElement element = json.get("list");
                if(element.isJsonNull()){
                    mLoaded.clear();
                    return true;
                }
                JsonArray jsonArray = element.getAsJsonArray();
                if(jsonArray.size()==0){
                    mLoaded.clear();
                    return true;
                }
                BoDanInfo bodanInfo = null;
                // Items are appended in server order, one BoDanInfo per array element, so row
                // positions match array indices.
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject bodanJson = jsonArray.get(i).getAsJsonObject();
                    bodanInfo = JsonUtils.deserialize(bodanJson, BoDanInfo.class);
                    mLoaded.add(bodanInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the dialog is dismissed and the views are updated here for
            // both outcomes.
            dialog.dismiss();
            if (!result) {
                // Failure keeps the old adapter contents and offers the retry layout along with a
                // no-data toast.
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                ShowManager.showToast(mContext, R.string.load_nodata);
            } else {
                mLayoutTryAgain.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mBoDanList.clear();
                mBoDanList.addAll(mLoaded);
                // Passes the same list the adapter already holds, so the call mainly triggers
                // notifyDataSetChanged.
                mAdapter.updateDataSet(mBoDanList);
                // A successful but empty reply shows the same no-data toast as a failure, but
                // without the retry layout.
                if (mBoDanList.size() == 0) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                }
            }
        }

        /**
         * Cancels this task and then calls RequestThreadPool.finish().
         */
        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }

    /**
     * Binds each BoDanInfo to a row showing its name. A row tap opens its book list, and the row's
     * menu icon offers rename or delete; both actions post to the server through OkHttpUtils.
     */
    class MyBodanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookTagInfo> mArrayBookTag;
        private ArrayList<BoDanInfo> mList;

        // Constructor
        public MyBodanListAdapter(ArrayList<BoDanInfo> list) {
            mList = list;
        }

        /**
         * Replaces the backing reference and redraws every row.
         */
        public void updateDataSet(ArrayList<BoDanInfo> arr) {
            mList = arr;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new ItemView(mInflater.inflate(R.layout.item_my_bodan, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // The position captured here is reused later by the menu dialog, so it must still
            // match mBoDanList when the user confirms an action.
            final BoDanInfo info = mList.get(position);
            ItemView view=(ItemView)holder;
            view.title.setText(info.getName());
            view.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is sent as a String extra, for example 42 becomes "42", together with
                    // the display name.
                    Intent intent = new Intent(mContext, BooklistByBodanActivity.class);
                    intent.putExtra("bodanid",""+info.getId());
                    intent.putExtra("bodanname",info.getName());
                    mContext.startActivity(intent);
                    MainApplication.getInstance().addActivity(MybodanActivity.this);
                }
            });
            view.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showListDialog(info.getName(),position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Starts at 1 when a footer is shown and 0 otherwise, then adds the list size; for
            // example, 4 items and no footer give 4. A null list returns 0 even when the footer
            // flag is set.
            int itemCount = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            } else {
                itemCount += mList.size();
            }
            return itemCount;
        }

        public void delData(int position){
            // Clamps the index before reading. With one item, any position becomes 0. If position
            // equals the size, it moves back by one; for example, size 3 and position 3 become 2.
            if(mBoDanList.size()==1){
                position=0;
            }
            if(mBoDanList.size()==position){
                position=position-1;
            }
           // Reads from mBoDanList, which is the same list the adapter displays.
           final BoDanInfo data=mBoDanList.get(position);
            Map<String, Object> params = new HashMap<>();
            params.put("uid",MainApplication.getInstance().mUserId);
            params.put("id",data.getId());
            // A final copy is needed so that the anonymous callback can capture the clamped index.
            final int finalPosition = position;
            OkHttpUtils.ResultCallback<String> deleteCallback = new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // A result of 1 removes the row and a result of 0 shows a failure toast.
                        // Any other value, a parse error or a network failure leaves the list
                        // unchanged without a message.
                        if (responseJson.getInt("result") == 1) {
                            ShowManager.showToast(mContext,R.string.bodan_del_success);
                            mBoDanList.remove(finalPosition);
                            notifyItemRemoved(finalPosition);
                            // Rebinding the remaining rows resets the position that each row's
                            // menu listener captured, so later deletes and renames address the
                            // shifted items.
                            notifyItemRangeChanged(0, mBoDanList.size());
                        }else if (responseJson.getInt("result") == 0) {
                            ShowManager.showToast(mContext,R.string.bodan_del_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Exception e) {
                }
            };
            OkHttpUtils.post(Urls.BODAN_DEL, deleteCallback, params);
        }

        /**
         * Offers two choices titled with the bodan name. Index 0 opens the rename dialog and index
         * 1 asks for confirmation before deleting.
         */
        private void showListDialog(String name, final int pos) {
            final String items[] = {getString(R.string.bodan_edit), getString(R.string.bodan_del)};
            AlertDialog.Builder listDialog =
                    new AlertDialog.Builder(mContext);
            listDialog.setTitle(getString(R.string.bodan_dia_title)+name);
            listDialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //修改
                    if (which == 0) {
                        ShowDialogBodanName(pos);
                    }
                    else if (which == 1) {
                        // This toast appears as soon as delete is picked, before the confirmation
                        // dialog is answered.
                        ShowManager.showToast(MainApplication.getInstance(), R.string.bodan_del);
                        new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.sure_to_delete_book))
                                .setPositiveButton(mContext.getString(R.string.sure),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The request is sent only on the positive button;
                                                // the negative button just closes the dialog.
                                                delData(pos);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(mContext.getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }
            });
            listDialog.show();
        }
        /**
         * The item is looked up when the dialog opens, so its id is fixed even if the list changes
         * before OK is pressed.
         */
        private void ShowDialogBodanName(int position) {
            final BoDanInfo data=mBoDanList.get(position);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        MybodanActivity.this);
                View editNicknameDialogView = LayoutInflater.from(MybodanActivity.this).inflate(R.layout.dialog_edit_nickname, null);
                builder.setTitle(R.string.bodan_set_name);
                builder.setView(editNicknameDialogView, 20, 20, 20, 20);
                builder.setNegativeButton(R.string.str_cancal, null);
                builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Connectivity is checked before the text is read; when offline, only a
                        // no-network toast is shown.
                        if (Common.isConnectInternet(MybodanActivity.this)) {
                            EditText editNickname = (EditText) editNicknameDialogView.findViewById(R.id.edit_nickname);
                            // An empty name sends nothing and shows a toast instead.
                            if (TextUtils.isEmpty(editNickname.getText().toString())) {
                                ShowManager.showToast(MybodanActivity.this,R.string.bodan_edit_title_no_change);
                            } else {
                                doChangeBodaninfo(editNickname.getText().toString(),data.getId());
                            }
                        } else {
                            ShowManager.showToast(MybodanActivity.this,R.string.no_net);
                        }
                    }
                });
                builder.show();
        }
        /**
         * Posts the new name under "name" with the id under "albumid". A result of 1 shows a
         * success toast and reloads the full list, and a result of 0 shows a failure toast.
         */
        protected void doChangeBodaninfo(String name,Long id) {
            Map<String, Object> params = new HashMap<>();
            params.put("albumid", id);
            params.put("name", name);
            OkHttpUtils.ResultCallback<String> renameCallback = new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getInt("result") == 1) {
                            ShowManager.showToast(mContext,R.string.bodan_edit_success);
                            setUpEverything();
                        }else if (responseJson.getInt("result") == 0) {
                            ShowManager.showToast(mContext,R.string.bodan_edit_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Exception e) {
                }
            };
            OkHttpUtils.post(Urls.BODAN_EDIT, renameCallback, params);
        }

        // ItemViewHolder
        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView cover;
            private TextView title;
            private ImageView menu;

            /**
             * Looks up the cover, title and menu views once per holder; onBindViewHolder fills
             * only the title and listeners.
             */
            public ItemView(View v) {
                super(v);
                cover = (SimpleDraweeView) v.findViewById(R.id.bodan_cover_listfragment);
                title = (TextView) v.findViewById(R.id.bodan_name_listfragment);
                menu= (ImageView) v.findViewById(R.id.my_bodan_item_menu);
            }

            /**
             * Clicks are handled by the listeners that onBindViewHolder attaches, not by this
             * method.
             */
            @Override
            public void onClick(View view) {
            }
        }
    }

    /**
     * Inflates the playlit_menu resource into the toolbar; no item-selection handler appears in
     * this class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.playlit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
