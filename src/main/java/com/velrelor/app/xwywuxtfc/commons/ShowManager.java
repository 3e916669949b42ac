/*
 * Static helpers for long toasts, modal prompts and hiding the soft keyboard. The prompts are
 * built with AlertDialog.Builder from the caller's context. Each confirm button either only
 * dismisses or starts VipActivity or MineActivity from that context and registers
 * MainApplication's current activity with the application. showNeedLoginDialog also guards the
 * shared flag MainApplication.mCanShowNeedloginDialog. It clears the flag when the prompt opens
 * and sets it again on every way the prompt can close.
 */
package com.velrelor.app.xwywuxtfc.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.my.widget.VipActivity;

public class ShowManager {

	private static String TAG = "ShowManager";
	public ShowManager(Context context) {
		
	}
	public static void printLog(String tag, String msg){
		
	}
	
	/**
	 * Does nothing when context is null or resId is 0. Otherwise it resolves the string resource
	 * and shows it as a long toast.
	 */
	public static void showToast(Context context, int resId){
		if(context != null && resId!=0){
			Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Skips a null context or a null string. An empty string still produces a toast.
	 */
	public static void showToast(Context context, String str){
		if(context != null && str!=null){
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Confirming opens VipActivity from the given context before the dialog is dismissed.
	 * Cancelling only dismisses.
	 */
	public static void showShitingDialog(final Context context){
		new AlertDialog.Builder(context).
		setTitle(context.getString(R.string.str_hint)).
		setMessage(R.string.shiting_hint).
		setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent vipIntent = new Intent(context, VipActivity.class);
				context.startActivity(vipIntent);
				// Registers the activity that is current at click time, which need not be the one
				// behind the context passed in.
				MainApplication.getInstance().addActivity(MainApplication.getCurrentActivity());
				dialog.dismiss();
			}
		}).
		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
			
		}).
		show();
	}
	/**
	 * Same flow as showShitingDialog, with the needpay_hint message.
	 */
	public static void showNeedPayDialog(final Context context){
		new AlertDialog.Builder(context).
		setTitle(context.getString(R.string.str_hint)).
		setMessage(R.string.needpay_hint).
		setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent vipIntent = new Intent(context, VipActivity.class);
				context.startActivity(vipIntent);
				MainApplication.getInstance().addActivity(MainApplication.getCurrentActivity());
				dialog.dismiss();
			}
		}).
		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
			
		}).
		show();
	}
	
	public static void showNeedLoginDialog(final Context context){
		// Cleared before the dialog is built so other callers that check the flag do not stack a
		// second login prompt. Both buttons and the cancel listener set it back, because dismiss()
		// from a button does not fire onCancel.
		MainApplication.mCanShowNeedloginDialog = false;
		new AlertDialog.Builder(context).
		setTitle(context.getString(R.string.str_hint)).
		setMessage(R.string.needlogin_hint).
		setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent myIntent = new Intent(context, MineActivity.class);
				// MineActivity receives the extra "toLogin" with value 0.
				myIntent.putExtra("toLogin", 0);
				context.startActivity(myIntent);
				MainApplication.getInstance().addActivity(MainApplication.getCurrentActivity());
				dialog.dismiss();
				MainApplication.mCanShowNeedloginDialog = true;
			}
		}).
		setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainApplication.mCanShowNeedloginDialog = true;
			}
			
		}).
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Covers closing without a button, such as back or a touch outside, so the flag
				// cannot stay false.
				MainApplication.mCanShowNeedloginDialog = true;
				
			}
		}).
		show();
	}
	
	/**
	 * Informational only: the single button dismisses without navigating.
	 */
	public static void showDownComingDialog(final Context context){
		new AlertDialog.Builder(context).
		setTitle(context.getString(R.string.str_hint)).
		setMessage(R.string.down_coming_soon).
		setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).
		show();
	}
	
	
	/**
	 * Both arguments must be non-null. The keyboard is hidden for the window that holds the view,
	 * with no flags (0).
	 */
	public static void hideSoftInput(Activity activity, View view){
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
