/*
 * Finds a device's IPv4 address on the local network by listening for UDP datagrams on port 50000
 * and reporting the first one that passes a header check to the activity's handler. run() calls
 * listen(). listen() picks the wlan interface, takes a Wi-Fi multicast lock and opens the socket
 * through openSocket(), which also starts a timer that sends a request packet every second. The
 * receive loop stops once an address is taken, a timeout flag is set, 500 receives have been
 * counted, or no socket exists. kill(), submitQuery() and submitQuit() close the socket from
 * another thread, and the volatile flags let those threads stop the loop.
 */
package com.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 配置MDNS监听网口数据类
 */
public class NetMulticastSocket implements Runnable {
	/**
	 * Each receive reads into a buffer of this size; a longer datagram is cut to fit, so only
	 * these bytes are ever parsed.
	 */
	private static final int BUFFER_SIZE = 4096; // UDP 接收大小
	private static final int MDNS_PORT = 50000; // MDNS 端口
	private static final String MDNS_HOST = System.getProperty("kettle.host",
			"255.255.255.255"); // MDNS 地址, the kettle.host property points it elsewhere
	/**
	 * log Tag
	 */
	public static final String TAG = "NetThread";

	AsyncTask<Object, Object, Object> RXHandler;
	private volatile MulticastSocket multicastSocket; // MDNS Socket
	private InetAddress groupAddress; // MDNS 地址
	private NetworkInterface networkInterface; // 当前网口
	WifiManager wifiManager;
	Object object;
	WifiManager.MulticastLock multicastLock = null;
	/**
	 * Copy of the last received buffer; readByte() and readString() walk it from the offset
	 * cursor.
	 */
	private byte[] recvData;
	private String HostName; // 设备名称
	/**
	 * 设备IP
	 */
	private String HostIP;
	/**
	 * 是否已经获取所要的ip
	 */
	private volatile boolean isHaveRecevied = false;
	/**
	 * 是否已经超时
	 */
	private volatile boolean isTimeOut = false;
	/*
	 * 服务端 IP
	 */
	private String serverIP = null;
	/**
	 * 接收的字符串数据
	 */
	String receivedStringData = "";

	/**
	 * Read cursor into recvData, advanced by readByte() and readString(); decodePacketToReadable()
	 * moves it to 47 before reading a name.
	 */
	private int offset = 12; // 需要偏移多少字节
	private IActivity act = null;
	private Context context = null; // 上下文
	private Handler RecevieHandler = null;
	private Timer searchTimer; // 向上位机请求修改下位机TCP IP Timer
	private TimerTask searchTimerTask;

	/**
	 * submitQuery() and submitQuit() add their commands here before closing the socket.
	 */
	private Queue<Command> commandQueue = new ConcurrentLinkedQueue<Command>();

	StringBuilder nameBuilder;

