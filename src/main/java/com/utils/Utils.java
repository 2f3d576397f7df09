/*
 * Stateless static helpers: a screen-size check and portrait lock, the time-zone offset in hours,
 * hex, char and byte conversions, sum and XOR checksums, a MAC lookup that runs an external
 * NetBIOS name tool, and UTF-8 conversion between byte and char arrays.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
	/**
	 * Both LARGE and XLARGE screens return true, because the masked size is compared with >=.
	 */
	public static boolean isScreenXLarge(Context context) {
		Configuration config = context.getResources().getConfiguration();
		int screenSize = config.screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// LARGE(3) 及以上视为大屏
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void setProtraitOrientationEnabled(Activity activity) {
		if (isScreenXLarge(activity) == false) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * 将以 0x 开头的十六进制字符串转换为对应的字符
	 */
	public static char[] hex2Char(String chars) {
		if (chars.matches("")) {
			int codePoint = Integer.parseInt(chars.substring(2), 16);
			if (codePoint < 0 || codePoint > 0x10ffff)
				throw new IllegalArgumentException(chars + " 所能表示的字符范围溢出");
			return Character.toChars(codePoint);
		} else {
			throw new IllegalArgumentException("参数应是一个以 0x 开头的十六进制字符串");
		}

	}

	/**
	 * ZONE_OFFSET is in milliseconds and leaves out daylight saving; integer division truncates,
	 * so +5:30 (19800000 ms) gives 5.
	 */
	public static int GetGMTTime() {
		int zoneOffset = Calendar.getInstance(Locale.getDefault()).get(
				Calendar.ZONE_OFFSET);
		return zoneOffset / 60 / 60 / 1000;
	}

	/**
	 * Pads to two lowercase digits: 10 gives "0a", and 255 gives "ff".
	 */
	public static String hexString(int b) {
		String result = "";
		if (b > 0x0F)
			result += Integer.toHexString(b);
		else
			result += "0" + Integer.toHexString(b);
		return result;
	}

	/**
	 * Adds elements 1 through 14 only, skipping index 0, so the array needs at least 15 elements.
	 */
	public static int CheckSum(char[] onData) {
		int i, sumChar = 0x00;
		for (i = 1; i < 15; i++) {
			sumChar = sumChar + onData[i];
		}
		return sumChar;
	}

	/**
	 * Accepts either letter case, so 'B' and 'b' both give 11; any non-hex character gives 0.
	 */
	public static int hexcharToInt(char s) {
		int int_ch; // 十六进制字符对应的数值

		if (s >= '0' && s <= '9')
			int_ch = s - '0';
		else if (s >= 'A' && s <= 'F')
			int_ch = s - 'A' + 10;
		else if (s >= 'a' && s <= 'f')
			int_ch = s - 'a' + 10;
		else
			int_ch = 0;

		return int_ch;
	}

	/**
	 * 利用与运算和位移运算将byte数组转换成一个int类型的数字的方法
	 * */
	public static int byte2int(byte res[]) {
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
		return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示安位或
				| ((res[2] << 24) >>> 8) | (res[3] << 24);
	}
	/**
	 * Runs nmblookup when the file separator is "/" and nbtstat otherwise. It reads at most 99
	 * output lines and returns "" when no line has the marker or an IOException occurs.
	 */
	@SuppressWarnings("static-access")
	public static String getMACAddress(String ipAddress) {

		String line = "";
		String macAddress = "";

		try {
			String fileSep = System.getProperties().getProperty("file.separator");
			String scancmd = "nbtstat -A ";
			if (fileSep.equals("/")) scancmd = "nmblookup -A ";
			Process p = Runtime.getRuntime().exec(scancmd + ipAddress);
			InputStreamReader ir = new InputStreamReader(p.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			for (int i = 1; i < 100; i++) {
				/** Read data sent to the standard output stream of the process. */
				line  = input.readLine();
				// The marker must start after index 1. The substring skips its 11 characters and
				// the 3 after it.
				if ((line !=null) && (line.indexOf("MAC Address") > 1)) {
					macAddress = line.substring(line.indexOf("MAC Address") + 14, line.length());
					break;
				}
			}
			input.close();
			p.destroy();
		}
		catch(IOException err) {
			Log.d("sysout", "getMACAddress:"+err.getMessage());
		}
		return macAddress;
	}

	public static char  byteToChar(byte[] b){
		return (char)(((b[0]&0xFF)<<8) | (b[1]&0xFF));
	}
	
	public static byte[]  charToByte(char c){
		byte[] b=new byte[2];
		b[0]=(byte)((c&0xFF00)>>8);
		b[1]=(byte)(c&0xFF);
		return b;
	}
	public static byte[] stringToByte(String s) throws UnsupportedEncodingException{
		return s.getBytes("");
	}
	public static String bytesToString(byte[] bytes) {
		String key = null;
		try {
			key = new String(bytes, "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * XOR fold that starts from s: s = 0 with {0x01, 0x03} gives 0x02, and an empty array returns
	 * s unchanged.
	 */
	public static char checkSumFun(char s, char[] Data) {
		for (int i = 0; i < Data.length; i++) {
			s = (char) (Data[i] ^ s);
		}
		return s;
	}

	public static char[] mergerChar(char[] char1, char[] char2) {
		char[] result = new char[char1.length + char2.length];
		System.arraycopy(char1, 0, result, 0, char1.length);
		System.arraycopy(char2, 0, result, char1.length, char2.length);
		return result;
	}
	
	 /** 
	  * byte数组按 UTF-8 解码成char数组
	  * @param  bytes byte数组 
	  * @return char数组 
	  */  
    public static char[] getChars(byte[] bytes) {  
        // flip() sets the limit to the bytes written and the position to 0 so decode reads all of
        // them; copyOf trims the result to cb.limit(), because the backing array can be longer
        // than the decoded text.
        Charset cs = Charset.forName("UTF-8");  
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);  
        bb.put(bytes);  
        ((Buffer) bb).flip();  
        CharBuffer cb = cs.decode(bb);  
  
        return Arrays.copyOf(cb.array(), cb.limit());  
    }  
  
    /** 
     * char数组按 UTF-8 编码成byte数组
     * @param   chars char数组 
     * @return   byte数组 
     */  
    public static byte[] getBytes(char[] chars) {  
        // Mirrors getChars(): the encoder's backing array can be longer than the encoded output,
        // so only bytes up to bb.limit() are copied.
        Charset cs = Charset.forName("UTF-8");  
        CharBuffer cb = CharBuffer.allocate(chars.length);  
        cb.put(chars);  
        ((Buffer) cb).flip();  
        ByteBuffer bb = cs.encode(cb);  
  
        return Arrays.copyOf(bb.array(), bb.limit());  
  
    }  
}
