/*
 * Static helpers for card I/O: log calls that write to logcat only while the shared, mutable
 * printLog flag is true, hex conversion handed to DesCipher, status-word extraction, and two-digit
 * BCD packing.
 */
package com.lanbemex.smspdu;

import android.util.Log;

public class HexUtil
{
	private static final String TAG = "OTI";

	public static boolean printLog = false;

	// Asks the applet for its state once a channel is open; the answer's first byte is the OTI type
	public static final byte[] selectApdu = { (byte) 0x80, (byte) 0xF2, 0x00, 0x00, 0x01 };

	public static void log(String message)
	{
		if (printLog)
			Log.i(TAG, message);
	}

	public static void logDebug(String message)
	{
		if (printLog)
			Log.d(TAG, message);
	}

	public static void logStackTrace(StackTraceElement[] trace)
	{
		if (printLog && trace != null)
		{
			for (StackTraceElement element : trace)
				Log.w(TAG, element.toString());
		}
	}

	public static String bytesToHex(byte[] bytes)
	{
		if (bytes == null)
			return null;

		return DesCipher.bytesToHex(bytes);
	}

	public static byte[] hexToBytes(String hex)
	{
		return DesCipher.hexToBytes(hex);
	}

	public static String getStatusWord(byte[] response)
	{
		if (response == null || response.length < 2)
			return "";

		// The status word is the response's last two bytes, so a response ending 0x90 0x00 yields
		// "9000"; a response of fewer than two bytes gives an empty string.
		return toHex(response[response.length - 2]) + toHex(response[response.length - 1]);
	}

	public static String toHex(int value)
	{
		// Masking keeps only the low byte, so toHex(-1) gives "FF" rather than a sign-extended
		// value.
		return String.format("%02X", value & 0xFF);
	}

	public static String toHex(byte value)
	{
		return toHex((int) value);
	}

	public static String toHex(short value)
	{
		return String.format("%04X", value & 0xFFFF);
	}

	public static byte byteToBcd(byte value)
	{
		// Packs 0 to 99 as two decimal digits, so 45 becomes 0x45; values above 99 or below zero
		// spill outside the two nibbles.
		return (byte) (((value / 10) << 4) | (value % 10));
	}

	public static byte bcdToByte(byte bcd)
	{
		return (byte) (((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F));
	}
}
