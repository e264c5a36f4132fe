/*
 * Builds and reads the byte layouts of SMS PDU segments and joins segments back into one payload.
 * buildHeader writes a fixed prefix, four BCD date bytes, a fixed three-byte tail, a length byte
 * and the data. parseSegment looks for that prefix, or a second fixed prefix, in a received PDU
 * and fills a PduSegment with reference, total, index and data. assembleSegments runs parseSegment
 * over a list in order and joins the data. The remaining helpers produce UCS-2 user data, a
 * swapped-digit timestamp, uppercase hex and 7-bit packed septets.
 */
package com.lanbemex.smspdu;

import android.annotation.SuppressLint;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class SmsPduUtil
{
	/**
	 * These are eleven bytes as hex, and like PLAIN_HEADER they hold only decimal digits, so the
	 * startsWith tests match whatever letter case HexUtil.bytesToHex uses.
	 */
	public static final String CONCAT_HEADER = "0381100000048110000000";

	public static final String TIMESTAMP_HEADER = "010123";

	public static final String PLAIN_HEADER = "000002100204020068060100";

	/**
	 * The result is the 11 prefix bytes, then the year mod 100, month, day and hour each through
	 * HexUtil.byteToBcd, then 3 fixed bytes, a length byte and data, so data.length + 19 bytes in
	 * all. Any exception, including a null data, is printed and null is returned. Only the low
	 * eight bits of the length are written.
	 */
	public static byte[] buildHeader(byte[] data, int year, int month, int day, int hour)
	{
		byte[] header = null;

		try
		{
			byte[] prefix = HexUtil.hexToBytes(CONCAT_HEADER);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			byteStream.write(prefix);
			byteStream.write(HexUtil.byteToBcd((byte) (year % 100)));
			byteStream.write(HexUtil.byteToBcd((byte) (month)));
			byteStream.write(HexUtil.byteToBcd((byte) (day)));
			byteStream.write(HexUtil.byteToBcd((byte) (hour)));
			byteStream.write(HexUtil.hexToBytes(TIMESTAMP_HEADER));
			byteStream.write((byte) data.length);
			byteStream.write(data);

			header = byteStream.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return header;
	}

	public static PduSegment parseSegment(SmsMessage message, String plainHeader)
	{
		if (message == null) return null;

		PduSegment segment = null;
		byte[] userData = null;

		try
		{
			userData = message.getUserData();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (userData == null)
			HexUtil.logDebug("userData is null");
		else
			HexUtil.logDebug("userData = " + HexUtil.bytesToHex(userData));

		// Messages whose user data starts with plainHeader are dropped before the PDU is read, and
		// a null user data never matches.
		if (userData != null && HexUtil.bytesToHex(userData).startsWith(plainHeader)) return null;

		byte[] pdu = message.getPdu();

		HexUtil.logDebug(HexUtil.bytesToHex(pdu));

		if (pdu != null)
		{
			String pduString = HexUtil.bytesToHex(pdu);
			byte[] header;

			// The 14 extra hex characters ensure that the seven bytes after the prefix exist
			// before substring reads them.
			if (pduString.startsWith(CONCAT_HEADER) && pduString.length() >= CONCAT_HEADER.length() + 14)
			{
				// Parse segment with concatenated PDU format

				pduString = pduString.substring(CONCAT_HEADER.length());
				header = HexUtil.hexToBytes(pduString.substring(0, 14));

				// Only the first three of those seven bytes are used, each decoded by
				// HexUtil.bcdToByte.
				byte refNum = HexUtil.bcdToByte(header[0]);
				byte totalNum = HexUtil.bcdToByte(header[1]);
				byte segNum = HexUtil.bcdToByte(header[2]);

				pduString = pduString.substring(14);

				if (!TextUtils.isEmpty(pduString))
				{
					byte[] userDataLength = HexUtil.hexToBytes(pduString);
					int realUserDataLength = 0;

					// Java bytes are signed, so a length above 0x7F arrives negative, and adding
					// 257 yields its unsigned value plus one. For example, 0xC8 reads as -56 and
					// gives 201, the same as 200 + 1. The added one covers the length byte itself,
					// and the doubling turns bytes into hex characters.
					if (userDataLength[0] > 0)
						realUserDataLength = userDataLength[0] + 1;
					else
						realUserDataLength = 257 + userDataLength[0];

					realUserDataLength *= 2;

					if (realUserDataLength <= pduString.length())
					{
						// This drops the length byte's two hex characters. A length of 0x05 gives
						// 12, so characters 2 to 12 hold exactly five data bytes. A string shorter
						// than claimed makes no segment.
						pduString = pduString.substring(2, realUserDataLength);

						segment = new PduSegment();

						segment.reference = refNum;
						segment.total = totalNum;
						segment.index = segNum;
						segment.data = HexUtil.hexToBytes(pduString);
					}
				}
			}
			else if (pduString.startsWith(PLAIN_HEADER))
			{
				// Parse segment with plain-text PDU format

				int realHeaderStart = 0;

				if (message.getUserData() != null)
				{
					// The PDU starts with the 12-byte PLAIN_HEADER, so its last six bytes always
					// exist. Their first three raw bytes give reference, total and index without
					// BCD decoding, and the data is the whole user data.
					realHeaderStart = pdu.length * 2 - 12;
					header = HexUtil.hexToBytes(pduString.substring(realHeaderStart, pdu.length * 2));

					segment = new PduSegment();

					segment.reference = header[0];
					segment.total = header[1];
					segment.index = header[2];
					segment.data = userData;
				}
			}
		}

		if (segment == null) HexUtil.logDebug("get message is null");

		return segment;
	}

	/**
	 * Assemble multi-segment message into a complete PDU.
	 * Segments must be provided in sequential order.
	 * Segment parsing will stop once a segment's index reaches its total count.
	 * 
	 * @param messages
	 *            A <code>List</code> containing <code>SmsMessage</code> objects in sequential order.
	 * 
	 * @param plainHeader
	 *            Messages whose user data, as hex, starts with this header are skipped.
	 * 
	 * @return
	 *         A complete PDU, or null if no segment could be parsed.
	 */
	public static byte[] assembleSegments(List messages, String plainHeader)
	{
		byte[] data = null;

		if (messages != null && messages.size() > 0)
		{
			List<byte[]> segs = new ArrayList<byte[]>();
			int dataSize = 0;

			for (int i = 0; i < messages.size(); ++i)
			{
				// The raw List is cast element by element, so an entry that is not an SmsMessage
				// throws ClassCastException.
				SmsMessage message = (SmsMessage) messages.get(i);

				if (message != null)
				{
					PduSegment segment = parseSegment(message, plainHeader);

					if (segment != null)
					{
						segs.add(segment.data);
						dataSize += segment.data.length;

						// The loop stops at the first segment whose index reaches its total, and
						// later entries are ignored.
						if (segment.index >= segment.total) break;
					}
				}
			}

			if (segs.size() > 0)
			{
				// The buffer is sized from the summed lengths, so copying in list order fills it
				// exactly.
				data = new byte[dataSize];

				int offset = 0;

				for (int i = 0; i < segs.size(); ++i)
				{
					byte[] temp = segs.get(i);

					System.arraycopy(temp, 0, data, offset, temp.length);

					offset += temp.length;
				}
			}
		}

		return data;
	}

	/**
	 * The result is 14 semi-octet digits. Each two-digit field is swapped, so year 2024 gives 24
	 * and then 42, and the seventh pair is fixed at 00. Calendar.MONTH counts from zero, hence the
	 * +1.
	 */
	private static String buildTimestamp()
	{
		Calendar datetime = Calendar.getInstance();
		String year = swapDigits(String.format("%02d", datetime.get(Calendar.YEAR) % 100));
		String month = swapDigits(String.format("%02d", datetime.get(Calendar.MONTH) + 1));
		String day = swapDigits(String.format("%02d", datetime.get(Calendar.DAY_OF_MONTH)));
		String hour = swapDigits(String.format("%02d", datetime.get(Calendar.HOUR_OF_DAY)));
		String minute = swapDigits(String.format("%02d", datetime.get(Calendar.MINUTE)));
		String second = swapDigits(String.format("%02d", datetime.get(Calendar.SECOND)));

		return year + month + day + hour + minute + second + "00";
	}

	/**
	 * This moves the first character to the end, which swaps a two-digit string from %02d. An
	 * empty string throws.
	 */
	private static String swapDigits(String input)
	{
		return input.substring(1) + input.substring(0, 1);
	}

	/***
	 * Encode plain-text to UCS-2 encoding.
	 *
	 * @param text
	 *        Text string.
	 *
	 * @param plainHeader
	 *        Header bytes placed, with their length, before the text. If <code>null</code>, only the
	 *        <code>text</code> is encoded.
	 *
	 * @return
	 *        UCS-2 encoded user data, prefixed with its length.
	 */
	private static byte[] encodeUserData(String text, byte[] plainHeader) throws UnsupportedEncodingException
	{
		// For example, "Hi" gives 00 48 00 69. With a 3-byte header the user data is 8 bytes (03,
		// header, text), and the result is 9 bytes starting 08. Each length byte keeps only its
		// low eight bits.
		byte[] data = text.getBytes("utf-16be");
		byte[] userData = null;

		if (plainHeader != null)
		{
			userData = new byte[data.length + plainHeader.length + 1];

			userData[0] = (byte) plainHeader.length;

			System.arraycopy(plainHeader, 0, userData, 1, plainHeader.length);
			System.arraycopy(data, 0, userData, plainHeader.length + 1, data.length);
		}
		else
			userData = data;

		byte[] result = new byte[userData.length + 1];

		result[0] = (byte) (userData.length & 0xff);

		System.arraycopy(userData, 0, result, 1, userData.length);

		return result;
	}

	/**
	 * Each byte is masked with 255 and padded to two digits, so 0x0A and -1 give 0A and FF. A null
	 * array throws.
	 */
	public static final String toHexString(byte[] bs)
	{
		StringBuffer stringbuffer = new StringBuffer(bs.length);

		for (int i = 0; i < bs.length; i++)
		{
			String hex = Integer.toHexString(255 & bs[i]);

			if (hex.length() < 2) stringbuffer.append(0);

			stringbuffer.append(hex.toUpperCase());
		}

		return stringbuffer.toString();
	}

	/**
	 * With replacement off, any byte above 0x7F throws.
	 */
	public static byte[] pack7Bit(byte[] inputBuffer) throws Exception
	{
		return pack7Bit(inputBuffer, false, '?');
	}

	/**
	 * The low seven bits of each byte are packed into consecutive octets, so n bytes become n -
	 * n/8 octets. Byte values are used as septets unchanged, with no character-set mapping. For
	 * example, 68 65 packs to E8 32: 68 gains 65's low bit as its top bit, and 65 shifted right
	 * once is 32.
	 */
	public static byte[] pack7Bit(byte[] inputBuffer, boolean replaceInvalid, char invalidReplacement) throws Exception
	{
		byte replacement = (byte) invalidReplacement;
		byte masks[] = { 0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f };

		//
		// First follow the usual raw compression
		//

		byte tmp[] = new byte[inputBuffer.length - inputBuffer.length / 8];

		// Empty input returns an empty array, since neither loop runs.
		int bits = 0;
		int next = 0;
		int index = 0;

		// The replacements stand in the copy, so that the second pass packs them too
		inputBuffer = inputBuffer.clone();

		for (int i = 0; i < inputBuffer.length; i++)
		{
			byte b = inputBuffer[i];

			if ((b & 0xff) > 0x7f)
			{
				if (replaceInvalid)
					b = inputBuffer[i] = replacement;
				else
					throw new Exception("Invalid character detected: " + String.format("%2X", b));
			}

			// Every eighth byte writes nothing here, because the second pass spreads all seven of
			// its bits into the previous octets.
			if (bits == 7)
			{
				bits = 0;
			}
			else
			{
				// The low bits shifted out here go to the previous octet in the second pass.
				tmp[index] = (byte) (b >> bits++);
				index++;
			}
		}

		//
		// Now merge in the low bits of the following bytes to pack the septets
		//

		bits = 1;
		next = 1;
		index = 0;

		byte dest[] = new byte[tmp.length];

		for (byte b : inputBuffer)
		{
			if (bits == 8)
			{
				bits = 1;
			}
			else
			{
				if (next == inputBuffer.length)
				{
					//
					// The last byte is copied as is
					//
					dest[index] = tmp[index];
				}
				else
				{
					// masks[bits - 1] keeps the lowest bits of the next byte, and the shift places
					// them in the top bits this octet's right shift left empty.
					dest[index] = (byte) (tmp[index] | ((inputBuffer[next] & masks[bits - 1]) << (8 - bits)));
					bits++;
					index++;
				}
			}

			next++;
		}

		return dest;
	}
}
