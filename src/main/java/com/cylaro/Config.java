/*
 * Wi-Fi connection screen: it checks that the phone is on the kettle's own network, and if not,
 * tries the home network stored in SQLite and probes the kettle there. BaseActivity.onCreate calls
 * checkGetServerIP, which loads the stored row. CheckConnection then connects, and on failure it
 * restarts the socket on serverIP and starts a probe thread that reports through updateUI. A
 * failed probe starts a multicast search guarded by isCheckHomeIP. A found address arrives in
 * ipHandler, is saved, and sets checkResult, which decides whether Home opens BoilingWater or
 * WifiSettings; socket and listener threads are stopped before leaving.
 */
package com.cylaro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melmenix.Common;
import com.cylaro.Entity.DBAdapter;
import com.utils.ApiManager;
import com.utils.AsynSocketHelper;
import com.utils.IActivity;
import com.utils.NetMulticastSocket;
import com.utils.NetUtil;
import com.utils.PlaySoundHelper;

public class Config extends BaseActivity implements IActivity {

	private TextView tvdescription = null;
	private ImageButton imgSwitch = null;
	private Button imgNext = null;
	private Button imgHome = null;
	private String TAG = Config.class.getSimpleName();
	private NetMulticastSocket netMulticastSocket = null;
	private Thread netMulticastSocketThread = null;
	private WifiManager.MulticastLock multicastLock = null;
	private WifiManager.WifiLock wifi_lock = null;
	private PowerManager pm = null;
	private PowerManager.WakeLock wl = null;

	private Thread checkIPByUDPThread = null;

