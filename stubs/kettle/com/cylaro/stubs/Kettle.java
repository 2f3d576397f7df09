/*
 * Kettle stand-in: a plain device for runs and tests, not a rebuild of the kettle. It speaks the
 * app's frames (0xEE, command, payload, 0x0D) on TCP port 2000, every connection at once, and
 * answers address requests on UDP port 5001 to the sender's port 50000. It starts as its own access
 * point (first address, 127.0.0.1 by default); once it accepts a home network (EE 30 frame) it
 * answers there, at its home address (second address, 127.0.0.2 by default). It keeps the state
 * byte, warms the water while on, and prints each frame it gets and sends.
 */
package com.cylaro.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Kettle {
	public static final int TCP_PORT = 2000;
	public static final int UDP_PORT = 5001;
	public static final int REPLY_PORT = 50000;
	private static final int ROOM = 20;

	private final String homeAddress;
	private volatile String address;
	private final ServerSocket apServer;
	private final ServerSocket homeServer;
	private final DatagramSocket udp;
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	private volatile boolean running = true;
	private int state = 0;
	private int temperature = ROOM;
	private boolean holding = false;
	/** The next warming step: a second after the last one, or after the last key */
	private long nextStep = System.currentTimeMillis() + 1000;
	/** The home network it accepted, and its password */
	public volatile String homeNetwork = null;
	public volatile String homePassword = null;
	/** The address requests it has had on UDP */
	public volatile int searches = 0;

	public static void main(String[] args) throws IOException, InterruptedException {
		new Kettle(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "127.0.0.2");
		Thread.currentThread().join();
	}

	public Kettle(String apAddress, String homeAddress) throws IOException {
		this.address = apAddress;
		this.homeAddress = homeAddress;
		apServer = listen(apAddress);
		homeServer = listen(homeAddress);
		udp = new DatagramSocket(new InetSocketAddress(apAddress, UDP_PORT));
		start(new Runnable() {
			public void run() {
				answerSearches();
			}
		});
		start(new Runnable() {
			public void run() {
				heat();
			}
		});
		System.out.println("kettle: on " + apAddress + ", home address " + homeAddress);
	}

	public void stop() throws IOException {
		running = false;
		apServer.close();
		homeServer.close();
		udp.close();
		for (Link link : links) {
			link.socket.close();
		}
	}

	public synchronized int getState() {
		return state;
	}

	private ServerSocket listen(String host) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, TCP_PORT));
		start(new Runnable() {
			public void run() {
				try {
					while (running) {
						final Link link = new Link(server.accept());
						links.add(link);
						start(new Runnable() {
							public void run() {
								link.read();
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		return server;
	}

	private static void start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private byte[] addressFrame() throws IOException {
		byte[] ip = InetAddress.getByName(address).getAddress();
		return new byte[] { (byte) 0xee, 0x31, ip[0], ip[1], ip[2], ip[3], 0x0d };
	}

	private void answerSearches() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				udp.receive(request);
				searches++;
				System.out.println("kettle: udp < " + hex(buffer, request.getLength()));
				// The app opens its listener on port 50000 as it asks: the answer comes a moment later.
				Thread.sleep(200);
				byte[] reply = addressFrame();
				udp.send(new DatagramPacket(reply, reply.length, request.getAddress(), REPLY_PORT));
				System.out.println("kettle: udp > " + hex(reply, reply.length));
			} catch (IOException | InterruptedException e) {
				// closed
			}
		}
	}

	/** Once a second: warms the water while on, then switches off or holds the heat. */
	private void heat() {
		while (running) {
			try {
				Thread.sleep(Math.max(1, nextStep - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (System.currentTimeMillis() < nextStep) {
					continue;
				}
				nextStep = System.currentTimeMillis() + 1000;
				if ((state & 0x01) == 0) {
					temperature = Math.max(ROOM, temperature - 1);
					continue;
				}
				int target = target();
				if (temperature < target) {
					temperature = Math.min(target, temperature + 5);
					broadcast(new byte[] { (byte) 0xee, 0x11, (byte) temperature, 0x0d });
				}
				if (temperature >= target && (state & 0x42) == 0) {
					state = 0;
					broadcast(new byte[] { (byte) 0xee, 0x01, 0x00, 0x0d });
					broadcast(new byte[] { (byte) 0xee, 0x10, 0x01, 0x00, 0x00, 0x01, 0x0d });
				} else if (temperature >= target && !holding) {
					holding = true;
					broadcast(new byte[] { (byte) 0xee, 0x10, 0x02, 0x00, 0x00, 0x00, 0x0d });
				}
			}
		}
	}

	private int target() {
		if ((state & 0x04) != 0) {
			return 65;
		} else if ((state & 0x08) != 0) {
			return 80;
		} else if ((state & 0x10) != 0) {
			return 95;
		}
		return 100;
	}

	/** 0x00 status, 0x01 power, 0x02 keep warm, else a heat key (| 0x40 on a long press) */
	private void press(int key) {
		if (key == 0x00) {
			return;
		}
		holding = false;
		nextStep = System.currentTimeMillis() + 1000;
		if (key == 0x01) {
			state = (state & 0x01) != 0 ? 0 : 0x01;
		} else if (key == 0x02) {
			state = (state ^ 0x02) | 0x01;
		} else {
			state = 0x01 | (state & 0x02) | key;
		}
	}

	private synchronized void handle(Link link, int command, byte[] payload, boolean ended) throws IOException {
		if (!ended && command != 0x30) {
			return;
		}
		switch (command) {
		case 0x10:
			link.send(new byte[] { (byte) 0xee, 0x10, (byte) (holding ? 2 : 0), 0x00, 0x00, 0x00, 0x0d });
			break;
		case 0x01:
			press(payload[0] & 0xff);
			link.send(new byte[] { (byte) 0xee, 0x01, (byte) state, 0x0d });
			break;
		case 0x02:
			link.send(new byte[] { (byte) 0xee, 0x02, payload[0], 0x0d });
			break;
		case 0x30:
			boolean accepted = ended && checkSum(payload) == (payload[payload.length - 1] & 0xff);
			broadcast(new byte[] { (byte) 0xee, 0x30, (byte) (accepted ? 1 : 2), 0x0d });
			if (accepted) {
				int nameLength = payload[0] & 0xff;
				homeNetwork = new String(payload, 1, nameLength, StandardCharsets.ISO_8859_1);
				homePassword = new String(payload, nameLength + 2, payload[nameLength + 1] & 0xff,
						StandardCharsets.ISO_8859_1);
				System.out.println("kettle: joins " + homeNetwork);
				address = homeAddress;
				broadcast(addressFrame());
				leaveAccessPoint();
			}
			break;
		}
	}

	/** The kettle has joined the home network: only its home address answers now. */
	private void leaveAccessPoint() throws IOException {
		apServer.close();
		for (Link link : links) {
			if (link.socket.getLocalAddress().equals(apServer.getInetAddress())) {
				link.socket.close();
			}
		}
	}

	/** XOR of the name's length, the name, the password's length and the password */
	private static int checkSum(byte[] payload) {
		int check = 0;
		for (int i = 0; i < payload.length - 1; i++) {
			check ^= payload[i] & 0xff;
		}
		return check;
	}

	private void broadcast(byte[] frame) {
		for (Link link : links) {
			try {
				link.send(frame);
			} catch (IOException e) {
				links.remove(link);
			}
		}
	}

	static String hex(byte[] data, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(String.format("%02X ", data[i] & 0xff));
		}
		return text.toString().trim();
	}

	/** One TCP connection from the phone */
	private class Link {
		final Socket socket;
		final OutputStream out;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
		}

		/** Frames go out 50 ms apart, so that the phone reads them one by one. */
		synchronized void send(byte[] frame) throws IOException {
			out.write(frame);
			out.flush();
			System.out.println("kettle: tcp > " + hex(frame, frame.length));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/** Reads frames: EE 10 0D, EE cmd key 0D, or EE 30 len name len password check 0D. */
		void read() {
			try {
				InputStream in = socket.getInputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if (b != 0xee) {
						continue;
					}
					int command = in.read();
					byte[] payload;
					if (command == 0x10) {
						payload = new byte[0];
					} else if (command == 0x30) {
						byte[] name = readBlock(in);
						byte[] pwd = readBlock(in);
						payload = new byte[name.length + pwd.length + 1];
						System.arraycopy(name, 0, payload, 0, name.length);
						System.arraycopy(pwd, 0, payload, name.length, pwd.length);
						payload[payload.length - 1] = (byte) in.read();
					} else {
						payload = new byte[] { (byte) in.read() };
					}
					int end = in.read();
					byte[] frame = new byte[payload.length + 3];
					frame[0] = (byte) 0xee;
					frame[1] = (byte) command;
					System.arraycopy(payload, 0, frame, 2, payload.length);
					frame[frame.length - 1] = (byte) end;
					System.out.println("kettle: tcp < " + hex(frame, frame.length));
					handle(this, command, payload, end == 0x0d);
				}
			} catch (IOException e) {
				// closed
			}
			links.remove(this);
		}

		/** A length byte and that many bytes, the length kept in front */
		private byte[] readBlock(InputStream in) throws IOException {
			int length = Math.max(in.read(), 0);
			byte[] block = new byte[length + 1];
			block[0] = (byte) length;
			for (int i = 1; i <= length; i++) {
				block[i] = (byte) in.read();
			}
			return block;
		}
	}
}
