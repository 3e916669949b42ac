/*
 * Lets the signed-in user send a feedback text. onCreate stores the activity as mContext, sets up
 * the toolbar and binds the form views. The submit button runs attemptComment, which requires a
 * non-empty remark, hides the keyboard and calls doCommentSubmit. doCommentSubmit posts the text
 * with the user id and a fixed device value, then reports the server's result in a toast.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {
    private static final String TAG = CommentActivity.class.getSimpleName();
    private Toolbar toolbar;
    private ActionBar actionBar;

    private int mActionBarSize;
    private int mStatusSize;

    private EditText mEditRemark;
    private Button mBtnSubmit;

    private RadioGroup mGpBackCheck;
    private RadioButton mGbGood;
    private RadioButton mGbBad;

    /**
     * Set to this activity in onCreate and used by the network callback for its toasts.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.activity_comment);
        setupToolbar();
        initView();
    }
    private void initView() {
        mBtnSubmit= (Button) findViewById(R.id.btn_submit_commnet);
        mEditRemark= (EditText) findViewById(R.id.edit_remark);
        mGpBackCheck= (RadioGroup) findViewById(R.id.group_back_check);
        mGbGood= (RadioButton) findViewById(R.id.radio_good);
        mGbBad= (RadioButton) findViewById(R.id.radio_bad);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptComment();
            }
        });
    }

    /**
     * Makes the toolbar the action bar with the back indicator, zero padding and the feedback
     * title.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarSize = CommonUtils.getActionBarHeight(this);
        mStatusSize = CommonUtils.getStatusHeight(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setPadding(0, 0, 0, 0);
        // The up arrow calls onBackPressed, so it acts like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.activity_feedback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The only rule is a non-empty remark; when it fails, the field gets the feedback_null error
     * and focus, and nothing is sent.
     */
    private void attemptComment() {
        mEditRemark.setError(null);
        String remark=mEditRemark.getText().toString();
        boolean cancel=false;
        View focus=null;
        if(TextUtils.isEmpty(remark)){
            mEditRemark.setError(getString(R.string.feedback_null));
            focus=mEditRemark;
            cancel=true;
        }
        if(cancel){
            focus.requestFocus();
        }else{
            hideKeyboard();
            doCommentSubmit(remark);
        }
    }

    private void doCommentSubmit( String content) {
        Map<String,Object> params=new HashMap<>();
        // The user id comes from MainApplication, and the remark goes as content.
        params.put("uid", MainApplication.getInstance().mUserId);
        params.put("content",content);
        params.put("device", "Android");
        OkHttpUtils.ResultCallback resultCallback=new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // Result 1 or 0 each shows a toast. Any other code, a reply without "result"
                    // or a failed request shows no message, and the activity stays open in every
                    // case.
                    if(jsonObject.getInt("result")==1){
                        ShowManager.showToast(mContext,R.string.feedback_success);
                    }else if(jsonObject.getInt("result")==0){
                        ShowManager.showToast(mContext,R.string.feedback_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.FEEDBACK,resultCallback,params);

    }

    /**
     * Hides the keyboard for the focused view; when no view has focus, there is nothing to hide.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