	private boolean isCheckHomeIP = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate, which shows this layout through setContentLayout.
		layoutResID = R.layout.activity_config;
		super.onCreate(savedInstanceState);
	}

	/**
	 * arg1 1 means connected and arg1 2 means failed; on success, what 2 means home mode, so Next
	 * is disabled. Example: the probe's success message (what 2, arg1 1) shows wifi_on, leaves
	 * only Home clickable, and prints wifi_successed2.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				imgSwitch.setImageResource(R.drawable.wifi_on);
				if(msg.what == 2){
					imgNext.setClickable(false);
					imgHome.setClickable(true);
				}else{
					imgNext.setClickable(true);
					imgHome.setClickable(true);
				}
			} else if (msg.arg1 == 2) {
				imgSwitch.setImageResource(R.drawable.wifi_off);
				// On failure, a search starts only if the phone is on the stored home network;
				// InitFindIP skips it while one is already running.
				imgHome.setClickable(false);
				imgNext.setClickable(false);
				//连接失败时, 重新搜索网关的udp
				if(wifiHelper.CheckIsConnectDefaultWifi(wifiName))
					InitFindIP(wifiName, pwd);
			}
			// msg.obj carries the status text for every message this handler receives.
			tvdescription.setText(String.valueOf(msg.obj));
		}
	};

	/* 初始化控件 */
	protected void findViews() {
		imgSwitch = findViewById(R.id.imgSwitch);
		imgNext = findViewById(R.id.imgNext);
		tvdescription = findViewById(R.id.tvdescription);
		imgHome = findViewById(R.id.imgHome);
		imgSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(
						PlaySoundHelper.getInstance().getBtnWav());
				// Clearing the flag lets a failed check start a new address search.
				isCheckHomeIP = false;
				CheckConnection();
			}
		});

		imgNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(
						PlaySoundHelper.getInstance().getBtnWav());
				isCheckHomeIP = false;
				CheckConnection();
				
				// The screen moves on only if, after CheckConnection, the phone is on the kettle's
				// default network; otherwise it shows the setup hint.
				if (wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName)) {
					// As Home does, the multicast listener is stopped before leaving.
					StopDNSListener();
					stopSocket();
					Common.GetInstance().goToNewOperate(BoilingWater.class, context);
					context.finish();
				} else {
					tvdescription.setText(R.string.config_description);
				}
 			}
		});

		imgHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(
						PlaySoundHelper.getInstance().getBtnWav());
				StopDNSListener();
				gotoNextActivity(serverIP);
			}

		});

	}

	// 到下个界面
	private void gotoNextActivity(String serverIP) {
		// A true checkResult means the probe or the multicast search reached the kettle at
		// serverIP, so the app goes on in home mode; otherwise it opens the Wi-Fi settings.
		if (checkResult) {
			gotoOpertor();
		} else {
			gotoSetting();
		}
	}

	/**
	 * 检测是否连接默认WIFI, 未连接时尝试连接并检测家庭网络
	 */
	private void CheckConnection() {
		// Steps: join the default network if needed, then re-read the Wi-Fi state. If the default
		// network is still missing, show failure, join the stored home network if the phone is not
		// on it, and probe serverIP there.
		if (!wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName)) {
			wifiHelper.WifiOpenAndScan();
			wifiHelper.ConnectDefaultWifi(wifiHelper.DefaultWifiName,
					wifiHelper.Password);
		}
		
		wifiHelper.UpdateNewWifiInfo();
		if (wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName)) {
			imgSwitch.setImageResource(R.drawable.wifi_on);
			tvdescription.setText(R.string.wifi_successed1);
			imgNext.setClickable(true);
			imgHome.setClickable(true);
		}else{
			imgSwitch.setImageResource(R.drawable.wifi_off);
			tvdescription.setText(R.string.connect_failed);
			imgNext.setClickable(false);
			imgHome.setClickable(false);
			
			if(!wifiHelper.CheckIsConnectDefaultWifi(wifiName)){
				wifiHelper.WifiOpenAndScan();
				wifiHelper.ConnectDefaultWifi(wifiName,pwd);
				wifiHelper.UpdateNewWifiInfo();
			}
			
			checkHomeNetWork(serverIP);
		}
	}

	//到BoilingWater界面
	private void gotoOpertor() {
		Intent intent = new Intent(this, BoilingWater.class);

		// The credentials are added only if a stored home network name exists; the address and the
		// home-mode flag are always sent.
		if (wifiName != null && wifiName.length() > 0) {
			intent.putExtra("wifiName", wifiName);
			intent.putExtra("password", pwd);
		}
		intent.putExtra("serverIP", serverIP);
		intent.putExtra("isHomeMode", true);

		stopSocket();
		startActivity(intent);
		context.finish();
	}

	private void gotoSetting() {
		stopSocket();
		Common.GetInstance().goToNewOperate(WifiSettings.class, context);
		context.finish();
	}

	// Ends this screen's kettle listener before the next screen starts its own: the listeners
	// share AsynSocketHelper's static buffers.
	private void stopSocket() {
		try {
			if (asynSocketHelper != null) {
				asynSocketHelper.closeSocket();
			}

			if (asnySocketThread != null) {
				asnySocketThread.interrupt();
				// join(0) waits without a time limit, so this returns only after each thread has
				// ended.
				asnySocketThread.join(0);
			}

			if (checkIPByUDPThread != null) {
				checkIPByUDPThread.interrupt();
				checkIPByUDPThread.join(0);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, e.getMessage());
		}
	}

	protected void checkGetServerIP() {
		db = new DBAdapter(this);		
		// The stored address is read only while serverIP is still the default. Each row overwrites
		// the three fields, and the loop stops at the first row whose network the phone is on.
		// Example: with rows A and B, when the phone is on A, A's values stay; when it is on
		// neither, B's values stay.
		if ((serverIP != null && !serverIP.equals("") && serverIP
				.equals(DEFAULT_SERVER_IP))) {
			db.open();
			Cursor c = db.getAllContacts();

			while (c.moveToNext()) {
				serverIP = c.getString(c.getColumnIndex(DBAdapter.KEY_SERVER_IP));
				wifiName = c.getString(c.getColumnIndex(DBAdapter.KEY_NAME));
				pwd = c.getString(c.getColumnIndex(DBAdapter.KEY_PWD));
				if(wifiHelper.CheckIsConnectDefaultWifi(wifiName))
					break;
			}
			c.close();
			db.close();
		}

		// Runs whether or not stored rows were read.
		CheckConnection();
	}

	//重新启动Socket并测试连接
	private void checkHomeNetWork(String serverIP) {
		/* 测试连接*/
		if (asynSocketHelper != null) {
			// Closes the current socket and waits 100 ms, then starts a new listener thread aimed
			// at serverIP in place of the old one.
			asynSocketHelper.closeSocket();
			try {
				Thread.sleep(100);
				asynSocketHelper.startLisen();
				asynSocketHelper = new AsynSocketHelper(serverIP, SERVER_PORT,
						recevieHandler, this);
				asnySocketThread = new Thread(asynSocketHelper);
				asnySocketThread.start();
			} catch (InterruptedException e) {
				Log.d(TAG, e.getMessage());
			}
		}

		// 验证成功或失败, 更新TextView
		if (asynSocketHelper != null) {
			Runnable checkSocket = new Runnable() {
				@Override
				public void run(){
					// While serverIP is still the default, nothing is probed or sent, so the
					// screen keeps what CheckConnection showed.
					if (!serverIP.equals(DEFAULT_SERVER_IP)) {
						// checkResult is written on this worker thread and read later on the UI
						// thread.
						checkResult = asynSocketHelper.checkConnection(serverIP,
								SERVER_PORT);

						// 向Handler发送消息，更新UI
						Message msg = updateUI.obtainMessage();
						// Success is sent as what 2 / arg1 1; failure as what 1 / arg1 2, which
						// makes updateUI start a multicast search.
						if (checkResult) {
							msg.what = 2;
							msg.arg1 = 1;
							msg.obj = getString(R.string.wifi_successed2);
						} else {
							msg.what = 1;
							msg.arg1 = 2;
							msg.obj = getString(R.string.connect_failed);
						}

						updateUI.sendMessage(msg);
					}
				}
			};

			Thread checkThread = new Thread(checkSocket);
			checkThread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.config, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	/**
	 * 电热水壶返回信息处理
	 */
	private void HandlerResult(byte[] getData) {
		// Reads a kettle reply: byte 1 picks the command group and byte 2 the result, each mapped
		// to a toast. Replies shorter than 3 bytes are dropped.
		if (getData == null || getData.length < 3)
			return;

		byte result = getData[2];
		switch (getData[1]) {
		case 0x01:
			switch (result) {
			case 0x01:
				Toast.makeText(this, R.string.not_kettle, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				if (getData[3] == 0x01)
					Toast.makeText(this, R.string.not_watter,
							Toast.LENGTH_SHORT).show();

				byte b = getData[4];
				byte b1 = getData[5];
				byte b2 = getData[6];
				byte b3 = getData[7];
				byte b4 = getData[8];
				byte b5 = getData[9];
				break;
			}
			break;

		case 0x02:
			switch (result) {
			case 0x01:
				Toast.makeText(this, R.string.keep_five, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0x02:
				Toast.makeText(this, R.string.keep_ten, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0x03:
				Toast.makeText(this, R.string.keep_twenty, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0x04:
				Toast.makeText(this, R.string.keep_thirty, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			break;
		// Both command values share the same keep-warm toasts.
		case 0x10:
		case 0x03:
			switch (result) {
			case 0x01:
				Toast.makeText(this, R.string.insulation_off,
						Toast.LENGTH_SHORT).show();
				break;
			case 0x02:
				Toast.makeText(this, R.string.insulation, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0x03:
				Toast.makeText(this, R.string.keep_warm_complete,
						Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
	}

	private void InitFindIP(String currentWifiName, String pwd) {
		// The flag blocks a second search while one is running; checkUDPIPSuccessed and the button
		// clicks clear it.
		if (!isCheckHomeIP) {
			try {
				isCheckHomeIP = true;
				InitAPIManager(currentWifiName, pwd);
				FindIP(currentWifiName);
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * 初始化APIManager
	 */
	private void InitAPIManager(String ssid, String pwd) {
		ApiManager.GetInstance().setContext(context);
		// String.valueOf turns a null name or password into the text "null".
		ApiManager.GetInstance().setParams(String.valueOf(ssid),
				String.valueOf(pwd), wifiHelper.getGatewayIpAddress(),
				String.valueOf(wifiHelper.GetIPAddress()), null, null);
		ApiManager.GetInstance().onCreateInit();
	}

	/**
	 * 开启UDP局域网服务
	 */
	public void StartmDNSListener() {
		// StopDNSListener sets both fields to null, so the first branch below always creates a new
		// listener and thread.
		StopDNSListener();
		if (netMulticastSocket == null || netMulticastSocketThread == null) {
			netMulticastSocket = new NetMulticastSocket(
					wifiHelper.GetCurrentWifi(), multicastLock, recevieHandler,
					(IActivity) context, this);
			netMulticastSocketThread = new Thread(netMulticastSocket);
			netMulticastSocketThread.start();
		} else if (!netMulticastSocketThread.isAlive()) {
			netMulticastSocket = new NetMulticastSocket(
					wifiHelper.GetCurrentWifi(), multicastLock, recevieHandler,
					(IActivity) context, this);
			netMulticastSocketThread = new Thread(netMulticastSocket);
			netMulticastSocketThread.start();
		}
	}

	/**
	 * 关闭UDP组播
	 */
	public void StopDNSListener() {
		try {
			if (netMulticastSocket != null) {
				netMulticastSocket.kill();
				// After kill, the calling thread pauses 500 ms before the fields are cleared.
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "StopDNSListener Exception:" + e.getMessage());
		}
		netMulticastSocket = null;
		netMulticastSocketThread = null;
	}

	private void FindIP(String currentWifiName) {
		// The search is aimed at the current gateway address; any exception from it is ignored.
		NetUtil.GROUP_IP = wifiHelper.getGatewayIpAddress();
		try {
			allowMulticast(currentWifiName);
			NetUtil.findServerIpAddress();
		} catch (Exception ex) {
		}
	}

	@SuppressLint("Wakelock")
	private void allowMulticast(String currentWifiName) {
		// A new search takes new locks: the last search's go first.
		wifiHelper.ReleaseLocks(wl, wifi_lock, multicastLock);
		WifiManager wifiManager = wifiHelper.GetCurrentWifi();
		// Wi-Fi multicast lock, tagged with the network name; it is held while the search listens.
		multicastLock = wifiManager.createMulticastLock(currentWifiName);
		try {
			if (multicastLock == null) {
				multicastLock = wifiManager.createMulticastLock(currentWifiName);
			}
			multicastLock.acquire();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A full-mode Wi-Fi lock and a dim-screen wake lock keep the radio and device awake during
		// the search. The next search or onDestroy releases them.
		wifi_lock = wifiManager.createWifiLock(
				WifiManager.WIFI_MODE_FULL, currentWifiName);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				"My Tag");
		wl.acquire();
		wifi_lock.acquire();
		// The listener starts only after the locks are held.
		StartmDNSListener();
	}

	@Override
	protected void onDestroy() {
		// Releases the locks taken by the last search.
		wifiHelper.ReleaseLocks(wl, wifi_lock, multicastLock);
		super.onDestroy();
	}

	/**
	 * 消息处理
	 */
	public final Handler ipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 brings the found address in the HOST_IP bundle entry; it becomes both the
			// socket address and serverIP and marks the check as passed.
			switch (msg.what) {
			case 0:
				SERVER_IP = msg.getData().getString("HOST_IP");
				serverIP = SERVER_IP;
				checkResult = true;
				
				// Interrupts the listener and probe threads, whose result no longer matters.
				if (asnySocketThread != null) {
					asnySocketThread.interrupt();
				}
				
				if (checkIPByUDPThread != null) {
					checkIPByUDPThread.interrupt();
				}

				SaveToDB();
				checkUDPIPSuccessed();
				
				// checkUDPIPSuccessed has cleared isCheckHomeIP for a later failure; with the address
				// confirmed (checkResult) no new search starts here, or each answer would start one.
				if(!checkResult && wifiHelper.CheckIsConnectDefaultWifi(wifiName))
					InitFindIP(wifiName, pwd);
				break;
			}
		}
	};

	@Override
	public Handler GetHandler() {
		return ipHandler;
	}

	/**
	 * 检测到网关子IP地址
	 */
	private void checkUDPIPSuccessed() {
			// Sends the same message as a successful probe, so the screen shows home mode: Next
			// disabled, Home enabled.
			Message checkMsg = updateUI.obtainMessage();
			checkMsg.what = 2;
			checkMsg.arg1 = 1;
			checkMsg.obj = getString(R.string.wifi_successed2);
			imgNext.setClickable(false);
			updateUI.sendMessage(checkMsg);
			isCheckHomeIP = false;
	}

	/**
	 * 保存到SQLite表中
	 */
	private void SaveToDB() {
		// Keeps one saved network: the first row is updated by its row id, or a row is inserted
		// when the table is empty. Example: with one row whose id is 1, that row gets the new
		// name, password and address.
		db.open();
		Cursor c = db.getAllContacts();
		if (c.moveToFirst()) {
			long rowID = c.getInt(c.getColumnIndex(DBAdapter.KEY_ROWID));
			db.updateContact(rowID, wifiName, pwd, SERVER_IP);
		} else {
			db.insertContact(wifiName, pwd, SERVER_IP);
		}
		c.close();
		db.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing on this screen.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
