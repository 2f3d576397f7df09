/*
 * Covers the WifiSettings screen. It toggles the settings panel and password visibility, sends the
 * home network's name and password to the kettle with Next, and refuses to send off the kettle's
 * network or with an empty name. It also checks recovery when no kettle answers, parsing of the
 * kettle's address and refusal frames, and opening BoilingWater with a found address. Frames and
 * messages go straight to recevieHandler and ipHandler where no socket is needed.
 */
package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.cylaro.stubs.Phone;

import org.junit.Test;

public class WifiSettingsTest extends KettleScreens {

	@Test
	public void settingsShowsThePanelTheBoxShowsThePasswordAndBackReturns() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		View panel = settings.findViewById(R.id.LySettings);
		TextView password = settings.findViewById(R.id.etPassword);
		// The panel starts shown, so the first tap hides it and the second shows it again.
		tap("imgSettings");
		assertEquals(View.GONE, panel.getVisibility());
		tap("imgSettings");
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The check box swaps the transformation: checked shows the password, unchecked masks it
		// again.
		tap("cbPwd");
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		tap("cbPwd");
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		tap("btnBack");
		assertTrue(phone.top() instanceof Config);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void nextSendsTheHomeNetworkToTheKettleAndOpensBoilingWaterOnce() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		phone.perform("type etwifiName HomeNet");
		phone.perform("type etPassword secret");
		// Sent without settle, so the main looper is idled only after the screen's own wait.
		phone.perform("tap imgNext");
		// The kettle's acceptance, read while the screen waited after sending, opens nothing more.
		shadowOf(Looper.getMainLooper()).idle();
		// The first started activity must be BoilingWater in home mode with the typed name and
		// password, and none may follow it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("HomeNet", kettle.homeNetwork);
		assertEquals("secret", kettle.homePassword);
		assertEquals(BoilingWater.class.getName(), intent.getComponent().getClassName());
		assertEquals("HomeNet", intent.getStringExtra("wifiName"));
		assertEquals("secret", intent.getStringExtra("password"));
		assertTrue(intent.getBooleanExtra("isHomeMode", false));
		assertEquals(app.getString(R.string.get_ip_tip2),
				String.valueOf(((TextView) settings.findViewById(R.id.tvdescription)).getText()));
	}

	@Test
	public void nextOffTheKettleNetworkOrWithoutANameSendsNothing() throws Exception {
		open(WifiSettings.class);
		Phone.joinWifi("HomeNet");
		phone.perform("type etwifiName HomeNet");
		tap("imgNext");
		assertEquals(app.getString(R.string.config_description), text(R.id.tvdescription));
		Phone.joinWifi("Smart-Kettle");
		// Typing with no text clears the name, so Next on the kettle's network shows setting_tip
		// and sends nothing.
		phone.perform("type etwifiName");
		tap("imgNext");
		assertEquals(app.getString(R.string.setting_tip), text(R.id.tvdescription));
		assertNull(kettle.homeNetwork);
		assertTrue(phone.top() instanceof WifiSettings);
	}

	@Test
	public void withoutKettleTheSendFailsAndTheButtonsComeBack() throws Exception {
		kettle.stop();
		kettle = null;
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		phone.perform("type etwifiName HomeNet");
		tap("imgNext");
		// With no kettle the send fails, get_ip_tip5 shows, and Back and Next are enabled again
		// for another try.
		assertEquals(app.getString(R.string.get_ip_tip5), text(R.id.tvdescription));
		assertTrue(settings.findViewById(R.id.btnBack).isEnabled());
		assertTrue(settings.findViewById(R.id.imgNext).isEnabled());
		assertTrue(phone.top() instanceof WifiSettings);
	}

	@Test
	public void kettleRepliesGiveItsAddressOrARefusal() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		// Command 0x31 carries the four address bytes in order, each read unsigned, so 192, 168,
		// 1, 254 becomes 192.168.1.254.
		reply(settings.recevieHandler, 0xee, 0x31, 192, 168, 1, 254, 0x0d);
		assertEquals("192.168.1.254", settings.SERVER_IP);
		// Command 0x30 with 0x02 is the kettle's refusal, shown as get_ip_tip5, the same text as a
		// failed send.
		reply(settings.recevieHandler, 0xee, 0x30, 0x02, 0x0d);
		assertEquals(app.getString(R.string.get_ip_tip5), text(R.id.tvdescription));
	}

	@Test(timeout = 20000)
	public void anAddressFoundWhileTheSocketListensOpensBoilingWater() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		// Message 0 with a HOST_IP string is the path taken when an address has been found.
		Message msg = settings.ipHandler.obtainMessage(0);
		msg.getData().putString("HOST_IP", "127.0.0.2");
		long start = System.currentTimeMillis();
		settings.ipHandler.handleMessage(msg);
		// It waits for the socket's listener, which ends once its socket is closed.
		assertTrue(System.currentTimeMillis() - start < 10000);
		// The address from the message becomes the serverIP extra of the screen that opens.
		assertEquals("127.0.0.2", shadowOf(app).getNextStartedActivity().getStringExtra("serverIP"));
	}
}
