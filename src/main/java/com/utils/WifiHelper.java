/*
 * Wraps the system wifi and connectivity services for the activity last passed to
 * SetCurrentActivity. That call must come before any other, because every lookup goes through that
 * activity's application context. The class turns wifi on and scans, caches scan results and saved
 * networks until the next UpdateNewWifiInfo, reports whether wifi is connected and to which SSID,
 * and joins a WPA network by name and key. It also turns the packed IPv4 integers the platform
 * returns into dotted text. One shared instance holds this state for all callers.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.List;

/**
 * The phone's wifi: the kettle's own network (DefaultWifiName), joining networks, and what the
 * phone is connected to.
 */
public class WifiHelper {
	private static WifiHelper instance = null;
	private Activity currentActivity = null;
	private List<ScanResult> wifiList = null;
	private List<WifiConfiguration> wifiConfigurations = null;
	/**
	 * Stays null until SetCurrentActivity supplies it.
	 */
	public String DefaultWifiName = null;
	/** The password of the kettle's own network */
	public String Password = "12345678";

	public static WifiHelper getInstance() {
		if (instance == null) {
			instance = new WifiHelper();
		}
		return instance;
	}

	public void SetCurrentActivity(Activity activity, String defaultWifiName) {
		currentActivity = activity;
		DefaultWifiName = defaultWifiName;
	}

	public WifiManager GetCurrentWifi() {
		return (WifiManager) currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private ConnectivityManager getConnectivity() {
		return (ConnectivityManager) currentActivity.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
	}

	private WifiInfo getWifiInfo() {
		return GetCurrentWifi().getConnectionInfo();
	}

	/**
	 * 打开WIFI并扫描
	 */
	public void WifiOpenAndScan() {
		// The radio is turned on only when it is off; an enabled radio is left alone and the scan
		// starts at once.
		if (!GetCurrentWifi().isWifiEnabled()) {
			GetCurrentWifi().setWifiEnabled(true);
		}
		StartScan();
	}

	public void StartScan() {
		GetCurrentWifi().startScan();
	}

	/**
	 * 刷新扫描结果和已配置的网络
	 */
	public void UpdateNewWifiInfo() {
		// Both lists are snapshots: GetWifiList and GetConfiguration return null until this runs,
		// and older data until it runs again.
		wifiList = GetCurrentWifi().getScanResults();
		wifiConfigurations = GetCurrentWifi().getConfiguredNetworks();
	}

	public boolean isWifiConnected() {
		NetworkInfo wifi = getConnectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public boolean IsWifi() {
		NetworkInfo active = getConnectivity().getActiveNetworkInfo();
		return active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 是否已连接到该WIFI
	 */
	public boolean CheckIsConnectDefaultWifi(String ssid) {
		// getSSID wraps a named network in double quotes, so they are stripped before comparing;
		// whenever wifi is not connected the result is false, whatever SSID is reported.
		return isWifiConnected() && GetSSID().replace("\"", "").equals(ssid);
	}

	/**
	 * 连接到该WIFI
	 */
	public void ConnectDefaultWifi(String ssid, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		// The platform reads the SSID and WPA passphrase as text only when they are in double
		// quotes; unquoted values are taken as hex.
		config.SSID = "\"" + ssid + "\"";
		config.preSharedKey = "\"" + pwd + "\"";
		// addNetwork returns -1 on failure; enableNetwork with true also disables the other saved
		// networks so the phone tries this one.
		int networkId = GetCurrentWifi().addNetwork(config);
		GetCurrentWifi().enableNetwork(networkId, true);
	}

	public String GetSSID() {
		return getWifiInfo().getSSID();
	}

	public String getGatewayIpAddress() {
		return intToIp(GetCurrentWifi().getDhcpInfo().gateway);
	}

	public int GetIPAddress() {
		return getWifiInfo().getIpAddress();
	}

	public String getCurrentIpAddressConnected() {
		return intToIp(GetIPAddress());
	}

	public String GetMacAddress() {
		return getWifiInfo().getMacAddress();
	}

	public int GetNetworkId() {
		return getWifiInfo().getNetworkId();
	}

	public List<WifiConfiguration> GetConfiguration() {
		return wifiConfigurations;
	}

	public List<ScanResult> GetWifiList() {
		return wifiList;
	}

	/**
	 * Lets go of the locks that a screen took for a search, those of them it holds
	 */
	public void ReleaseLocks(PowerManager.WakeLock wakeLock, WifiManager.WifiLock wifiLock,
			WifiManager.MulticastLock multicastLock) {
		// Each lock is checked for null and isHeld first, because releasing an unheld wake lock
		// throws; any of the three may be passed as null.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	private String intToIp(int i) {
		// The integer holds the address with the first octet in the low byte, so 0x0101A8C0 gives
		// 192.168.1.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
}
