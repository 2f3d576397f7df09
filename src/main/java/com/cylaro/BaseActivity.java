/*
 * Base screen for the kettle screens. onCreate hides the title bar, shows the layout named by
 * layoutResID, sets up the shared sound, Wi-Fi and config helpers, and starts a socket listener
 * thread on SERVER_IP:SERVER_PORT. It then calls the findViews and checkGetServerIP hooks. A
 * subclass sets layoutResID before calling super.onCreate and overrides the hooks. The socket
 * starts before findViews, so it runs before any view is bound.
 */
package com.cylaro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.melmenix.Common;
import com.cylaro.Entity.DBAdapter;
import com.utils.AsynSocketHelper;
import com.utils.BaseConfigHelper;
import com.utils.PlaySoundHelper;
import com.utils.WifiHelper;

public class BaseActivity extends Activity {

	protected static int SERVER_PORT = 2000;
	protected Activity context = null;
	/** The kettle's address on its own network; the kettle.host property points it elsewhere. */
	protected static final String DEFAULT_SERVER_IP = System.getProperty("kettle.host", "192.168.1.1");
	/**
	 * SERVER_IP and serverIP both start at the default address; Config reads the stored home
	 * address only while serverIP still equals DEFAULT_SERVER_IP.
	 */
	protected String SERVER_IP = DEFAULT_SERVER_IP;
	protected String serverIP = SERVER_IP;
	protected String wifiName = null;
	protected String pwd = null;
	protected int layoutResID = R.layout.wifi_config;
	protected WifiHelper wifiHelper = null;
	protected DBAdapter db = null;
	protected Thread asnySocketThread = null;
	protected AsynSocketHelper asynSocketHelper = null;

	/**
	 * Set by Config's probe thread and its ipHandler; gotoNextActivity reads it to choose the next
	 * screen.
	 */
	protected boolean checkResult = false; //检查连接结果
	
	protected Handler recevieHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
			context = this;
			// The layout must be set before findViews, because findViewById finds nothing without
			// it.
			setContentLayout();
			Common.GetInstance().DisplayWidth(BaseActivity.this);
			playSoundInit();
			wifiHelper = WifiHelper.getInstance();
			BaseConfigHelper.GetInstance(context);
			// The socket uses SERVER_IP as it stands here, which is the default unless a subclass
			// changed it earlier.
			initSocket();
			findViews();
			checkGetServerIP();
	}	
	
	/**
	 * 播放声音的初始化
	 */
	protected void playSoundInit() {
		// Only the first screen creates the player; later screens reuse it.
		if (PlaySoundHelper.getInstance() == null) {
			PlaySoundHelper.setInstance(new PlaySoundHelper(context));
		}
	}

	protected void findViews() {
	}

	/**
	 * 初始化Socket
	 */
	protected void initSocket() {
		asynSocketHelper = new AsynSocketHelper(SERVER_IP, SERVER_PORT,
				recevieHandler, this);
		asnySocketThread = new Thread(asynSocketHelper);
		asnySocketThread.start();
	}

	protected void setContentLayout() {
		this.setContentView(layoutResID);
	}


	protected void checkGetServerIP() {
	}


}
