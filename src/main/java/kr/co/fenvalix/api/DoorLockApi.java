/*
 * Binds a set of native methods from one JNI library and adds pure-Java hex helpers for byte data.
 * loadLibrary must run before any native method is called, or the first call fails with
 * UnsatisfiedLinkError. Most native calls take an opaque script object and return nothing. The
 * card-interface write is reachable only through setupCardWriteFromSparseArray, which packs its
 * arguments into bytes first.
 */
package kr.co.fenvalix.api;

import android.util.SparseBooleanArray;

import java.util.BitSet;

public class DoorLockApi {

	static native void test();
	static native void test1(Object handler, int status, byte[] value);
	static native void test2(String where);
	public static void loadLibrary() {
		// System.loadLibrary adds the platform prefix and suffix, so on Android this loads
		// libDoorLock.so from the app's native library directory.
		System.loadLibrary("DoorLock");
	}

    public static native String card(byte[] desfirecard);

	public static native void carddelete(Object script);
	public static native void cardread(Object script);
	public static native void cardupdate(Object script);

	public static native int[] d(String keys);

	public static native String e(String device, String oldkey, String newkey, int[] days, short period, long method, long product);
	public static native String encrypt(String key, String command);
	public static native String decrypt(String command);

	public static native String guestkey(String device, String key, byte guest, long start, long expire);
	public static native String guestkeyex(String device, String key, String guestvalidation, long start, long expire, int flag);
	public static native void useguest(Object script, String name, String command);

	public static native String tempkey(String key);
	public static native String timeotpkey(String key, boolean server);

	public static native String periodkey(String key, int index, long method, long product);
	public static native void periodread(Object script);
	public static native void periodwrite(Object script, int index, long validity);

	public static native String device();
	public static native void done();
	public static native void receive(Object script, byte[] value);
	public static native String extra(String device, byte[] value);
	
	public static native void setupread(Object script);
	public static native void setupdoorlock(Object script, int autoLockTime, boolean noLock, boolean alwaysLock, boolean dfu, boolean backSpaceClear);
	public static native void setupdoorlockex(Object script, int autoLockTime, boolean noLock, boolean alwaysLock, boolean dfu, boolean backSpaceClear, int guestValidThreshold);
	public static native void setuptxwrite(Object script, int timeout, int retry);

	public static native void setupcardread(Object script);
	/**
	 * This is private, so setupCardWriteFromSparseArray is the only way to reach it from the shown
	 * code.
	 */
	private static native void setupcardwrite(Object script, int timeout, byte[] interfaces);

	public static native void usercode(Object script, boolean enrol, String usercode);
	public static native void usercodelist(Object script);

	public static native void guestkeydisable(Object script, String guestkey);
	public static native void mobilecard(Object script);
	
	public static native void codebookinstall(Object script, String codebook, String productid);
	public static native void codebookdelete(Object script, byte[] index);
	public static native void codebooklist(Object script);
	
	public static native void disconnect(Object script);
	public static native void doing(Object script);
	public static native void timeout(Object script);

	public static native void counter(Object script);
	
	public static native void use(Object script, int index, String usercode, String devicedata, short period, String command);

	public static native void doorlocklog(Object script, boolean shareable);
	public static native void loglist(Object script, boolean shareable);

	public static native void programcode(Object script, String command);
	public static native void dfu(Object script);
	
	public static native int verify(String productid, String codebook);

	// Converts the 1-based keys of the array into a bit set and passes it to the native call.
	public static void setupCardWriteFromSparseArray(Object script, int timeout, SparseBooleanArray array) {
		// Only the keys matter, so a key mapped to false still sets its bit. Keys must be at least
		// 1, because key 0 would call set(-1), which throws IndexOutOfBoundsException.
		BitSet bitset = new BitSet();
		for(int i = 0; i < array.size(); i++) {
			int key = array.keyAt(i);
			bitset.set(key - 1);
		}
		// toByteArray is little-endian. Keys {1, 3} set bits 0 and 2 and give {0x05}, and an empty
		// array gives an empty byte array.
		setupcardwrite(script, timeout, bitset.toByteArray());
	}

	public static String byteToHex(byte data) {
		char hexData[] = new char[2];
		// Masking with 0xFF stops a negative byte from sign-extending. For example, (byte)0xA5 is
		// -91, becomes 165, and yields "A5".
		int nValue = (data & 0x000000FF);
		hexData[0] = HEX_DIGITS[nValue >>> 4];
		hexData[1] = HEX_DIGITS[nValue & 0xF];
		return new String(hexData);
	}

	public static String bytesToHex(byte[] bytes) {
		// A null array gives null and an empty array gives "".
		if(bytes == null)
			return null;
		int length = bytes.length;
	    // Each byte becomes two characters, so the result is twice the input length.
	    char[] chars = new char[length << 1];
		int byteData;
		int i = 0;
	    for (int index = 0; index < length; index++) {
	        byteData = bytes[index] & 0xFF;

	        chars[ i++ ] = HEX_DIGITS[byteData >>> 4];
	        chars[ i++ ] = HEX_DIGITS[byteData & 0xF];
	    }
	    return new String(chars);
	}
	
	public static byte[] hexToBytes(String hexString) {
		// Both null and empty input return null rather than an empty array.
		if(hexString == null || hexString.length() == 0)
			return null;
		byte[] bytes = new byte[hexString.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			// Each two-character slice is parsed in base 16 and accepts either case, so "0aFF"
			// gives {0x0A, (byte)0xFF}. A non-hex pair throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
	/**
	 * The digits are upper case, so both hex encoders always produce upper-case output.
	 */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
