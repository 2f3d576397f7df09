package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
		TextView password = (TextView) settings.findViewById(R.id.etPassword);
		tap("imgSettings");
		assertEquals(View.GONE, panel.getVisibility());
		tap("imgSettings");
		assertEquals(View.VISIBLE, panel.getVisibility());
		tap("cbPwd");
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		tap("cbPwd");
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		tap("btnBack");
		assertTrue(phone.top() instanceof Config);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void nextSendsTheHomeNetworkToTheKettleAndOpensBoilingWater() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		phone.perform("type etwifiName HomeNet");
		phone.perform("type etPassword secret");
		tap("imgNext");
		assertEquals("HomeNet", kettle.homeNetwork);
		assertEquals("secret", kettle.homePassword);
		assertTrue(phone.top() instanceof BoilingWater);
		Intent intent = phone.top().getIntent();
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
		assertEquals(app.getString(R.string.get_ip_tip5), text(R.id.tvdescription));
		assertTrue(settings.findViewById(R.id.btnBack).isEnabled());
		assertTrue(settings.findViewById(R.id.imgNext).isEnabled());
		assertTrue(phone.top() instanceof WifiSettings);
	}

	@Test
	public void kettleRepliesGiveItsAddressOrARefusal() throws Exception {
		WifiSettings settings = (WifiSettings) open(WifiSettings.class);
		reply(settings, 0xee, 0x31, 192, 168, 1, 254, 0x0d);
		assertEquals("192.168.1.254", settings.SERVER_IP);
		reply(settings, 0xee, 0x30, 0x02, 0x0d);
		assertEquals(app.getString(R.string.get_ip_tip5), text(R.id.tvdescription));
	}

	private void reply(WifiSettings settings, int... frame) {
		byte[] data = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			data[i] = (byte) frame[i];
		}
		Message msg = settings.recevieHandler.obtainMessage();
		msg.arg1 = 1;
		msg.obj = data;
		settings.recevieHandler.sendMessage(msg);
		phone.settle();
	}
}
