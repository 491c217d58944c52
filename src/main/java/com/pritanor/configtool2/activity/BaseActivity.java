/*
 * Base for the app's activities. onCreate runs initView, initConfig, initListener and initData in
 * that fixed order, so subclasses can rely on their views being bound before listeners are
 * attached and data is loaded. It then registers two receivers: one finishes the activity on
 * ACTION_COLSE_ACTIVITY, and one calls the overridable onReceiveRefreshBroadcast on
 * ACTION_REFRESH_DATA; onDestroy unregisters both. Back presses and finish first call the
 * loading-dialog hooks, which do nothing here.
 */
package com.pritanor.configtool2.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 基础Activity
 *
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Both refer to this activity and are set before any init hook runs, so subclasses and MyToast
	 * can use them from initView onward.
	 */
	protected Activity act;
	protected Context ctx;

	private BroadcastReceiver colseActivityReceiver;// 关闭当前Activity广播接收器

	private BroadcastReceiver refreshReceiver;// 刷新页面广播接收器

	public static final String ACTION_COLSE_ACTIVITY = "com.pritanor.configtool.activity.CloseActivity";// 发送关闭当前Activity广播

	public static final String ACTION_REFRESH_DATA = "com.pritanor.configtool.activity.RefreshData";// 发送刷新当前Activity广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		act = this;
		ctx = this;

		// 初始化控件
		initView();

		// 设置参数
		initConfig();

		// 初始化监听事件
		initListener();

		// 加载数据
		initData();

		/**
		 * 初始化广播接收器
		 */
		colseActivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// The receivers are registered only after initData returns, so a close or refresh
		// broadcast sent while the init hooks run does not reach this activity.
		this.registerReceiver(colseActivityReceiver, new IntentFilter(ACTION_COLSE_ACTIVITY));

		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveRefreshBroadcast();
			}
		};
		this.registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH_DATA));

	}

	/**
	 * 展示Toast
	 *
	 * @param msg
	 */
	protected void MyToast(String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 初始化控件
	 */
	protected abstract void initView();

	/**
	 * 设置Activity的参数
	 */
	protected void initConfig() {
	}

	/**
	 * 初始化监听器
	 */
	protected abstract void initListener();

	/**
	 * 加载数据
	 */
	protected abstract void initData();

	/**
	 * 接收到广播后执行的方法，用于刷新页面
	 */
	protected void onReceiveRefreshBroadcast() {

	}

	/**
	 * 显示LoadingDialog
	 */
	protected void showLoadingDialog() {

	}

	/**
	 * 销毁LoadingDialog
	 */
	protected void dismissLoadingDialog() {

	}

	@Override
	public void onBackPressed() {
		dismissLoadingDialog();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		dismissLoadingDialog();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (colseActivityReceiver != null) {
			this.unregisterReceiver(colseActivityReceiver);
		}
		if (refreshReceiver != null) {
			this.unregisterReceiver(refreshReceiver);
		}
	}
}
