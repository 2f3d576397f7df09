/*
 * Runs the Wi-Fi setup screen for an appliance. The user enters a network name and password, and
 * the activity makes sure the phone is on the helper's default network. It then sends the
 * credentials as one framed message through the socket listener that initSocket starts. Replies
 * arrive on recevieHandler, which either opens BoilingWater when the settings are accepted or
 * stores a reported address in SERVER_IP. An address delivered to ipHandler, the handler handed
 * out through GetHandler, is saved to file and database and also leads to BoilingWater. Before
 * BoilingWater opens, the socket is closed before its thread is interrupted and joined.
 */
package com.cylaro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylaro.Entity.Appliance;
import com.cylaro.Entity.DBAdapter;
import com.utils.ApiManager;
import com.utils.AsynSocketHelper;
import com.utils.BaseConfigHelper;
import com.utils.IActivity;
import com.utils.NetMulticastSocket;
import com.utils.NetUtil;
import com.utils.PlaySoundHelper;
import com.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class WifiSettings extends BaseActivity implements IActivity {
	

	
	/**
	 * Filled only by allowMulticast, which replaces it with a new list whose index 0 is a
	 * placeholder Appliance with address 0.0.0.0.
	 */
	private ArrayList<Appliance> UnconfiguredDeviceList;

	/**
	 * The multicast listener and the thread running it. StopDNSListener kills the listener and
	 * sets both fields to null; StartmDNSListener creates a new pair.
	 */
	private NetMulticastSocket netMulticastSocket = null;

	private Thread netMulticastSocketThread = null;

	/**
	 * Created and acquired in allowMulticast so the phone keeps receiving multicast packets while
	 * the listener runs.
	 */
	private WifiManager.MulticastLock multicastLock = null;

	private Button imgNext = null;

	private Button btnBack = null;
			
	private Button imgSettings = null;
	private TextView etwifiName = null; 
	private TextView etPassword = null;
	private TextView tvdescription = null;
	
	private CheckBox cbPwd = null;
	
	private LinearLayout LySettings = null;
	
	private String TAG = WifiSettings.class.getSimpleName();
	
	/**
	 * This Wi-Fi lock and the wake lock below are acquired in allowMulticast to keep the radio and
	 * device awake during discovery.
	 */
	private WifiManager.WifiLock wifi_lock = null;
	
	private android.os.PowerManager pm = null;

	private android.os.PowerManager.WakeLock wl = null;

	private Thread checkThread = null;

	/**
	 * Set when Next is pressed and not cleared anywhere in this class. While it is true, updateUI
	 * no longer overwrites the description text.
	 */
	private boolean isSend = false;

	/**
	 * Guards InitFindIP so its connect-and-search sequence runs once. The Next button clears it,
	 * which lets the sequence run again.
	 */
	private boolean isInitFindIP = false;

	Handler updateUI = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only messages tagged arg1 == 1 carry status text in obj. They are dropped once a
			// send has started, so the send progress text stays on screen.
			if (msg.arg1 == 1 && !isSend)
			{
				tvdescription.setText(String.valueOf(msg.obj));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// The layout is chosen through this base-class field before super.onCreate is called.
		this.layoutResID = R.layout.wifi_config;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void checkGetServerIP() {
        // Only creates the adapter. SaveToDB opens and closes it around each write.
        db = new DBAdapter(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wifi_settings, menu);
		// Returning false keeps Android from showing the inflated menu.
		return false;
	}
	
	@Override
	protected void findViews() {
		
		btnBack = findViewById(R.id.btnBack);
		
		imgNext = findViewById(R.id.imgNext);
		
		imgSettings = findViewById(R.id.imgSettings);
		
		etwifiName = findViewById(R.id.etwifiName);
		etPassword = findViewById(R.id.etPassword);
		tvdescription = findViewById(R.id.tvdescription);
		tvdescription.setText(R.string.config_init_tip);
		
		LySettings = findViewById(R.id.LySettings);
		
		cbPwd = findViewById(R.id.cbPwd);
		// When checked, the password is shown as plain text; when unchecked, it is masked again.
		cbPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){					
     
		    @Override
		    public void onCheckedChanged(CompoundButton comButton, boolean isChecked) {
		    	PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
		    	
		        if(isChecked) {                
		        	etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		        }else{
		            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());             
		        }
		    }
		}); 	
		
		imgSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
            	
            	// Toggles the manual settings panel. Its visibility also decides what Next does.
            	if (LySettings.getVisibility() == View.GONE)
            	{
            		LySettings.setVisibility(View.VISIBLE);
            	}
            	else
            	{
            		LySettings.setVisibility(View.GONE);
            	}
            }
        }); 
		
		btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
            	
            	try {
            		// The socket is closed before the thread is interrupted because join(0) waits
            		// with no time limit until the listener thread ends.
            		StopDNSListener();			            	
            		
            		if (asynSocketHelper != null)
            		{
            			asynSocketHelper.closeSocket();
            		}

            		if (asnySocketThread != null)
            		{        
            			asnySocketThread.interrupt();
            			asnySocketThread.join(0);
             		}  
            	}catch (InterruptedException e) {
            		Log.d(TAG,e.getMessage());
    			}	
            	
            	Intent intent = new Intent(context,Config.class);            
            	startActivity(intent);
                context.finish();
            }
        }); 		
		
		imgNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PlaySoundHelper.getInstance().PlayFile(PlaySoundHelper.getInstance().getBtnWav());
            	
            	// If the panel is hidden and an earlier check succeeded, Next skips sending and
            	// opens BoilingWater with serverIP. In every other case it shows a tip if needed
            	// and goes on to send the typed settings.
            	if (LySettings.getVisibility() == View.GONE)
            	{
	            	if (checkResult == true)
	            	{
	            		gotoBoilingWater(serverIP);
	            		return;
	            	}
	            	else
	            	{
	            		tvdescription.setText(R.string.get_ip_tip0);
	            	}
            	}

        		// Resets discovery state before sending. InitFindIP may run again, the multicast
        		// listener forgets any earlier reply, and isSend stops background status text from
        		// replacing progress text.
        		isInitFindIP = false;            		
        		
        		if (netMulticastSocket != null)
        		{
            		netMulticastSocket.setHaveRecevied(false);        	
        		}			            		
        		
        		isSend = true;	
        		
            	wifiConfigSetting();		            	
            }
        }); 
		
	}
	

	@Override
	protected void initSocket() {
		// The listener thread delivers each reply to recevieHandler. wifiConfigSetting restarts it
		// on the same helper if the thread has already terminated.
		asynSocketHelper = new AsynSocketHelper(SERVER_IP, SERVER_PORT, recevieHandler, this);
		asnySocketThread = new Thread(asynSocketHelper);
		asnySocketThread.start();		
	}
	
	private void gotoBoilingWater(String serverIP)
	{	
		Intent intent = new Intent(this,BoilingWater.class);
		
		// Credentials are attached only when wifiName is non-empty. serverIP and isHomeMode = true
		// are always added.
		if (wifiName != null && wifiName.length() > 0)
		{
			intent.putExtra("wifiName", wifiName);
			intent.putExtra("password", pwd);
		}
		
		intent.putExtra("serverIP", serverIP);
		intent.putExtra("isHomeMode", true);
		
        try {
        	// Uses the same close, interrupt and join order as the Back button.
        	if (asynSocketHelper != null)
        	{
        		asynSocketHelper.closeSocket();	
        	}
        	
			if (asnySocketThread != null)
			{   
				asnySocketThread.interrupt();
				asnySocketThread.join(0);
			}  
        } catch (InterruptedException e) {
        	Log.d(TAG,e.getMessage());
		}
        
        // The listener has ended: replies it left queued, such as the 0x30 acceptance that
        // follows a successful send, would open BoilingWater a second time.
        recevieHandler.removeCallbacksAndMessages(null);
		
		startActivity(intent);
	}
	
	private void wifiConfigSetting()
	{
		try	{
			// Called from the Next click on the UI thread, so this pause and the later sleeps
			// block the screen. The total is 200 ms here plus up to 2 s in the send loop.
			Thread.sleep(200);
		}
		catch(InterruptedException e) {
			Log.d(TAG,e.getMessage());
		}  		
		
		// If the phone is not on the helper's default network, one scan-and-connect attempt is
		// made and the state is checked again. If it still fails, only config_description is
		// shown.
		if (!wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName))
		{
			try {
				wifiHelper.StartScan();
				wifiHelper.ConnectDefaultWifi(wifiHelper.DefaultWifiName, wifiHelper.Password);
				Thread.sleep(200);
				wifiHelper.UpdateNewWifiInfo();
		    } catch (InterruptedException e) {
		    	Log.d(TAG,e.getMessage());
			} 
		}
		
		if (!wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName))
		{
			tvdescription.setText(R.string.config_description);		
		} 
		else
		{						
			// The input is trimmed. checkSSIDAndPwd rejects an empty name but accepts an empty
			// password.
			wifiName = String.valueOf(etwifiName.getText()).trim();
			pwd = String.valueOf(etPassword.getText()).trim();			
			
			if (checkSSIDAndPwd(wifiName,pwd) == false)
			{
	    		tvdescription.setText(R.string.setting_tip);
	    		return;  
			}				
			
			// Back is disabled for the send and re-enabled only if both attempts fail. On success
			// the screen moves on instead.
			btnBack.setClickable(false);
			btnBack.setEnabled(false);
			
			
			
			int sendCnt = 0;
			boolean sendResult = false;
			
    		if (wifiHelper.CheckIsConnectDefaultWifi(wifiHelper.DefaultWifiName) == true)
    		{
    			
    			tvdescription.setText(R.string.get_ip_tip1);
    			
    			
        		// If the listener thread has already terminated, its old socket is closed, the
        		// code waits 100 ms, and startLisen is called on the same helper.
        		if (asnySocketThread != null) 
        		{
        			if (!asnySocketThread.isAlive()) 
        			{
        				if (asnySocketThread.getState() == Thread.State.TERMINATED) 
        				{
        					
        					try {
        						
        						asynSocketHelper.closeSocket();
        						Thread.sleep(100);        	
        	        			asynSocketHelper.startLisen();	
        	        			
        	        		} catch (InterruptedException e) {
        	        			Log.d(TAG,e.getMessage());
        					}
        					
	        			} 
        			}
        		}
        		
            	// Makes at most two attempts, each followed by a 1 s pause. For example, a failed
            	// first send leaves sendCnt = 1 and retries once, while a true result ends the
            	// loop.
            	while (sendResult == false && sendCnt < 2)		
            	{
            		sendResult = SendWifiSettings(wifiName,pwd);
            		sendCnt++;
            		
            		
            		try	{
            			Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    	Log.d(TAG,e.getMessage());
            		}  
    			}			            	
            	
            	// After two failures both buttons are re-enabled so the user can retry or go back.
            	if (sendResult == false)
            	{
            		tvdescription.setText(R.string.get_ip_tip5);
            		imgNext.setEnabled(true);
            		imgNext.setClickable(true);
                    btnBack.setClickable(true);
                    btnBack.setEnabled(true);
            	}
            	else
            	{
            		tvdescription.setText(R.string.get_ip_tip2);
            		// The helper is cleared before navigating, so gotoBoilingWater skips its own
            		// close. It still interrupts and joins the thread.
            		asynSocketHelper.closeSocket();
            		asynSocketHelper = null;
	            	
            		gotoBoilingWater(SERVER_IP);
            	}
			}
    	}		            				
	}
	
	/**
	 * Blocks until the phone joins currentWifiName, retrying scan and connect with 200 ms pauses
	 * and no attempt limit. It then configures ApiManager and starts the address search, once per
	 * isInitFindIP reset.
	 */
	private void InitFindIP(String currentWifiName,String pwd)
	{
		if (isInitFindIP == false)
		{
			isInitFindIP = true;
			
			while(wifiHelper.CheckIsConnectDefaultWifi(currentWifiName) == false)
			{
				try {
					wifiHelper.StartScan();
					Thread.sleep(200);
					wifiHelper.ConnectDefaultWifi(currentWifiName, pwd);
			    	Thread.sleep(200);
					wifiHelper.UpdateNewWifiInfo();
					
				} catch (InterruptedException e) {
					Log.d(TAG,e.getMessage());
				} 
			}
			
			InitAPIManager(currentWifiName,pwd);
			
			FindIP(currentWifiName);
		}
	}
    
    private boolean checkSSIDAndPwd(String SSID,String pwd)
    {
    	// For example, ("home", "") passes, while ("", "abc") and ("home", null) fail.
    	if (SSID == null || SSID.length() <= 0 || pwd == null)
    	{
    		return false;
    	}
    	
    	return true;
    }	
    
	private void InitAPIManager(String SSID,String pwd)
	{
		// setContext and setParams are called before onCreateInit. The gateway and phone addresses
		// come from wifiHelper.
		ApiManager.GetInstance().setContext(context);
		ApiManager.GetInstance().setParams(String.valueOf(SSID),String.valueOf(pwd),wifiHelper.getGatewayIpAddress(),String.valueOf(wifiHelper.GetIPAddress()),null,null);
    	
    	ApiManager.GetInstance().onCreateInit();
	}

	
	public void StartmDNSListener() {
		// StopDNSListener kills any running listener and clears both fields. This method then
		// creates a NetMulticastSocket with the current WifiManager, the multicast lock and
		// recevieHandler, and runs it on a new thread.
		StopDNSListener();
		
		if (netMulticastSocket == null || netMulticastSocketThread == null)
		{
			netMulticastSocket = new NetMulticastSocket(wifiHelper.GetCurrentWifi(), multicastLock,recevieHandler, (IActivity) context,this);
			netMulticastSocketThread = new Thread(netMulticastSocket);
			netMulticastSocketThread.start();	
		}
		else
		{
			if (!netMulticastSocketThread.isAlive())
    		{
        		netMulticastSocket = new NetMulticastSocket(wifiHelper.GetCurrentWifi(), multicastLock,recevieHandler, (IActivity) context,this);
				netMulticastSocketThread = new Thread(netMulticastSocket);
				netMulticastSocketThread.start();	
    		}	
		}	
	}
	
	public void StopDNSListener() {
		try
		{
			if (netMulticastSocket != null)
			{
				// After kill, the code pauses 500 ms before the references are dropped.
				netMulticastSocket.kill();
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			Log.d(TAG,"StopDNSListener Exception:" + e.getMessage());
        }
		
		netMulticastSocket = null;
		netMulticastSocketThread = null;
	}
	
	private void FindIP(String SSID){
		// The gateway address becomes NetUtil's group address. Any exception from the lock setup
		// or the search is caught and ignored here.
		NetUtil.GROUP_IP = wifiHelper.getGatewayIpAddress();
		
		try {
			allowMulticast(SSID);
			
			NetUtil.findServerIpAddress();
		} catch (Exception ex) {
			
		}
	}	

	
	@SuppressLint("Wakelock")
	private void allowMulticast(String SSID) 
	{
		WifiManager wifiManager = wifiHelper.GetCurrentWifi();
		
		// The locks are tagged with the SSID. Android filters out multicast packets unless a
		// multicast lock is held.
		multicastLock = wifiManager.createMulticastLock(SSID);
		
		try
		{
			if (multicastLock == null)
			{
				multicastLock = wifiManager.createMulticastLock(SSID);
			}
			
			multicastLock.acquire();
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}
		
		wifi_lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,SSID);
		
		pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Creates a dim-screen wake lock with ON_AFTER_RELEASE, acquired together with a full-mode
		// Wi-Fi lock.
		wl = pm.newWakeLock(
		                        PowerManager.SCREEN_DIM_WAKE_LOCK |
		                        PowerManager.ON_AFTER_RELEASE,
		                        "My Tag"); 
		
		wl.acquire();
		wifi_lock.acquire();
		
		UnconfiguredDeviceList = new ArrayList<Appliance>();
		
		
		// Seeds the list with a placeholder entry at index 0 before the listener starts.
		UnconfiguredDeviceList.add(0, new Appliance("Disconnected","0.0.0.0","none"));
		
		StartmDNSListener();
	}	
	
	// Frame: header, SSID length, SSID, password length, password, checksum, terminator
	private boolean SendWifiSettings(String SSID, String pwd)
	{
		char[] startData = {0xee,0x30};
        char[] endData = {0x0d};
        
        char[] SSIDData = SSID.toCharArray();
        char[] pwdData = pwd.toCharArray();      
        
        char SSIDLen = (char)(SSID.length());
        char PwdLen = (char)(pwd.length());

        // The checksum is chained. Utils.checkSumFun runs over the SSID seeded with its length,
        // the result is XORed with the password length, and that value seeds the pass over the
        // password.
        char check = (char)( Utils.checkSumFun(SSIDLen, SSIDData) ^ PwdLen );
        
        check = Utils.checkSumFun(check, pwdData);

        
        char[] senddata = Utils.mergerChar(startData,(new char[]{SSIDLen}));
        senddata = (Utils.mergerChar(senddata, SSIDData));
        senddata = Utils.mergerChar(senddata, new char[]{PwdLen});
        senddata = Utils.mergerChar(senddata, pwdData);
        // For example, SSID "ab" with password "123" gives 11 chars: 0xee 0x30 0x02 'a' 'b' 0x03
        // '1' '2' '3' check 0x0d.
        senddata = Utils.mergerChar(senddata, new char[]{check});
        senddata = Utils.mergerChar(senddata, endData);                

        // Success means only what SendCmdNoAsynTest reports for the write. The appliance's own
        // answer arrives later on recevieHandler as type 0x30.
        return asynSocketHelper.SendCmdNoAsynTest(senddata);
	}
	
	private void SaveToDB()
	{
		// Keeps a single saved entry. The first row is updated with the current name, password and
		// SERVER_IP, and a row is inserted only when the table is empty.
		db.open();            	
    	Cursor c = db.getAllContacts();
        if (c.moveToFirst()) 
        { 
        	long rowID =  c.getInt(c.getColumnIndex(DBAdapter.KEY_ROWID));
		    db.updateContact(rowID,wifiName, pwd, SERVER_IP);
	    } 
        else
        {
        	db.insertContact(wifiName, pwd, SERVER_IP);	
        }
        c.close();
        db.close();	
	
	}
	
	private void HandlerResult(byte[] getData)
	{
		// Replies shorter than three bytes carry no status byte and are dropped.
		if (getData == null || getData.length < 3){
			return;
		}	
		
		// For type 0x30 this byte is the status code; for type 0x31 it is the first address octet.
		byte result = getData[2]; 
		
		// Byte 1 names the reply type: 0x30 answers the frame sent by SendWifiSettings, whose
		// header also ends in 0x30, and 0x31 carries an address in bytes 2 to 5; any other type is
		// ignored.
		switch (getData[1]) 
		{ 
			case 0x30:
				settingWifiResult(result);
				break;
			case 0x31:
				getIPOfResult(result,getData[3],getData[4],getData[5]);
				break;	
		}
	}
	
	private void settingWifiResult(byte result)
	{
		switch (result) 
		{ 
			// 0x01 means accepted, and both buttons are disabled before leaving. 0x02 shows the
			// failure tip, and any other code changes nothing.
			case 0x01: 
				tvdescription.setText(R.string.get_ip_tip2);
        		imgNext.setEnabled(false);
                imgNext.setClickable(false);
                btnBack.setClickable(false);
                btnBack.setEnabled(false);
            	
                
            	gotoBoilingWater(SERVER_IP);
            	break;
        	case 0x02:    
        		tvdescription.setText(R.string.get_ip_tip5);
        		break;
			default:  
				break; 	
		}
	}
	
	private void getIPOfResult(byte ipData1,byte ipData2,byte ipData3,byte ipData4)
	{								
		// Each octet is placed first in a four-byte array for Utils.byte2int, and the results are
		// joined with dots. Only SERVER_IP is updated; the screen does not change.
		String ip = String.valueOf(Utils.byte2int(new byte[]{ipData1, 0, 0, 0}));
		ip += ("."+String.valueOf(Utils.byte2int(new byte[]{ipData2, 0, 0, 0})));
		ip += ("."+String.valueOf(Utils.byte2int(new byte[]{ipData3, 0, 0, 0})));
		ip += ("."+String.valueOf(Utils.byte2int(new byte[]{ipData4, 0, 0, 0})));		
		SERVER_IP = ip;
		
		
	}
			
	protected Handler recevieHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		// A message with arg1 == 2 carries an address string. Any other message is treated as
    		// a raw reply byte array, and a null array is ignored.
    		if (msg.arg1 == 2)
    		{
    			SERVER_IP = (String)msg.obj;
    		}
    		else
    		{
            	byte[] getData = (byte[])msg.obj;
            	
            	if (getData != null)
            	{  
            		HandlerResult(getData);
            	}
    		}
    	}
    };
    
	/**
	 * Returned by GetHandler. It acts only on messages with what == 0 that carry a HOST_IP string
	 * in their data.
	 */
	public final Handler ipHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				SERVER_IP = msg.getData().getString("HOST_IP");
				
				
		    	try {
		    		// Writes the address to a text file through BaseConfigHelper; SaveToDB later
		    		// stores it in the database.
		    		BaseConfigHelper.GetInstance().createTxtFile(SERVER_IP);
		    	} catch (IOException e1) {
		    		Log.d(TAG,e1.getMessage());
		    	}		    	
				tvdescription.setText(R.string.get_ip_tip3);
				tvdescription.setTextColor(Color.parseColor("#FF4A2A"));
				
				if (asnySocketThread != null)
				{ 
					try {
						// the listener ends only once its socket is closed
						if (asynSocketHelper != null)
						{
							asynSocketHelper.closeSocket();
						}
						asnySocketThread.interrupt();
						asnySocketThread.join(0);
				    } catch (InterruptedException e) {
						Log.d(TAG,e.getMessage());
					}
				}
				
				SaveToDB();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.d(TAG,e.getMessage());
				}
				
                
								
            	gotoBoilingWater(SERVER_IP);
			} 
		}
	};

	@Override
	public Handler GetHandler() {
		// The handler exposed through IActivity is ipHandler, not recevieHandler.
		return this.ipHandler;
	}
}
