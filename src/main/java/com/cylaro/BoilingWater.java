package com.cylaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melmenix.Common;
import com.cylaro.Entity.ConnectType;
import com.cylaro.Entity.DBAdapter;
import com.utils.ApiManager;
import com.utils.AsynSocketHelper;
import com.utils.IActivity;
import com.utils.NetMulticastSocket;
import com.utils.NetUtil;
import com.utils.PlaySoundHelper;
import com.utils.SocketHelper;
import com.utils.WifiHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BoilingWater extends Activity implements IActivity{
	private static final String TAG = "BoilingWater";
	private Button btnBack = null;
	private ImageButton imgSwitch = null;
	private ImageButton imgInsulation = null;
	private ImageButton imgBoilCut = null;
	private ImageButton img100 = null;
	private ImageButton img95 = null;
	private ImageButton img80 = null;
	private ImageButton img65 = null;
	private boolean currentState = false;
	private ConnectType connectType = ConnectType.DirectType;
	private WifiHelper wifiHelper = null;
	private final IntentFilter intentFilter = new IntentFilter();
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private final int port = 2000;
	private String SERVER_IP = "";
	private Timer timer = new Timer();
	private Activity context = null;
	private TextView tvTip = null;
	private TextView tv100 = null;
	private TextView tv95 = null;
	private TextView tv80 = null;
	private TextView tv65 = null;
	private TextView tvState = null;
	private TextView tvInsulation = null;
	private TextView tvCurrentThermometer = null;
	private TextView tvTemperature = null;
	private float heightBase = 1;
	private float widthBase = 1;
	private AsynSocketHelper asynSocketHelper = null;
	private boolean isHomeMode = false;
	private boolean checkResult = false;
	public static final String WIFITAG = "Smart-Kettle";
	private String currentSSID = "";
	private String pwd = "";
	private NetMulticastSocket netMulticastSocket = null;
	private Thread netMulticastSocketThread = null;

	private WifiManager.MulticastLock multicastLock = null;
	private WifiManager.WifiLock wifi_lock = null;
	private PowerManager pm = null;
	private PowerManager.WakeLock wl = null;
	private Thread checkIPByUDPThread = null;
	private boolean isCheckHomeIP = false;
	private Timer sleepTipTimer = null;
	protected DBAdapter db = null;
	private Thread asnySocketThread = null;
	private Thread checkThread = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		this.setContentView(R.layout.boiling_water1);
		playSoundInit();
		Common.GetInstance().DisplayWidth(this);
		heightBase = Common.GetInstance().GetScreenHeight() / 1280.0f;
		widthBase = Common.GetInstance().GetScreenWidth() / 720.0f;
		wifiHelper = WifiHelper.getInstance();
		db = new DBAdapter(this);
		wifiHelper.StartScan();

		findViews();
		if (getIntent().hasExtra("wifiName")) {
			currentSSID = getIntent().getStringExtra("wifiName");
			pwd = getIntent().getStringExtra("password");
		} else {
			currentSSID = wifiHelper.DefaultWifiName;
			pwd = wifiHelper.Password;
		}
		initSocket(true);
		checkConnectDevice();
		if (Common.GetInstance().GetScreenHeight() < 1280.0f) {
			autoSizeElement();
		}
		TimerUpdateWifiScan();
	}

	private void initSocket(boolean isInit) {
		if (isInit) {
			if (getIntent().hasExtra("serverIP")) {
				SERVER_IP = getIntent().getStringExtra("serverIP");				
				isHomeMode = getIntent().getBooleanExtra("isHomeMode", isHomeMode);
			}
		}
		if (asynSocketHelper != null) {
			asynSocketHelper.closeSocket();
			asynSocketHelper = null;
		}
		asynSocketHelper = new AsynSocketHelper(SERVER_IP, port, recevieHandler, this);
		asnySocketThread = new Thread(asynSocketHelper);			
		asnySocketThread.start();
	}
	

	private void checkConnectDevice() {
		Runnable checkSocket = new Runnable() {			
			public void run() {				
				// it checks until connected, or until the screen closes
				while(!checkResult && !isFinishing()) {
					try {
						if (isHomeMode) {
							if (!SERVER_IP.equals("")) {								
								checkResult = asynSocketHelper.checkConnection(SERVER_IP, port);							
							}
						} else {
							checkResult = asynSocketHelper.checkConnection(SERVER_IP, port);					
						}
					} catch(Exception ex) {						
					}
					UpdateCheckResult(true);
				}
			}
		};

		checkThread = new Thread(checkSocket);
		checkThread.start();
	}

	private void autoSizeElement() {
		ViewGroup.LayoutParams params = imgSwitch.getLayoutParams();
		params.height = (int)(params.height * heightBase);
		params.width = (int)(params.width * widthBase);
		imgSwitch.setLayoutParams(params);

		params = imgInsulation.getLayoutParams();
		params.height = (int)(params.height * heightBase);
		params.width = (int)(params.width * widthBase);
		imgInsulation.setLayoutParams(params);

		tvCurrentThermometer.setTextSize(tvCurrentThermometer.getTextSize() * (widthBase / 2.0f));

	}

	private void playSoundInit() {
		if (PlaySoundHelper.getInstance() == null) {
			PlaySoundHelper.setInstance(new PlaySoundHelper(this));
		}
	}

	private void findViews() {
		btnBack = findViewById(R.id.btnBack);
		imgSwitch = findViewById(R.id.imgSwitch);
		imgInsulation = findViewById(R.id.imgInsulation);
		imgBoilCut = findViewById(R.id.imgBoilCut);
		img100 = findViewById(R.id.img100);
		img95 = findViewById(R.id.img95);
		img80 = findViewById(R.id.img80);
		img65 = findViewById(R.id.img65);
		tvTip = findViewById(R.id.tvTip);
		tv100 = findViewById(R.id.tv100);
		tv95 = findViewById(R.id.tv95);
		tv80 = findViewById(R.id.tv80);
		tv65 = findViewById(R.id.tv65);
		tvState = findViewById(R.id.tvState);
		tvInsulation = findViewById(R.id.tvInsulation);
		tvCurrentThermometer = findViewById(R.id.tvCurrentThermometer);
		tvTemperature = findViewById(R.id.tvTemperature);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				returnBack();
			}
		});

		imgSwitch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0001', false);
			}
		});

		img100.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0020', false);
			}
		});

		img95.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0010', false);
			}
		});

		img95.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0050', false);
				return true;
			}
		});

		img80.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0008', false);
			}
		});

		img80.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0048', false);
				return true;
			}
		});

		img65.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0044', false);
				return true;
			}
		});

		img65.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0004', false);
			}
		});

		imgInsulation.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
				SendKey('\u0002', false);
			}
		});


	}

	private byte[] SendKey(char key, boolean isSelect) {
		byte[] result = null;
		if (asynSocketHelper != null) {
			if (!checkResult) {
				if (isHomeMode) {
					tvTip.setText(R.string.connect_failed2);
				} else {
					tvTip.setText(R.string.connect_failed);
				}
			} else {
				if (!asynSocketHelper.IsLiten()) {
					asynSocketHelper.startLisen();
					try{						
						asnySocketThread.join(0);
						asnySocketThread = null;	          
						asynSocketHelper.closeSocket();
						asynSocketHelper = new AsynSocketHelper(SERVER_IP, port, recevieHandler, this);
					}catch (InterruptedException e) {
						Log.d(TAG,"asnySocketThread.join(0):"+e.getMessage());
					}
					asnySocketThread = new Thread(asynSocketHelper);			
					asnySocketThread.start();
				}
				if (!isSelect) {
					result = asynSocketHelper.SendCmd(SocketHelper.Instance().getBtnCmd(key));
				} else {
					result = asynSocketHelper.SendCmd(SocketHelper.Instance().getSelectCmd(key));
				}
			}		}
		return result;
	}


	private byte[] SendWarmSetting(char key) {
		byte[] result = null;
		try {
			result = SocketHelper.hexStringToBytes(SocketHelper.Instance().SendByTCPNew(SERVER_IP, port, SocketHelper.Instance().getSettingCmd(key)));
		} catch (UnknownHostException e) {			
		} catch (IOException e) {			
		}
		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.boiling_water, menu);
		return false;
	}

	private void UpdateBtnState(boolean key, ImageButton imgBtn, int resID, int elseResID, int txtStringID) {
		if (key) {
			imgBtn.setImageResource(resID);
				if (txtStringID != 0) {
					tvCurrentThermometer.setText(txtStringID);
				}
		} else {
			if (elseResID != 0) {
				imgBtn.setImageResource(elseResID);
			}
		}
	}

	private void UpdateBtnStateTrue(ImageButton imgBtn, int resID, int txtStringID) {
		imgBtn.setImageResource(resID);
			if (txtStringID != 0) {
				tvCurrentThermometer.setText(txtStringID);
			}
	}

	private void UpdateTvStateTrue(TextView tv, int stringID) {
		tv.setText(stringID);
	}

	private void UpdateTvState(boolean key, TextView tv, int stringID, int elseSID, String colorStr, String elseColor) {
		if (key) {
			tv.setText(stringID);
			if (!colorStr.equals("")) {
				tv.setTextColor(Color.parseColor(colorStr));
			}
		} else {
			if (elseSID != 0) {
				tv.setText(elseSID);
				if (!elseColor.equals("")) {
					tv.setTextColor(Color.parseColor(elseColor));
				}
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void TimerUpdateWifiScan() {		
		Date startDate = new Date();
		int timeInterval = 5000;
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				context.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						try {
							if (wifiHelper.CheckIsConnectDefaultWifi(currentSSID)) {
								getServerIPByUDP();
							} else {
								wifiHelper.StartScan();
								wifiHelper.ConnectDefaultWifi(currentSSID, pwd);
								wifiHelper.UpdateNewWifiInfo();
							}
							if (!checkResult) {
								tvTip.setText(R.string.connect_failed);
							}
						} catch (Exception e) {
							tvTip.setText(R.string.connect_failed);
						}
					}					
				});				
			}
		    }, startDate, timeInterval);
	}
	
	private void getServerIPByUDP() {
		if (!isCheckHomeIP && !checkResult) {
			UpdateCheckResult(false);
			InitFindIP(currentSSID, pwd);
		}		
	}

	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tvTip.setText(String.valueOf(msg.obj));
			if (msg.arg1 == 1) {
				int tempCnt = 3;
				while (tempCnt > 0) {
					SendKey('\u0000', false);
					tempCnt--;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	};

	Handler recevieHandler = new Handler () {
		@Override	
		public void handleMessage(Message msg) {
			byte[] getData=(byte[]) msg.obj;
			HandlerResult(getData);
		}
	};

	// getData[1] is the command code, getData[2] its result
	private void HandlerResult(byte[] getData) {
		if(getData != null){
			if (getData.length >= 3) {
				byte result = getData[2];
				switch (getData[1]) {
				case 1:
					UpdatePowerOnOff(result);
					break;
				case 2:
					keepWarm(result);
					break;
				case 16:
					waterState(result, getData);
					break;
				case 17:
					getThermometer(result, getData);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void waterState(byte result, byte[] data) {		
		switch (result) {
		case 0: {
			if (checkResult) {
				tvTip.setText(R.string.keep_warm1);
			}
			imgSwitch.setImageResource(R.drawable.power_off);
			tvState.setText(R.string.state_off);
			break;
		}
		case 1: {
			imgInsulation.setImageResource(R.drawable.insulation_off);
			imgSwitch.setImageResource(R.drawable.power_off);
			tvState.setText(R.string.state_off);
			img65.setImageResource(R.drawable.off_65);
			img80.setImageResource(R.drawable.off_80);
			img95.setImageResource(R.drawable.off_95);
			img100.setImageResource(R.drawable.off_100);
			if (data[5] == 1) {
				tvTip.setText(R.string.temperature3);
				tvCurrentThermometer.setText("");
				sleepTip();
			}
			break;
		}
		case 2:
			imgInsulation.setImageResource(R.drawable.insulation_on);
			break;
		case 3:
			tvTip.setText(R.string.keep_warm_complete);
			break;
		}
	}
	
	private void keepWarm(byte result) {
		switch (result) {
		case 1:
			tvTip.setText(R.string.keep_five);
			imgInsulation.setImageResource(R.drawable.insulation_on);
			break;
		case 2:
			tvTip.setText(R.string.keep_ten);
			imgInsulation.setImageResource(R.drawable.insulation_on);
			break;
		case 3:
			tvTip.setText(R.string.keep_twenty);
			imgInsulation.setImageResource(R.drawable.insulation_on);
			break;
		case 4:
			tvTip.setText(R.string.keep_thirty);
			imgInsulation.setImageResource(R.drawable.insulation_on);
			break;
		}
	}
	
	private void UpdatePowerOnOff(byte result) {
		boolean state65 = false;
		boolean state80 = false;
		boolean state95 = false;
		boolean state100 = false;
		boolean stateLong = false;
		boolean state_not_kettle = false; 
		boolean state_not_watter = false;
		boolean stateInsulationOn = false;
		boolean stateInsulationOff = false;
		currentState = (result & 0x01) > 0;
		stateInsulationOn = (result & 0x02) > 0;
		stateInsulationOff = (result & 0x02) == 0;
		stateLong = (result & 0x40) > 0;
		
		if (currentState) {
			imgSwitch.setImageResource(R.drawable.power_on);
			tvState.setText(R.string.state_on);
			tvTip.setText("");
			img65.setImageResource(R.drawable.on_65);
			img80.setImageResource(R.drawable.on_80);
			img95.setImageResource(R.drawable.on_95);
			img100.setImageResource(R.drawable.on_100);
			tvTip.setText(R.string.temperature2);
			if (stateInsulationOn) {
				UpdateBtnStateTrue(imgInsulation, R.drawable.insulation_on, R.string.insulation);
			} else if (stateInsulationOff) {
				UpdateBtnStateTrue(imgInsulation, R.drawable.insulation_off, R.string.insulation);
			}

			state100 = (result & 0x20) > 0;
			if (state100) {
				UpdateTvStateTrue(tvCurrentThermometer, R.string.tv100);
				img65.setImageResource(R.drawable.on_65);
				img80.setImageResource(R.drawable.on_80);
				img95.setImageResource(R.drawable.on_95);
				img100.setImageResource(R.drawable.on_100);
			} else {
				state95 = (result & 0x10) > 0;
				if (state95) {
					if (stateLong) {
						UpdateTvStateTrue(tvCurrentThermometer, R.string.tv95);
						img65.setImageResource(R.drawable.on_65);
						img80.setImageResource(R.drawable.on_80);
						img95.setImageResource(R.drawable.on_95);
						img100.setImageResource(R.drawable.on_100_1);
					} else {
						UpdateTvStateTrue(tvCurrentThermometer, R.string.tv95);
						img65.setImageResource(R.drawable.on_65);
						img80.setImageResource(R.drawable.on_80);
						img95.setImageResource(R.drawable.on_95);
						img100.setImageResource(R.drawable.off_100);
					}
				} else {
					state80 = (result & 0x08) > 0;
					if (state80) {
						if (stateLong) {
							UpdateTvStateTrue(tvCurrentThermometer, R.string.tv80);
							img65.setImageResource(R.drawable.on_65);
							img80.setImageResource(R.drawable.on_80);
							img95.setImageResource(R.drawable.on_95_1);
							img100.setImageResource(R.drawable.on_100_1);
						} else {
							UpdateTvStateTrue(tvCurrentThermometer, R.string.tv80);
							img65.setImageResource(R.drawable.on_65);
							img80.setImageResource(R.drawable.on_80);
							img95.setImageResource(R.drawable.off_95);
							img100.setImageResource(R.drawable.off_100);
						}
					} else {
						state65 = (result & 0x04) > 0;
						if (state65) {
							if (stateLong) {
								UpdateTvStateTrue(tvCurrentThermometer, R.string.tv65);
								img65.setImageResource(R.drawable.on_65);
								img80.setImageResource(R.drawable.on_80_1);
								img95.setImageResource(R.drawable.on_95_1);
								img100.setImageResource(R.drawable.on_100_1);
							} else {
								UpdateTvStateTrue(tvCurrentThermometer, R.string.tv65);
								img65.setImageResource(R.drawable.on_65);
								img80.setImageResource(R.drawable.off_80);
								img95.setImageResource(R.drawable.off_95);
								img100.setImageResource(R.drawable.off_100);
							}
						}
					}
				}
			}
		} else {
			imgSwitch.setImageResource(R.drawable.power_off);
			tvState.setText(R.string.state_off);	
			img65.setImageResource(R.drawable.off_65);
			img80.setImageResource(R.drawable.off_80);
			img95.setImageResource(R.drawable.off_95);
			img100.setImageResource(R.drawable.off_100);
			// both bits of 0x82: off its base; bit 7 without bit 1 (bit 0 is clear here): no water
			state_not_kettle = (result & 0x82) == 0x82;
			if (state_not_kettle) {
				tvTip.setText(R.string.not_kettle);				
			} else {
				state_not_watter = (result & 0x81) > 0;
				if (state_not_watter) {
					tvTip.setText(R.string.not_watter);
				} else if (checkResult) {
					tvTip.setText(R.string.keep_warm1);
				}
			}
		}
	}
	
	private void getThermometer(byte result, byte[] data) {
		tvCurrentThermometer.setText(String.valueOf(result));
	}

	private void returnBack() {
		if (checkResult) {
			Intent intent = new Intent(this, Config.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, WifiSettings.class);
			startActivity(intent);
		}
		try{
			if (isCheckHomeIP) {
				StopDNSListener();
			}
			if (asynSocketHelper != null) {
				asynSocketHelper.closeSocket();
			}
			if (asnySocketThread != null) {
				asnySocketThread.interrupt();
				asnySocketThread.join(0);
			}
			if (timer != null) {
				timer.cancel();
			}
			if (sleepTipTimer != null) {
				sleepTipTimer.cancel();
			}
     	} catch (InterruptedException e) {
     		Log.d(TAG, e.getMessage());
     	}

		this.finish();
	}

	private void sleepTip() {
		sleepTipTimer = new Timer();
		sleepTipTimer.schedule(new TimerTask() {					
			@Override
			public void run() {
				Message msg = updateUI.obtainMessage();
				msg.what = 1;	
				msg.arg1 = 3;
				msg.obj = getString(R.string.keep_warm1);					
				try {
					updateUI.sendMessage(msg);	
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				sleepTipTimer.cancel();
				System.gc();				
			}
		}, 12000);
	}

		private void UpdateCheckResult(boolean isInit) {
			Message msg = updateUI.obtainMessage();
			if (checkResult) {
				msg.what = 1;	
				msg.arg1 = 1;
				msg.obj = getString(R.string.connect_ok);
			} else {
				msg.what = 1;	
				msg.arg1 = 2;
				msg.obj = getString(R.string.connecting);
			}
			updateUI.sendMessage(msg);
			// the check loop waits between checks; the UI thread (isInit false) does not
			if (isInit) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		}

		private void InitFindIP(String currentWifiName, String pwd) {	
			if (!isCheckHomeIP) {
				try {
					isCheckHomeIP = true;
					if (timer != null) {
						timer.cancel();
					}
					InitAPIManager(currentWifiName, pwd);
					FindIP(currentWifiName);
				} catch (Exception ex) {
					Log.d(TAG, String.valueOf(ex.getMessage()));
					// the search did not start: the timer tries again, as after a found address
					isCheckHomeIP = false;
					timer = new Timer();
					TimerUpdateWifiScan();
				}
			}
		}

		private void InitAPIManager(String ssid, String pwd) {
			ApiManager.GetInstance().setContext(context);
			ApiManager.GetInstance().setParams(String.valueOf(ssid), String.valueOf(pwd), wifiHelper.getGatewayIpAddress(), String.valueOf(wifiHelper.GetIPAddress()), null, null);
			ApiManager.GetInstance().onCreateInit();
		}
		
		public void StartmDNSListener() {
			StopDNSListener();
			if(netMulticastSocket !=null && netMulticastSocketThread != null){
				if(!netMulticastSocketThread.isAlive()){
					netMulticastSocket = new NetMulticastSocket(wifiHelper.GetCurrentWifi(), multicastLock, recevieHandler, (IActivity)context, this);
					netMulticastSocketThread = new Thread(netMulticastSocket);
					netMulticastSocketThread.start();
				}
			}else{
				netMulticastSocket = new NetMulticastSocket(wifiHelper.GetCurrentWifi(), multicastLock, recevieHandler, (IActivity)context, this);
				netMulticastSocketThread = new Thread(netMulticastSocket);
				netMulticastSocketThread.start();
			}
		}

		public void StopDNSListener(){
			try{
				if (netMulticastSocket != null) {
					netMulticastSocket.kill();
					Thread.sleep(500);
				}
			}catch (InterruptedException e){
				Log.d(TAG,"StopDNSListener Exception:"+e.getMessage());	
			}
			netMulticastSocket = null;
			netMulticastSocketThread = null;
		}

		private void FindIP(String currentWifiName) {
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
			multicastLock = wifiManager.createMulticastLock(currentWifiName);
		    try{                    
		       if(multicastLock == null){
		           multicastLock = wifiManager.createMulticastLock(currentWifiName);
		       }
		       multicastLock.acquire();
		   }catch(Exception ex){
		       ex.printStackTrace();
		   }
		    wifi_lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,currentWifiName);
		    pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "My Tag");
		    wl.acquire();
		    wifi_lock.acquire();
		    StartmDNSListener();
		}

		@Override
		protected void onDestroy() {
			wifiHelper.ReleaseLocks(wl, wifi_lock, multicastLock);
			super.onDestroy();
		}

		@Override
		public Handler GetHandler() {
			return ipHandler;
		}
		
		public final Handler ipHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					SERVER_IP = msg.getData().getString("HOST_IP");
					try{
						if(asnySocketThread != null){
							asnySocketThread.interrupt();
						}
						if(checkIPByUDPThread != null){
							checkIPByUDPThread.interrupt();
						}
					}catch (Exception e){}
					SaveToDB();
					initSocket(false);
					isCheckHomeIP = false;
					timer = new Timer();
					TimerUpdateWifiScan();
				}
			}
		};
		
		private void SaveToDB() {
			db.open();			
			Cursor c = db.getAllContacts();
			if (c.moveToFirst()) {
				long rowID = c.getInt(c.getColumnIndex(DBAdapter.KEY_ROWID));
				db.updateContact(rowID, currentSSID, pwd, SERVER_IP);
			} else {
				db.insertContact(currentSSID, pwd, SERVER_IP);
			}
			c.close();
			db.close();
		}		
}