	/**
	 * Only stores the collaborators; no socket or lock is opened until run() calls listen().
	 */
	public NetMulticastSocket(WifiManager wifi, WifiManager.MulticastLock lock,
			Handler ipHandler, IActivity actTemp, Context actContext) {
		wifiManager = wifi;
		multicastLock = lock;
		act = actTemp;
		RecevieHandler = ipHandler;
		isHaveRecevied = false;
		isTimeOut = false;
		context = actContext;
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be on any
	 * interface and may be IPv6; returns null when none exists or the enumeration fails.
	 */
	private InetAddress getLocalAddress() throws IOException {// 搜索本机的ip地址
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	// 开启socket
	private void openSocket() throws IOException {
		// The socket is bound before any option is set, and the timer starts only at the end,
		// because changeTCPCmd() sends on this socket.
		multicastSocket = new MulticastSocket(MDNS_PORT);
		multicastSocket.setTimeToLive(0);
		multicastSocket.setReuseAddress(true);
		multicastSocket.setNetworkInterface(networkInterface);
		multicastSocket.setBroadcast(true);
		// only a multicast group can be joined; the broadcast address is received without it
		if (groupAddress.isMulticastAddress()) {
			multicastSocket.joinGroup(groupAddress);
		}
		startReceiveThread();
	}

	/**
	 * Get the first network interface whose name starts with "wlan".
	 * 
	 * @return the wlan interface, the last enumerated interface if none
	 *         matches, or null if there is none.
	 */
	private NetworkInterface getFirstWifiOrEthernetInterface() {
		NetworkInterface networkIntrfc = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				networkIntrfc = interfaces.nextElement();
				if (networkIntrfc.getName().startsWith("wlan")) {
					Log.d(TAG, networkIntrfc.getDisplayName());
					break;
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		return networkIntrfc;
	}

	/** 监听已连接的局域网 获取局域网内的设备数据 */

	private void listen() {
		try {
			// A failure anywhere in this setup is only logged; if no socket was created, the loop
			// below is skipped and only the cleanup runs.
			networkInterface = getFirstWifiOrEthernetInterface();
			if (networkInterface == null) {
				throw new IOException("Your WiFi is not enabled.");
			}
			groupAddress = InetAddress.getByName(MDNS_HOST);
			// The lock made here replaces the one passed to the constructor, so the release at the
			// end of listen() acts on this one.
			multicastLock = wifiManager.createMulticastLock("unmote");
			multicastLock.acquire();
			openSocket();
		} catch (IOException e1) {
			Log.d(TAG, "exception 1" + e1.getMessage());
		}
		byte[] responseBuffer = new byte[BUFFER_SIZE];
		// 接收端
		// 行为响应段
		DatagramPacket response = new DatagramPacket(responseBuffer,
				BUFFER_SIZE);
		int responseTimes = 0;
		// 最多接收 500 次，已获取 IP 或超时则停止
		while (multicastSocket != null && responseTimes++ < 500 && !isHaveRecevied && !isTimeOut) {
			// Zeroing the buffer keeps bytes from a longer earlier datagram from passing the
			// header checks in getIPByPackage().
			Arrays.fill(responseBuffer, (byte) 0);
			try {
				// 获取响应端数据
				multicastSocket.receive(response);
				// 通过udp获取此ip包的源ip地址
				HostIP = response.getAddress().getHostName();
				// 解析数据包
				recvData = response.getData().clone();

				// An empty result means the header check failed, so the datagram is dropped and
				// the loop waits for the next one.
				String myHopeServer = getIPByPackage(recvData, multicastSocket);
				if (!myHopeServer.equals("")) {
					HostIP = myHopeServer;
					// 忽略本机发出的数据包
					if(HostIP.equals(intToIp(WifiHelper.getInstance().GetCurrentWifi().getConnectionInfo().getIpAddress()))){
						// The skipped datagram still counts toward the 500 receives, because the
						// counter is incremented in the loop condition.
						continue;
					}
					if (act != null && act.GetHandler() != null) {
						Message msg = act.GetHandler().obtainMessage();
						msg.what = 0;
						Bundle newDevice = new Bundle();
						newDevice.putString("HOST_NAME", HostName);
						newDevice.putString("HOST_IP", HostIP);
						msg.setData(newDevice);
						act.GetHandler().sendMessage(msg);
					}
					// The request timer is stopped as soon as one address is accepted, so no
					// further requests go out while callBack() runs.
					if (searchTimer != null) {
						searchTimer.cancel();
					}
					Thread.sleep(500, 0);
					response = null;
					responseBuffer = null;
					System.gc();
					responseBuffer = new byte[BUFFER_SIZE];
					response = new DatagramPacket(responseBuffer,
							BUFFER_SIZE);

					// Setting the flag ends the loop once callBack() returns; callBack() blocks
					// for about five seconds first.
					isHaveRecevied = true;
					callBack(multicastSocket);
				}
			} catch (IOException e) {
				Log.d(TAG, "exception 2");
			} catch (InterruptedException e) {
				Log.d(TAG, "exception 3");
			} catch (Exception e) {
				Log.d(TAG, "exception 4");
			}
		}
		// Cleanup runs on every way out of the loop, including when setup failed and the socket is
		// null.
		try {
			if(this.multicastSocket!= null)
				this.multicastSocket.close();
			// the requests and the lock end with the listener
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			if (multicastLock != null && multicastLock.isHeld()) {
				multicastLock.release();
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Schedules changeTCPCmd() on the Timer's own thread, first at 0 ms and then every 1000 ms,
	 * until listen() cancels the timer.
	 */
	public void startReceiveThread() {
		searchTimer = new Timer();
		searchTimerTask = new TimerTask() {
			@Override
			public void run() {
				changeTCPCmd();// 请求主机ip信息
			}
		};
		// 隔一秒 请求一次客户端 发送信息
		searchTimer.schedule(searchTimerTask, 0, 1000);
	}

	// 通过上位机修改下位机的TCP IP
	public void changeTCPCmd() {
		// Sends the payload to port 5001 at getLocalAddress(); any exception from building or
		// sending is only logged, so the timer keeps firing.
		try {
			byte[] objArray = SocketHelper.intToByteArray2(new char[] {});
			InetAddress address = getLocalAddress();
			DatagramPacket out = new DatagramPacket(objArray, objArray.length,
					address, 5001);

			multicastSocket.send(out);
		} catch (Exception e) {
			Log.d(TAG, "changeTCPCmd" + e.getMessage());
		}
	}

	// 通过上位机修改下位机的TCP IP
	private void callBack(MulticastSocket multicastSocket) throws IOException {
		// Sends the same payload five times to MDNS_HOST on port 50000, pausing 1000 ms after each
		// send, so the caller waits about five seconds; errors are logged and end the repeats
		// early.
		byte[] objArray = new byte[] {};
		try {
			objArray = SocketHelper.intToByteArray2(new char[] {});
			InetAddress address = InetAddress.getByName(MDNS_HOST);
			DatagramPacket out = new DatagramPacket(objArray, objArray.length,
					address, MDNS_PORT);// 广播端口
			for (int i = 0; i < 5; i++) {
				multicastSocket.send(out);
				Thread.sleep(1000);
			}

		} catch (Exception e) {
			Log.d(TAG, "changeTCPCmd" + e.getMessage());
		}
	}

	private String getIPByPackage(byte[] revData, MulticastSocket multSocket)
			throws IOException {
		String localIP = "";
		// 如果接收的数据IP部分校验没有通过，不对其做处理
		if (revData.length >= 7) {

			if ((revData[0] & 0xee) > 0 && (revData[1] & 0x31) > 0) {
				if ((revData[6] & 0x0d) > 0) {
					// 第 2 到 5 字节为 IP 地址
					localIP = String.format("%d.%d.%d.%d", (revData[2] & 0xff),
							(revData[3] & 0xff), (revData[4] & 0xff),
							(revData[5] & 0xff));
				}
			}
		}
		return localIP;
	}

	@Override
	public void run() {// 重写线程方法
		listen();
	}

	/**
	 * Tries start positions from fromIndex and returns the first one where every byte of Search
	 * matches, or -1; Find is reset to false at each failed position.
	 */
	private int BytesIndexOf(byte[] Source, byte[] Search, int fromIndex) {
		boolean Find = false;
		int i = fromIndex;
		while (i < Source.length - Search.length) {
			if (Source[i] == Search[0]) {
				Find = true;
				for (int j = 0; j < Search.length; j++) {
					if (Source[i + j] != Search[j]) {
						Find = false;
					}
				}
			}
			if (Find) {
				break;
			}
			i++;
		}
		Log.d(TAG, " ByteIndexOf-- " + i);
		if (Find == false) {
			i = -1;
		}
		return i;
	}

	private void decodePacketToReadable() {
		// 设备名称从第 47 字节开始
		offset = 47;
		HostName = readName();
	}

	/**
	 * Joins length-prefixed labels with dots until readLabel() returns null, leaving offset just
	 * past the terminating byte. Example: 3 'a' 'b' 'c' 2 'x' 'y' 0 gives "abc.xy".
	 */
	public String readName() {
		nameBuilder = new StringBuilder();
		boolean needDot = false;
		for (;;) {
			String label = readLabel();
			if (label == null) {
				break;
			}
			if (needDot) {
				nameBuilder.append('.');
			} else {
				needDot = true;
			}
			nameBuilder.append(label);
		}
		return nameBuilder.toString();
	}
    /**
     * 将得到的int类型的IP转换为String类型
     */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ( i >> 24 & 0xFF) ;
	}
	public byte readByte() {
		// Post-increment returns the byte at the cursor and then advances it; reading past the
		// buffer end throws ArrayIndexOutOfBoundsException.
		return recvData[offset++];
	}

	public String readString(int length) {
		String s = bytesToString(recvData, offset, length);
		offset += length;
		return s;
	}
	public static String bytesToString(byte[] bytes, int offset, int length) {
		String key = null;
		try {
			key = new String(bytes, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}
	/**
	 * Big-endian: h = 0x01 and l = 0xFF give 511; masking keeps negative bytes from
	 * sign-extending.
	 */
	public int toInt(byte h, byte l) {
		return ((h & 0xff) << 8) | (l & 0xff);
	}
	/**
	 * The length byte is signed, so 128 to 255 read as negative and end the name like 0 does;
	 * lengths from 64 to 127 are only logged and then still read.
	 */
	private String readLabel() {
		int len = readByte();
		Log.d(TAG, " readLabel length___--" + len);
		if (len > 63) {
			Log.d(TAG, "label length > 63");
		} else if (len <= 0) {
			return null;
		}
		return readString(len);
	}
	/**
	 * Queues a query command for the host and closes the socket.
	 * 
	 * @param host
	 */
	public void submitQuery(String host) {
		// Closing the socket makes a receive that is waiting in listen() throw, and listen()
		// catches that before it checks its loop conditions again.
		commandQueue.offer(new QueryCommand(host));
		if (multicastSocket != null)
			multicastSocket.close();
	}

	/**
	 * 退出时关闭 socket.
	 */
	public void submitQuit() {
		commandQueue.offer(new QuitCommand());
		if (multicastSocket != null)
			multicastSocket.close();
	}

	/**
	 * Command queued for the socket.
	 */
	private static abstract class Command {
		public Command() {
		}
	}

	/**
	 * QuitCommand structure.
	 */
	private static class QuitCommand extends Command {
		private QuitCommand() {
			super();
		}
	}

	/**
	 * QueryCommand structure.
	 */
	private static class QueryCommand extends Command {
		public String host;

		public QueryCommand(String host) {
			super();
			this.host = host;
		}
	}

	/**
	 * @return the serverIP
	 */
	public String getServerIP() {
		return serverIP;
	}

	/**
	 * 判断是否已经获取所要的ip
	 * 
	 * @return the isHaveRecevied
	 */
	public boolean IsHaveRecevied() {
		return isHaveRecevied;
	}

	/**
	 * @param isHaveRecevied
	 *            the isHaveRecevied to set
	 */
	public void setHaveRecevied(boolean isHaveRecevied) {
		this.isHaveRecevied = isHaveRecevied;
	}

	/**
	 * @param isTimeOut
	 *            the isTimeOut to set
	 */
	public void setTimeOut(boolean isTimeOut) {
		this.isTimeOut = isTimeOut;
	}

	/**
	 * The flag is set before the socket closes, so the loop ends after the receive throws instead
	 * of trying to receive again.
	 */
	public void kill() {
		isHaveRecevied = true;
		// a receive that waits for a packet ends when the socket closes
		submitQuit();
	}
}
