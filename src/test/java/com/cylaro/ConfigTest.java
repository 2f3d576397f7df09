/*
 * Checks the paths through the Config screen. On the kettle's own network it shows connected and
 * Next opens BoilingWater; off that network, Next explains and a refresh fails. With a saved home
 * network whose kettle answers, Home opens BoilingWater in home mode with the stored name,
 * password and address. A saved address that fails is found over UDP in one search and saved, and
 * the screen lets go of its locks when it is left.
 */
package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;

import com.cylaro.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class ConfigTest extends KettleScreens {

	@Test
	public void onTheKettleNetworkShowsConnectedAndNextOpensBoilingWater() throws Exception {
		Config config = (Config) open(Config.class);
		assertEquals(R.drawable.wifi_on, image(R.id.imgSwitch));
		assertEquals(app.getString(R.string.wifi_successed1), text(R.id.tvdescription));
		// On the kettle's network Home stays clickable as well as Next.
		assertTrue(config.findViewById(R.id.imgHome).isClickable());
		tap("imgNext");
		assertTrue(phone.top() instanceof BoilingWater);
		assertTrue(config.isFinishing());
		// Leaving for BoilingWater must stop the screen's listening socket helper.
		assertFalse(config.asynSocketHelper.IsLiten());
	}

	@Test
	public void offTheKettleNetworkNextExplainsAndRefreshFails() throws Exception {
		Config config = (Config) open(Config.class);
		Phone.joinWifi("HomeNet");
		tap("imgNext");
		assertEquals(app.getString(R.string.config_description), text(R.id.tvdescription));
		assertEquals(config, phone.top());
		// Tapping the switch image checks the connection again; off the kettle's network it shows
		// wifi_off and disables both Next and Home.
		tap("imgSwitch");
		assertEquals(R.drawable.wifi_off, image(R.id.imgSwitch));
		assertEquals(app.getString(R.string.connect_failed), text(R.id.tvdescription));
		assertFalse(config.findViewById(R.id.imgNext).isClickable());
		assertFalse(config.findViewById(R.id.imgHome).isClickable());
	}

	@Test
	public void storedHomeNetworkWhoseKettleAnswersOpensBoilingWaterInHomeMode() throws Exception {
		saveRow("HomeNet", "secret", "127.0.0.2");
		Phone.joinWifi("HomeNet");
		Config config = (Config) open(Config.class);
		awaitText(R.id.tvdescription, R.string.wifi_successed2);
		assertEquals(R.drawable.wifi_on, image(R.id.imgSwitch));
		assertFalse(config.findViewById(R.id.imgNext).isClickable());
		tap("imgHome");
		Intent intent = phone.top().getIntent();
		assertTrue(phone.top() instanceof BoilingWater);
		assertEquals("HomeNet", intent.getStringExtra("wifiName"));
		assertEquals("secret", intent.getStringExtra("password"));
		assertEquals("127.0.0.2", intent.getStringExtra("serverIP"));
		assertTrue(intent.getBooleanExtra("isHomeMode", false));
	}

	@Test
	public void storedAddressThatFailsIsFoundOverUdpOnceAndSaved() throws Exception {
		saveRow("HomeNet", "secret", "127.0.0.3");
		Phone.joinWifi("HomeNet");
		open(Config.class);
		awaitText(R.id.tvdescription, R.string.wifi_successed2);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("HomeNet|secret|127.0.0.1\n", rows());
		// Leaving, the one search has ended and let go of its locks.
		tap("imgHome");
		// The kettle counts exactly one UDP search, even though the screen stayed open until Home
		// was tapped.
		assertEquals(1, kettle.searches);
		assertFalse(wakeLock.isHeld());
		// No wifi or multicast lock may stay active, in addition to the wake lock.
		assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	@Test
	public void homeWithoutConnectionOpensWifiSettings() throws Exception {
		Config config = (Config) open(Config.class);
		View home = config.findViewById(R.id.imgHome);
		tap("imgHome");
		// Home stays clickable without a connection; the tap leads to WifiSettings instead.
		assertTrue(home.isClickable());
		assertTrue(phone.top() instanceof WifiSettings);
		assertTrue(config.isFinishing());
	}
}
