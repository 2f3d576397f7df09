/*
 * Splash screen. It registers itself with WifiHelper under the kettle network name and starts a
 * Wi-Fi scan. After a 1 s timer delay and a 3 s sleep, a timer task tries to join the default
 * network, opens Config either way, and finishes this screen. ImgBtnClick sends the int button
 * callbacks to the same handler.
 */
package com.cylaro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageButton;

import com.melmenix.Common;
import com.event.BtnClickTypeEnum;
import com.event.IBtnClick;
import com.utils.WifiHelper;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	private ImageButton imgBtn = null;
	private Timer timer = null;
	private String wifiName = "Smart-Kettle";
	private String TAG = Main.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main);

		WifiHelper.getInstance().SetCurrentActivity(this, wifiName);
		WifiHelper.getInstance().WifiOpenAndScan();
		findView();
	}

	private void findView() {
		Loading();
	}
	
	private void Loading() {
		timer = new Timer();
		int periodicDelay = 1000;
		int timeInterval=30000;
		// The 30 s period is never reached in practice: the first run, about 4 s after start (1000
		// ms delay + 3000 ms sleep), cancels the timer.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try {
					// 等待3秒后进入配置界面
				       Thread.sleep(3000);
				   // Runs on the timer's thread, not the UI thread.
				   ImgBtnClickHandler(0);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

			}

		}, periodicDelay, timeInterval);
	}
	
	/** A splash closed before its timer fires opens nothing. */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return false;
	}

	private void ImgBtnClickHandler(int deviceID) {
		// Config opens in both branches; when the phone is not already on the default network, a
		// join is tried first and any failure is only logged.
		if (WifiHelper.getInstance().isWifiConnected()
				&& WifiHelper.getInstance().CheckIsConnectDefaultWifi(
						WifiHelper.getInstance().DefaultWifiName)) {
			Common.GetInstance().goToNewOperate(Config.class, Main.this);
		} else {
			try {
				WifiHelper.getInstance().ConnectDefaultWifi(
						WifiHelper.getInstance().DefaultWifiName,
						WifiHelper.getInstance().Password);
			} catch (Exception ex) {
				Log.d(TAG, String.valueOf(ex.getMessage()));
			}
			Common.GetInstance().goToNewOperate(Config.class, Main.this);
		}
		
		// Cancelling here means a later period never opens Config a second time.
		if(timer!=null)
		{
			timer.cancel();
			timer = null;
		}
		this.finish();
	}
	
	/**
	 * Only the two int callbacks act; both lead to ImgBtnClickHandler.
	 */
	class ImgBtnClick implements IBtnClick {

		@Override
		public void BtnClick(BtnClickTypeEnum btnType, String args) {
		}

		@Override
		public void BtnClick(BtnClickTypeEnum btnType, Context ctx,
				Object[] args) {
		}

		@Override
		public void BtnClick(BtnClickTypeEnum btnType, int deviceID) {
			ImgBtnClickHandler(deviceID);
		}

		@Override
		public void BtnClick(String args) {
		}

		@Override
		public void BtnClick(Object[] args) {
		}

		@Override
		public void BtnClick(int deviceID) {
			ImgBtnClickHandler(deviceID);
		}
	}
}
