package com.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Set;

public class AsynSocketHelper implements Runnable {
	private volatile Selector selector;
	private static int flag = 0;
	private static int BLOCK = 256;
	private static ByteBuffer sendBuffer = ByteBuffer.allocate(BLOCK);
	private static ByteBuffer receiveBuffer = ByteBuffer.allocate(BLOCK);
	private String TAG = "AsynSocketHelper";
	private String SERVER_IP = "";
	private int port = 2000;
	private Handler RecevieHandler = null;
	private volatile boolean isLiten = true;
	SocketChannel clientChannel = null;
	private Context cxt = null;
	SocketChannel sendSocketChannel = null;
	private char[] cmdChar = null;
	private SelectionKey currentKey = null;

	public AsynSocketHelper(String ServerIP, int ServerPort, Handler recevieHandler, Context ctxActivity) {
		SERVER_IP = ServerIP;
		port = ServerPort;
		RecevieHandler = recevieHandler;
		cxt = ctxActivity;
		this.isLiten = true;
	}

	public boolean SendCmdNoAsynTest(char[] data) {
		try (SocketChannel clientChannel2 = SocketChannel.open()) {
		clientChannel2.connect(new InetSocketAddress(SERVER_IP, port));
		// send data
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.clear();
		try {
			buffer.put(SocketHelper.intToByteArray2(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.flip();
		clientChannel2.write(buffer);
		clientChannel2.close();
		return true;
	} catch (IOException e) {		
		Log.d(TAG,e.getMessage());
		return false;
	}
	}
	
	public boolean checkConnection(String check_IP,int checkPort) {
		try (SocketChannel checkSocketChannel = SocketChannel.open()) {
		checkSocketChannel.socket().connect(new InetSocketAddress(check_IP, checkPort), 2000);
		checkSocketChannel.close();
		return true;
	} catch (IOException e) {		
		Log.d(TAG,e.getMessage());
		return false;
	}
	}

	public byte[] SendCmd(char[] data) {
		this.SetCmdData(data);	
		return null;
	}
	
	public void SetCmdData(char[] data){
		this.cmdChar = data;
	}

	public void listen() throws IOException {	
		clientChannel = SocketChannel.open();
		clientChannel.socket().setReuseAddress(true);
		clientChannel.socket().setKeepAlive(true);
		clientChannel.configureBlocking(false);
		selector = Selector.open();
		clientChannel.register(selector, SelectionKey.OP_CONNECT);
		clientChannel.connect(new InetSocketAddress(SERVER_IP, port));
		while (this.isLiten) {
			selector.select();		
			Set<SelectionKey> selectedKeys = selector.selectedKeys();
			for (SelectionKey key : selectedKeys) {	
				this.currentKey = key;
				if (key.isConnectable()) {
					SocketChannel channel = (SocketChannel) key.channel();
					if (channel.isConnectionPending()) {
						channel.finishConnect();
						// A command set before the connection goes out after the check frames.
						char[] pendingCmd = cmdChar;
						// send verify intoll data...
						cmdChar = SocketHelper.Instance().getCheckDevide();
						try {
							sendBuffer.put(SocketHelper.intToByteArray2(cmdChar));
						} catch (Exception e) {
							Log.d(TAG, "SelectionKey:" + e.getMessage());
						}
						sendBuffer.flip();
						channel.write(sendBuffer);
						cmdChar = null;
						sendBuffer.clear();
						cmdChar = SocketHelper.Instance().getBtnCmd('\u0000');
						try {
							sendBuffer.put(SocketHelper.intToByteArray2(cmdChar));
						} catch (Exception e) {
							Log.d(TAG, "SelectionKey:" + e.getMessage());
						}
						sendBuffer.flip();
						channel.write(sendBuffer);
						cmdChar = pendingCmd;
					}
					channel.register(selector, SelectionKey.OP_READ);
				}
				/** Read message from hub */
				else if (key.isReadable()) {
					SocketChannel sc = (SocketChannel) key.channel();
					sendSocketChannel = sc;
					receiveBuffer.clear();
					try {
						if (sc.socket().isClosed()) {
							isLiten = false;
						}
						int count = sc.read(receiveBuffer);
						if (count > 0) {
							if (RecevieHandler != null) {
								Message msg = RecevieHandler.obtainMessage();
								// the bytes of this read: the next read reuses the buffer
								msg.obj = Arrays.copyOf(receiveBuffer.array(), count);
								msg.arg1 = 1;
								RecevieHandler.sendMessage(msg);
							}
							sc.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
						} else if (count < 0) {
							// The kettle closed the connection: listening ends, and the owner
							// reconnects or closes the socket.
							isLiten = false;
						}

					} catch (Exception e) {
						Log.d(TAG, "isReadable:" + e.getMessage());
						isLiten = false;
					}
				}
				
				else if (key.isWritable()) {
					sendBuffer.clear();
					SocketChannel sc = (SocketChannel) key.channel();
					if (cmdChar != null) {
						try {
							sendBuffer.put(SocketHelper.intToByteArray2(cmdChar));
							sendBuffer.flip();
							sc.write(sendBuffer);
						} catch (Exception e) {
							Log.d(TAG, "isWritable:" + e.getMessage());
							isLiten = false;
						}
						cmdChar = null;
						sc.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
					}
				}						
			}
			selectedKeys.clear();
		}
	}

	public byte[] sendData(SocketChannel socketChannel, char[] data) throws IOException {
		byte[] bytes = null;
		try {
			bytes = SocketHelper.intToByteArray2(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// send data
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.clear();
		try {
			buffer.put(SocketHelper.intToByteArray2(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.flip();
		socketChannel.write(buffer);
		socketChannel.socket().shutdownOutput();
		return bytes;
	}

	/**
	 * Receive data
	 * 
	 * @param socketChannel
	 * @return
	 * @throws IOException
	 */
	public byte[] receiveData(SocketChannel socketChannel) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
			while (true) {
				int len = socketChannel.read(buffer);
				if (len < 0) {
					break;
				}
				buffer.flip();
				byte[] byteArray = new byte[len];
				buffer.get(byteArray);
				baos.write(byteArray);
				buffer.clear();
			}
			return baos.toByteArray();
		} finally {
			try {
				baos.close();
			} catch (Exception ignore) {
			}
		}
	}

	public void run() {
		try {
			Thread.sleep(100L);
			this.listen();
		} catch (IOException e) {
			this.isLiten = false;
			Log.d(TAG, e.getMessage());
		} catch (InterruptedException e) {
			this.isLiten = false;
			Log.d(TAG, e.getMessage());
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException e) {
				Log.d(TAG, "run:" + e.getMessage());
			}
		}
	}

	public void closeSocket() {		
		this.isLiten = false;
		if (selector != null) {
			selector.wakeup();
		}
		if (clientChannel != null) {
			try {
				Thread.sleep(200L);
				clientChannel.close();
			} catch (IOException e) {
				Log.d(TAG, "closeSocket:"+e.getMessage());
			} catch (InterruptedException e) {
				Log.d(TAG, "closeSocket:"+e.getMessage());
			}
		}
	}

	public boolean IsLiten() {
		return this.isLiten;
	}

	public void startLisen() {
		this.isLiten = true;
	}
}
