package com.utils;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks the kettle for its address on UDP. The kettle answers to port 50000, where
 * NetMulticastSocket listens.
 */
public class NetUtil {
	private static final String TAG = "NetUtil";
	private static final int SERVER_PORT = 5001;
	public static String GROUP_IP = null;

	/**
	 * 发送查找设备IP的请求, from a thread of its own
	 */
	public static void findServerIpAddress() {
		final String groupIP = GROUP_IP;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] request = SocketHelper.intToByteArray2(new char[] { 0xee, 0x31, 0x0d });
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(groupIP),
							SERVER_PORT));
					socket.close();
				} catch (Exception e) {
					Log.d(TAG, "findServerIpAddress:" + e.getMessage());
				}
			}
		}).start();
	}
}
