/*
 * Shows the "mine" screen for a user who is not logged in and sends each tap on it either to the
 * login/registration screen or to a separate activity. onCreateView inflates the layout, looks up
 * the tappable views, points all their click listeners at this fragment's onClick, and installs
 * the layout's toolbar as the host's action bar. onClick checks network access before it acts on
 * any tap. Most taps put a LoginRegFragment into the frame_mine container. onResume takes key
 * focus so that the Back key can close the host activity.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.DownActivity;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;

/**
 * 未登录状态布局
 */
public class NoLoginFragment extends Fragment implements View.OnClickListener {


    private static final String TAG = "NoLoginFragment";
    /**
     * Row and text views from layout_account_nologin. They are assigned only in onCreateView, so
     * they are null before the view exists.
     */
    private TextView mTxt_no_login,mTxt_no_history,mTxt_no_down,mTxt_no_collect;
    private ImageView mIVAvatar;
    private View mVNoBuy,mVNoDown,mVNoVip,mVNoMyBdoan,mVNoFeedBack,mVNoMore,mVNoSet,mVExit;

    private OnFragmentInteractionListener mListener;

    public NoLoginFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself. Every listener registered below calls this fragment's onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.layout_account_nologin, container, false);
        mTxt_no_login=(TextView)mView.findViewById(R.id.no_my_account_name);
        mTxt_no_history=(TextView)mView.findViewById(R.id.no_my_history);
        mTxt_no_down=(TextView)mView.findViewById(R.id.no_my_down);
        mTxt_no_collect=(TextView)mView.findViewById(R.id.no_my_collect);
        mIVAvatar=(ImageView)mView.findViewById(R.id.no_img_head);

        mVNoBuy=mView.findViewById(R.id.no_my_buy);
        // R.id.no_my_down is also looked up for mTxt_no_down, so both fields hold the same view
        // and its listener is simply set twice.
        mVNoDown=mView.findViewById(R.id.no_my_down);
        mVNoVip=mView.findViewById(R.id.no_my_vip);
        mVNoMyBdoan=mView.findViewById(R.id.no_my_bodan);
        mVNoFeedBack=mView.findViewById(R.id.no_my_feedback);
        mVNoMore=mView.findViewById(R.id.no_my_more);
        mVNoSet=mView.findViewById(R.id.no_my_set);
        mVExit=mView.findViewById(R.id.my_exit);

        mVNoBuy.setOnClickListener(this);
        mVNoDown.setOnClickListener(this);
        mVNoVip.setOnClickListener(this);
        mVNoMyBdoan.setOnClickListener(this);
        mVNoFeedBack.setOnClickListener(this);
        mVNoMore.setOnClickListener(this);
        mVNoSet.setOnClickListener(this);
        mIVAvatar.setOnClickListener(this);
        mVExit.setOnClickListener(this);
        mTxt_no_login.setOnClickListener(this);
        mTxt_no_history.setOnClickListener(this);
        mTxt_no_down.setOnClickListener(this);
        mTxt_no_collect.setOnClickListener(this);

        // The casts below require the host activity to be an AppCompatActivity; any other host
        // throws ClassCastException here. Zero padding lets the toolbar fill its full width.
        Toolbar toolbar = (Toolbar)mView.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves like the system Back button of the host activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.str_mine);

        return mView;

    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onResume() {
        super.onResume();
        getFocus();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dispatches on the id of the tapped view. When there is no network, no id is acted on and
     * only a toast is shown.
     */
    @Override
    public void onClick(View v) {
        if(Common.isConnectInternet(getActivity())){
            switch (v.getId()){
                case R.id.my_exit:
                    // Replaces the content of frame_mine without adding to the back stack, so Back
                    // does not return to this screen. Most of the cases below do the same.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_account_name:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_img_head:
                    // The avatar is the one login entry that adds the transaction to the back
                    // stack and uses custom animations. Popping the stack plays
                    // fm_pop_enter/fm_pop_exit and brings this fragment back.
                    FragmentTransaction  ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fm_enter,R.anim.fm_exit,R.anim.fm_pop_enter,R.anim.fm_pop_exit);
                    ft.replace(R.id.frame_mine, new LoginRegFragment());
                    ft.addToBackStack("tag");
                    ft.commit();

                    break;
                case R.id.no_my_history:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_down:
                    // Opens DownActivity directly, with no login, and registers the current host
                    // activity with the application object. The feedback and settings cases below
                    // follow the same pattern.
                    startActivity(new Intent(getActivity(),DownActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.no_my_collect:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_buy:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_vip:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_bodan:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_feedback:
                    startActivity(new Intent(getActivity(),CommentActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.no_my_more:
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine,new LoginRegFragment()).commit();
                    break;
                case R.id.no_my_set:
                    startActivity(new Intent(getActivity(),SetActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;




                default:
                    break;
            }
        }else{
            // The no-network toast is shown for every tapped view, including the rows that need no
            // login.
            ShowManager.showToast(getActivity(), R.string.no_net);
        }

    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Makes the root view focusable in touch mode so that requestFocus succeeds on a touch screen.
     * Key events reach the listener only while the view holds focus.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back key finishes the hosting activity
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so the activity is finished once per press. The
                // matching ACTION_UP falls through and returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
    }
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                getFocus();

            }else{
                return false;
            }

            return false;
        }
    };

    /**
     * Hides the soft keyboard for whichever view currently has focus in the activity. If no view
     * has focus, it does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if(null!=view){

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }

}
