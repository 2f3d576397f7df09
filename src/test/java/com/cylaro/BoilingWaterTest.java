package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;

import com.cylaro.stubs.Kettle;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Set;

public class BoilingWaterTest extends KettleScreens {

	/** Opens the screen as Next does; keep_warm1 shows once it is connected and the kettle is off. */
	private Activity connect() throws InterruptedException {
		Activity screen = open(BoilingWater.class);
		awaitText(R.id.tvTip, R.string.keep_warm1);
		return screen;
	}

	/**
	 * Takes pairs of view id and expected drawable id, then compares the thermometer text; for
	 * example (imgSwitch, power_on, img80, on_80) needs both images to match before the text is
	 * checked. images must hold an even count.
	 */
	private boolean heat(int text, int... images) {
		for (int i = 0; i < images.length; i += 2) {
			if (image(images[i]) != images[i + 1]) {
				return false;
			}
		}
		return app.getString(text).equals(text(R.id.tvCurrentThermometer));
	}

	@Test
	public void connectsThenATapOn80HeatsAndTheTemperatureClimbs() throws Exception {
		connect();
		// The kettle starts in state 0x00; after the tap the test expects 0x09.
		assertEquals(0x00, kettle.getState());
		tap("img80");
		assertTrue(phone.await(() -> heat(R.string.tv80, R.id.imgSwitch, R.drawable.power_on, R.id.img80,
				R.drawable.on_80, R.id.img95, R.drawable.off_95), 3000));
		assertEquals(app.getString(R.string.state_on), text(R.id.tvState));
		assertEquals(0x09, kettle.getState());
		// The temperature must read 25 and then 30, so each new report from the kettle replaces
		// the text in order.
		assertTrue(phone.await(() -> text(R.id.tvCurrentThermometer).equals("25"), 3000));
		assertTrue(phone.await(() -> text(R.id.tvCurrentThermometer).equals("30"), 3000));
	}

	@Test
	public void longPressKeepWarmAndPowerRedrawAsTheKettleSays() throws Exception {
		connect();
		// perform without tap's settle sends the long press, and the await below lets the screen
		// catch up.
		phone.perform("hold img95");
		assertTrue(phone.await(() -> heat(R.string.tv95, R.id.img95, R.drawable.on_95, R.id.img100,
				R.drawable.on_100_1), 3000));
		tap("imgInsulation");
		assertTrue(phone.await(() -> image(R.id.imgInsulation) == R.drawable.insulation_on, 3000));
		assertEquals(0x53, kettle.getState());
		tap("imgSwitch");
		assertTrue(phone.await(() -> image(R.id.imgSwitch) == R.drawable.power_off
				&& image(R.id.img65) == R.drawable.off_65 && image(R.id.img100) == R.drawable.off_100, 3000));
		assertEquals(app.getString(R.string.state_off), text(R.id.tvState));
		assertEquals(0x00, kettle.getState());
	}

	@Test
	public void atItsHeatTheKettleSwitchesOffAndTheWaterIsReady() throws Exception {
		connect();
		tap("img65");
		awaitText(R.id.tvTip, R.string.temperature3);
		assertEquals(R.drawable.power_off, image(R.id.imgSwitch));
		assertEquals(R.drawable.off_65, image(R.id.img65));
		assertEquals("", text(R.id.tvCurrentThermometer));
	}

	@Test
	public void withoutKettleATapSaysTheConnectionFailed() throws Exception {
		kettle.stop();
		kettle = null;
		// The tap's text is read before the screen's own messages run again.
		open(BoilingWater.class);
		phone.perform("tap img100");
		assertEquals(app.getString(R.string.connect_failed), text(R.id.tvTip));
		open(new Intent(app, BoilingWater.class).putExtra("serverIP", "127.0.0.1").putExtra("isHomeMode", true));
		phone.perform("tap img100");
		assertEquals(app.getString(R.string.connect_failed2), text(R.id.tvTip));
	}

	@Test
	public void backOpensConfigWhenConnected() throws Exception {
		Activity screen = connect();
		tap("btnBack");
		assertTrue(phone.top() instanceof Config);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backOpensWifiSettingsWhenNotConnected() throws Exception {
		kettle.stop();
		kettle = null;
		// Threads alive before the screen opens are left out, so only threads this screen starts
		// in BoilingWater's inner classes are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Activity screen = open(BoilingWater.class);
		tap("btnBack");
		assertTrue(phone.top() instanceof WifiSettings);
		assertTrue(screen.isFinishing());
		// The screen's connection check ends with it.
		assertTrue(phone.await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before
				.contains(thread.getKey()) && Arrays.stream(thread.getValue()).anyMatch(
						frame -> frame.getClassName().startsWith("com.cylaro.BoilingWater$"))), 3000));
	}

	@Test
	public void onItsNetworkWithoutConnectionFindsTheKettleSavesItAndConnects() throws Exception {
		saveRow("Smart-Kettle", "12345678", "127.0.0.9");
		open(new Intent(app, BoilingWater.class).putExtra("serverIP", "127.0.0.3"));
		awaitText(R.id.tvTip, R.string.keep_warm1);
		assertEquals("Smart-Kettle|12345678|127.0.0.1\n", rows());
		// Taken after the search so the test can check that leaving the screen releases the wake
		// lock it took.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		tap("btnBack");
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void offReportsTellOffTheBaseFromNoWater() throws Exception {
		BoilingWater screen = (BoilingWater) open(BoilingWater.class);
		// Frames go straight to recevieHandler with no socket: status byte 0x82 must show
		// not_kettle and 0x80 must show not_watter.
		reply(screen.recevieHandler, 0xee, 0x01, 0x82, 0x0d);
		assertEquals(app.getString(R.string.not_kettle), text(R.id.tvTip));
		reply(screen.recevieHandler, 0xee, 0x01, 0x80, 0x0d);
		assertEquals(app.getString(R.string.not_watter), text(R.id.tvTip));
	}

	@Test
	public void framesReadBeforeTheScreenRunsKeepTheirOwnBytes() throws Exception {
		connect();
		phone.perform("tap img80");
		// The key's reply, then a second later the first temperature, both read before the screen runs.
		Thread.sleep(1500);
		// settle runs both queued messages only now, so the power image and the temperature 25
		// must each come from their own frame's bytes.
		phone.settle();
		assertEquals(R.drawable.power_on, image(R.id.imgSwitch));
		assertEquals("25", text(R.id.tvCurrentThermometer));
	}

	@Test
	public void afterTheKettleDropsTheConnectionAKeyReconnectsAndGoesThrough() throws Exception {
		connect();
		// The kettle restarts: the app reads the end of its connection, and its old port is let go.
		kettle.stop();
		Thread.sleep(300);
		kettle = new Kettle("127.0.0.1", "127.0.0.2");
		// The first key after the drop must open a new connection; state 0x09 shows that the
		// command reached the new kettle.
		tap("img80");
		assertTrue(phone.await(() -> kettle.getState() == 0x09, 3000));
	}
}
