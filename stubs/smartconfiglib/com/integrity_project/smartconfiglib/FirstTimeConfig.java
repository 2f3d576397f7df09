/*
 * Stand-in for the smart-config library, which no registry serves: it sends the network name and
 * key to the gateway over UDP, one datagram, and tells the listener how it went.
 */
package com.integrity_project.smartconfiglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class FirstTimeConfig {
	private static final int PORT = 5001;
	private final FirstTimeConfigListener listener;
	private final String key;
	private final String gatewayAddress;
	private final String ssid;

	public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey,
			String gatewayAddress, String ssid, String deviceName) {
		this.listener = listener;
		this.key = key;
		this.gatewayAddress = gatewayAddress;
		this.ssid = ssid;
	}

	public void transmitSettings() {
		byte[] data = (ssid + "\n" + key).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(gatewayAddress), PORT));
			listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_SUCCESS, null);
		} catch (Exception e) {
			listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
		}
	}
}
