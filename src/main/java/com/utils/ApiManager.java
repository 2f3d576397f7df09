/*
 * Singleton that drives wifi provisioning through the smartconfig library's FirstTimeConfig and
 * watches wifi state. setContext must come first, since onCreateInit registers a broadcast
 * receiver on that context and starts a timer that casts it to an Activity; unregisterReceiver
 * undoes both. setParams stores the settings that sendPacketData later passes to a new
 * FirstTimeConfig. Each sendPacketData call either starts a transmission or, when one is marked as
 * running, clears that mark. Library events arrive in onFirstTimeConfigEvent, which logs them and
 * sets currentState.
 */
package com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class ApiManager implements FirstTimeConfigListener {

	private static final int NO_NETWORK_DIALOG_ID = 2;

	/**
	 * Set true when a check finds wifi disconnected; nothing in this class sets it back, and while
	 * it is true onCreateInit and the timer skip their wifi checks.
	 */
	public static boolean sIsNetworkAlertVisible = false;
	private static ApiManager instance = null;
	private WifiHelper wifiHelper = null;
	private String Tag = "ApiManager";
	private Timer timer = new Timer();
	private int timeOut = 20;
	/**
	 * Set true by the receiver once wifi reports CONNECTED; after that onCreateInit no longer
	 * calls checkNetwork.
	 */
	public boolean isNetworkConnecting = false;
	private Context contextAcitity = null;

	private String ssid = null;
	private String password = null;
	private String gateWayAddress = null;
	private String ipAddress = "";
	/**
	 * Cleared at the start of each sendPacketData and set by every library event, so it tells
	 * whether any event came since the last send.
	 */
	private boolean currentState = false;
	private String deviceName = null;
	private String key = null;
	private FirstTimeConfig firstConfig = null;
	/**
	 * Marks a transmission as started: sendPacketData sets it, while stopPacketData and a failed
	 * setup clear it, so the next call starts afresh.
	 */
	public boolean isCalled = false;
	private boolean isKeyChecked = false;

	/** Stops the first time configuration on any message */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopPacketData();
		}
	};

	/**
	 * Lazy creation without synchronization, so the first call should come from one thread, such
	 * as the UI thread.
	 */
	public static ApiManager GetInstance() {
		if (instance == null) {
			instance = new ApiManager();
		}
		return instance;
	}

	private ApiManager() {
	}

	public void setContext(Context context) {
		contextAcitity = context;
	}

	public void setParams(String _ssid, String _password, String _gateWayAddress, String _ipAddress, String _deviceName, String _key) {
		ssid = _ssid;
		password = _password;
		gateWayAddress = _gateWayAddress;
		ipAddress = _ipAddress;
		deviceName = _deviceName;
		key = _key;
	}

	/**
	 * Each call schedules one more repeating task and registers the receiver again, so pair every
	 * call with unregisterReceiver before calling again.
	 */
	public void onCreateInit() {
		if (!isNetworkConnecting && !sIsNetworkAlertVisible) {
			checkNetwork("ONCREATE");
		}

		timerDelayForAPUpdate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// The wifi actions carry no data, the media actions a file uri: each set has a filter of its own.
		contextAcitity.registerReceiver(broadcastReceiver, intentFilter);
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addDataScheme("file");
		// The same receiver object serves both filters, so a single unregisterReceiver call later
		// removes both registrations.
		contextAcitity.registerReceiver(broadcastReceiver, intentFilter);
	}

	public WifiHelper getWiFiManagerInstance() {
		if (wifiHelper == null) {
			wifiHelper = WifiHelper.getInstance();
		}
		return wifiHelper;
	}

	/**
	 * Returns false and raises sIsNetworkAlertVisible when WifiHelper reports no wifi connection.
	 */
	private boolean checkNetwork(String checkFor) {

		boolean result = true;

		if (!getWiFiManagerInstance().isWifiConnected()) {
			
			sIsNetworkAlertVisible = true;
			result = false;
		}
		return result;
	}

	/** Starts sending the first time configuration, or stops it if already started */
	public void sendPacketData() throws Exception {
		currentState = false;

		if (!isCalled) {
			isCalled = true;
			try {
				// The singleton is this same object, so library events come back to
				// onFirstTimeConfigEvent here.
				firstConfig = GetFirstTimeConfigInstance(instance);
			} catch (Exception e) {
				Log.d(Tag, e.getMessage());
				// Clearing the flag before rethrowing lets the next call build a configuration
				// again instead of taking the stop branch.
				isCalled = false;
				throw e;
			}
			firstConfig.transmitSettings();
		} else {
			if (firstConfig != null) {
				stopPacketData();
			}
		}
	}

	/** first time configuration stop send */
	private void stopPacketData() {
		// Clearing isCalled is all this does, so the next sendPacketData builds and transmits a
		// new configuration.
		if (isCalled) {
			try {
				isCalled = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private FirstTimeConfig GetFirstTimeConfigInstance(FirstTimeConfigListener apiListener) throws Exception {
		byte[] totalBytes = null;
		if (deviceName == null || deviceName.length() == 0) {
			deviceName = "";
		}
		// When isKeyChecked is true, a key of exactly 16 characters goes as its default-charset
		// bytes; any other length, like the unchecked case, passes null as the key bytes.
		if (isKeyChecked) {
			if (key.length() == 16)
				totalBytes = key.getBytes();
			else
				totalBytes = null;
		}
		return new FirstTimeConfig(apiListener, password, totalBytes, gateWayAddress, this.ssid, deviceName);
	}

	int textCount = 0;
	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception error) {
		try {
			// If error is null this line throws; the catch logs that exception instead, so
			// currentState is still set below.
			error.printStackTrace();
			Log.d(Tag, "error:" + error.getMessage());
			Log.d(Tag, "event:" + event.toString());
		} catch (Exception e) {
			Log.d(Tag, "onFirstTimeConfigEvent:"+e.getMessage());
		}
		currentState = true;

		switch (event) {
		default:
			break;
		}
	}

	public void onStop() {
        stopPacketData();
	}

	private void showConnectionTimedOut(int value) {
	}

	private void showFailureAlert(int state) {
	}

	private void showConnectionSuccess(int arg) {
	}

	private AlertDialog alert = null;
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				if (isConnected) {
					Log.i("System.out", "EXTRA_SUPPLICANT_CONNECTED");
				} else {
					if (!sIsNetworkAlertVisible && !getWiFiManagerInstance().isWifiConnected()) {
						Log.i("System.out", "isWifiConnected = false");

					}
				}
			}
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					Log.i("System.out", "EXTRA_NETWORK_INFO:Type_Wifi");

				if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					System.out.println("EXTRA_NETWORK_INFO:CONNECTED");
					isNetworkConnecting = true;
					WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = myWifiManager.getConnectionInfo();

					// get default gateway IP
					int gatwayVal = myWifiManager.getDhcpInfo().gateway;
					String gateWayIP = String.format("%d.%d.%d.%d", (gatwayVal & 0xff), (gatwayVal >> 8 & 0xff), (gatwayVal >> 16 & 0xff),
							(gatwayVal >> 24 & 0xff));
					Log.i("System.out", "gateWayIP:" + gateWayIP);
					
					DhcpInfo myDhcpInfo;
					int broadcast;
					myDhcpInfo = myWifiManager.getDhcpInfo();

					broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
					byte[] quads = new byte[4];
					for (int k = 0; k < 4; k++)
						   quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
					try {
						// Any exception from this call or the lookups below is swallowed, so
						// logging never ends the receiver's work.
						InetAddress inetAddress = InetAddress.getByAddress(quads);
						if (!(inetAddress == null)) {
							Log.i("System.out","inetAddress.getAddress:"+inetAddress.getAddress());
							Log.i("System.out","inetAddress.getHostName:"+inetAddress.getHostName());
							Log.i("System.out","inetAddress.getHostAddress:"+inetAddress.getHostAddress());
							Log.i("System.out","inetAddress.getLocalHost:"+InetAddress.getLocalHost());
						}
						
					} catch (Exception e) {}
					
					Log.i("System.out", "WifiHelper.getInstance().GetMacAddress():" + WifiHelper.getInstance().GetMacAddress());
					String ipConnect = WifiHelper.getInstance().getCurrentIpAddressConnected();
					Log.i("System.out", "WifiHelper.getInstance().getCurrentIpAddressConnected():" + ipConnect);
					Log.i("System.out", "WifiHelper.getInstance().GetNetworkId():" + WifiHelper.getInstance().GetNetworkId());
					Log.i("System.out", "WifiHelper.getInstance().GetConfiguration():" + WifiHelper.getInstance().GetConfiguration());
					Log.i("System.out", "WifiHelper.getInstance().GetWifiList():" + WifiHelper.getInstance().GetWifiList());

					// get informations of the connected Wi-Fi
					Log.i("System.out", "wifiInfo.GetMacAddress():" + wifiInfo.getMacAddress());
					int ipInt = wifiInfo.getIpAddress();
					String ipStr = String.format("%d.%d.%d.%d", (ipInt & 0xff), (ipInt >> 8 & 0xff), (ipInt >> 16 & 0xff), (ipInt >> 24 & 0xff));
					Log.i("System.out", "wifiInfo.getIpAddress():" + String.valueOf(ipInt));
					Log.i("System.out", "wifiInfo.getNetworkId():" + String.valueOf(wifiInfo.getNetworkId()));
					Log.i("System.out", "wifiInfo.getRssi():" + String.valueOf(wifiInfo.getRssi()));
				}
			}

		}
	};

	void timerDelayForAPUpdate() {
		// The first check runs one second after scheduling, then every 180000 ms, three minutes.
		final int _milliseconds = 1000;
		final int _milliseconds_forUpdate = 180000;

		// The task runs on the timer thread and hops to the UI thread; contextAcitity must be an
		// Activity or the cast throws ClassCastException.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				((Activity) contextAcitity).runOnUiThread(new Runnable() {
					public void run() {
						if (!sIsNetworkAlertVisible) {
							getWiFiManagerInstance().isWifiConnected();
						}
					}
				});
			}
		}, _milliseconds, _milliseconds_forUpdate);
	}

	/** Cancels the timer and unregisters the broadcast receiver */
	public void unregisterReceiver() {
		timer.cancel();
		// a cancelled timer takes no task: the next onCreateInit schedules on a new one
		timer = new Timer();
		// Must be the context the receiver was registered on in onCreateInit; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		contextAcitity.unregisterReceiver(broadcastReceiver);
	}

}
