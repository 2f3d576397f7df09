/*
 * Builds WifiAdapter over two scanned networks while the phone is joined to HomeNet, and checks
 * each row's name, state text and icon. It then checks that an adapter built with false shows the
 * same state text.
 */
package com.cylaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylaro.stubs.Phone;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapterTest extends KettleScreens {

	@Test
	public void oneRowPerNetworkWithItsNameStateAndIcon() {
		Phone.joinWifi("HomeNet");
		List<ScanResult> networks = new ArrayList<>();
		for (String ssid : new String[] { "Smart-Kettle", "HomeNet" }) {
			ScanResult network = new ScanResult();
			network.SSID = ssid;
			networks.add(network);
		}
		WifiAdapter adapter = new WifiAdapter(app, networks, true);
		assertEquals(2, adapter.getCount());
		// HomeNet, the joined network, must show wifiState1 and Smart-Kettle wifiState2; both rows
		// use the wifi_off icon whatever their state.
		String[] states = { app.getString(R.string.wifiState2), app.getString(R.string.wifiState1) };
		for (int i = 0; i < 2; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(networks.get(i).SSID, ((TextView) row.findViewById(R.id.wifiName)).getText().toString());
			assertEquals(states[i], ((TextView) row.findViewById(R.id.wifiState)).getText().toString());
			assertEquals(R.drawable.wifi_off,
					shadowOf(((ImageView) row.findViewById(R.id.wifiICO)).getDrawable()).getCreatedFromResId());
		}
		// The other style shows the same rows.
		View row = new WifiAdapter(app, networks, false).getView(1, null, null);
		assertEquals(states[1], ((TextView) row.findViewById(R.id.wifiState)).getText().toString());
	}
}
