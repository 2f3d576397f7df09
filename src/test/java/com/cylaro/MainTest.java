/*
 * Starts the app at the Main splash and follows it to Config. Off the kettle's network, Main turns
 * wifi on, saves one configuration for the kettle network before Config starts, and waits over 3.5
 * seconds; on the kettle network it saves none. A third case checks that the five sounds are
 * copied to the Kettle folder, and that a button tap plays the shake sound once and releases the
 * player when it ends.
 */
package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.cylaro.stubs.Phone;
import com.utils.PlaySoundHelper;
import com.utils.WifiHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainTest extends KettleScreens {

	@Test
	public void splashJoinsTheKettleNetworkOnceThenOpensConfigAndCloses() throws Exception {
		Phone.joinWifi("HomeNet");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		long start = System.currentTimeMillis();
		phone.launch();
		Activity main = phone.top();
		assertTrue(main instanceof Main);
		assertEquals("Smart-Kettle", WifiHelper.getInstance().DefaultWifiName);
		assertTrue(wifi.isWifiEnabled());
		// Main's timer starts Config; the join attempt comes before it.
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() - start < 6000) {
			Thread.sleep(20);
		}
		// Exactly one network, its SSID quoted as the platform expects, shows the join was tried
		// once.
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"Smart-Kettle\"", wifi.getConfiguredNetworks().get(0).SSID);
		awaitScreen(Config.class);
		assertTrue(System.currentTimeMillis() - start > 3500);
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashOnTheKettleNetworkOpensConfigWithoutJoining() throws Exception {
		phone.launch();
		awaitScreen(Config.class);
		assertEquals(0, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()
				.size());
	}

	@Test
	public void soundsAreCopiedAtFirstStartAndEveryButtonPlaysShake() throws Exception {
		List<ShadowMediaPlayer> played = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		open(Config.class);
		File folder = new File(Environment.getExternalStorageDirectory(), "Kettle");
		for (String sound : new String[] { "audio.wav", "global.wav", "msg.wav", "shake.wav", "system.wav" }) {
			assertEquals(sound, 1644, new File(folder, sound).length());
		}
		assertEquals(new File(folder, "shake.wav").getPath(), PlaySoundHelper.getInstance().getBtnWav());
		tap("imgSwitch");
		// The create listener registered above records one player for the single tap.
		assertEquals(1, played.size());
		// It plays to the end, and the finished player is let go.
		assertTrue(phone.await(() -> played.get(0).getState() == ShadowMediaPlayer.State.END, 3000));
	}
}
