/*
 * Builds SMS PDUs with SmsPduUtil.buildHeader, lets Robolectric's SmsMessage parse them, and
 * checks that SmsPduUtil reads back the reference, segment count and index, joins segments in
 * order, packs 7-bit text and prints hex. One test builds a 3GPP2 SIM record by hand instead.
 */
package com.lanbemex.smspdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// SMS PDUs as Android's own SmsMessage makes them
@RunWith(RobolectricTestRunner.class)
public class SmsPduUtilTest
{
	private static SmsMessage segment(int reference, int total, int index, String data)
	{
		return SmsMessage.createFromPdu(SmsPduUtil.buildHeader(HexUtil.hexToBytes(data), reference, total, index, 10), "3gpp");
	}

	@Test
	public void buildHeaderThenParseSegment()
	{
		PduSegment segment = SmsPduUtil.parseSegment(segment(23, 3, 2, "0102030405"), SmsPduUtil.PLAIN_HEADER);

		assertEquals(23, segment.reference);
		assertEquals(3, segment.total);
		assertEquals(2, segment.index);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, segment.data);

		// An index above the total is read back as sent, so parseSegment does not check index
		// against total.
		segment = SmsPduUtil.parseSegment(segment(23, 12, 13, "01"), SmsPduUtil.PLAIN_HEADER);
		assertEquals(12, segment.total);
		assertEquals(13, segment.index);
	}

	@Test
	public void assembleSegmentsInOrderSkippingPlainMessages()
	{
		ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>(Arrays.asList(segment(5, 3, 1, "AA01"),
				segment(6, 1, 1, "FEED"), segment(5, 3, 2, "BB02"), segment(5, 3, 3, "CC03"), segment(5, 3, 4, "DD04")));

		// Only reference 5's indices 1 to 3 appear, in order: the index-4 segment and the
		// reference-6 message are left out.
		assertEquals("AA01BB02CC03", HexUtil.bytesToHex(SmsPduUtil.assembleSegments(messages, "FEED")));
		// An empty list gives null, not an empty array.
		assertNull(SmsPduUtil.assembleSegments(new ArrayList<SmsMessage>(), "FEED"));
	}

	// A 3GPP2 message as a CDMA phone reads it from the SIM: the transport layer starts with PLAIN_HEADER,
	// and its bearer data ends with the message centre time stamp, whose first bytes carry the segment numbers
	@Test
	public void parseSegmentOfThePlainFormat()
	{
		String bearerData = "0003200010" + "0105001A0A1218" + "0306" + "230302101112";
		// The length byte is the hex length halved: 40 hex digits of bearer data give 20 bytes.
		String transport = SmsPduUtil.PLAIN_HEADER + "08" + HexUtil.toHex(bearerData.length() / 2) + bearerData;
		Context context = RuntimeEnvironment.getApplication();
		// createFromEfRecord picks the format from the subscription's phone type, so CDMA makes it
		// read the record as 3GPP2.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCurrentPhoneType(1,
				TelephonyManager.PHONE_TYPE_CDMA);
		SmsMessage message = SmsMessage.createFromEfRecord(1,
				HexUtil.hexToBytes("01" + HexUtil.toHex(transport.length() / 2) + transport), 1);

		PduSegment segment = SmsPduUtil.parseSegment(message, "FEED");

		// The time stamp 230302101112 starts 23, 03, 02: reference 0x23, total 3, index 2.
		assertEquals(0x23, segment.reference);
		assertEquals(3, segment.total);
		assertEquals(2, segment.index);
		assertEquals("ABC", new String(segment.data));
	}

	@Test
	public void pack7Bit() throws Exception
	{
		// 'h' 0x68 fills 7 bits of the first byte and the low bit of 'i' 0x69 sets its top bit,
		// giving E8; the rest of 'i', 0x69 >> 1, gives 34.
		assertEquals("E834", SmsPduUtil.toHexString(SmsPduUtil.pack7Bit("hi".getBytes())));
		assertEquals("E8329BFD4697D9EC37", SmsPduUtil.toHexString(SmsPduUtil.pack7Bit("hellohello".getBytes())));
	}

	@Test
	public void pack7BitReplacesOrRefusesBytesOver7F() throws Exception
	{
		byte[] text = { 'a', 'b', (byte) 0xE9, 'd', 'e' };

		// With true, the byte 0xE9, above 7F, becomes '?' before packing; without it, packing
		// throws and names the byte in hex.
		assertArrayEquals(SmsPduUtil.pack7Bit("ab?de".getBytes()), SmsPduUtil.pack7Bit(text, true, '?'));
		try
		{
			SmsPduUtil.pack7Bit(text);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Invalid character detected: E9", e.getMessage());
		}
	}

	@Test
	public void toHexString()
	{
		assertEquals("0AFF00", SmsPduUtil.toHexString(new byte[] { 0x0A, (byte) 0xFF, 0x00 }));
	}
}
