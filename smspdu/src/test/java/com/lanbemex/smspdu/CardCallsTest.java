/*
 * Robolectric tests that drive Card against a card freshly inserted and opened through Cards
 * before each test, so PIN, file and key state never carries between tests. Results are compared
 * as strings: Card.RES_OK on success, and the remaining tries as a digit after a wrong PIN or PUK.
 */
package com.lanbemex.smspdu;

import static com.lanbemex.smspdu.Cards.randomHex;
import static com.lanbemex.smspdu.Cards.sha;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each call of smspdu's Card on the Open Mobile API route, with secure messaging
@RunWith(RobolectricTestRunner.class)
public class CardCallsTest
{
	private static final String NEW_PIN = "35363738";
	private static final String NEW_PUK = "3837363534333231";

	private Card card;

	@Before
	public void openCard() throws Exception
	{
		Cards.insert(Card.HIGH_SPEED_1);
		card = Cards.opened();
	}

	@Test
	public void pins()
	{
		assertEquals("3", card.GetPINTryCount(1));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
		// A wrong PIN returns the tries left, one less than the starting three.
		assertEquals("2", card.VerifyPIN(1, NEW_PIN));

		assertEquals(Card.RES_OK, card.ChangePIN(1, Cards.PIN, NEW_PIN));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, NEW_PIN));
		assertEquals("2", card.VerifyPIN(1, Cards.PIN));

		assertEquals(Card.RES_OK, card.ChangePUK(1, Cards.PUK, NEW_PUK));
		// The old PUK is now wrong; the new one resets the PUK count to three and sets the PIN
		// back to Cards.PIN.
		assertEquals("2", card.UnlockPIN(1, Cards.PUK, Cards.PIN));
		assertEquals("2", card.GetPUKTryCount(1));
		assertEquals(Card.RES_OK, card.UnlockPIN(1, NEW_PUK, Cards.PIN));
		assertEquals("3", card.GetPUKTryCount(1));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
	}

	@Test
	public void files()
	{
		String data = randomHex(500);

		assertEquals(Card.RES_OK, card.CreateFile(0x2001, Card.BINARY_FILE, 600, Card.ALWAYS, Card.PIN1_ALLOW, (byte) 0));
		// The clash is on the file id alone, since size and access differ from the first create.
		assertEquals(Card.RES_FILE_EXIST, card.CreateFile(0x2001, Card.BINARY_FILE, 8, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		assertArrayEquals(new String[] { Card.RES_OK, "2001010258000100" }, card.GetFileInfo(0x2001));

		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
		// The offset and length match the read below, which must return the same hex.
		assertEquals(Card.RES_OK, card.WriteFile(0x2001, 50, data));
		assertArrayEquals(new String[] { Card.RES_OK, data }, card.ReadFile(0x2001, 50, 500));

		assertEquals(Card.RES_FILE_NOT_EXIST, card.SelectFile(0x2002));
		assertEquals(Card.RES_OK, card.SelectFile(0x2001));
		assertEquals(Card.RES_OK, card.DeleteFile(0x2001));
		// Deleting a file already removed reports it missing rather than succeeding.
		assertEquals(Card.RES_FILE_NOT_EXIST, card.DeleteFile(0x2001));
	}

	@Test
	public void hashes() throws Exception
	{
		String shortData = randomHex(100);
		String longData = randomHex(600);

		assertArrayEquals(new String[] { Card.RES_OK, sha("SHA-1", shortData) }, card.SHA1Calc(shortData));
		assertArrayEquals(new String[] { Card.RES_OK, sha("SHA-1", longData) }, card.SHA1Calc(longData));
		assertArrayEquals(new String[] { Card.RES_OK, sha("SHA-256", longData) }, card.SHA256Calc(longData));

		// A card that fails the read of more data: the call fails with it
		Cards.insertFailingMoreData();
		assertEquals(Card.RES_BACK_DATA, Cards.opened().SHA1Calc(shortData)[0]);
	}

	@Test
	public void rsa()
	{
		// A 4096-bit request is rejected as a parameter error.
		assertEquals(Card.RES_PARAMETER, card.GenRSAKeyPair(4096, 0x4001, 0x4002));

		for (int bits : new int[] { Card.RSA_1024_BITS, Card.RSA_2048_BITS })
		{
			String data = randomHex(100);
			assertEquals(Card.RES_OK, card.GenRSAKeyPair(bits, 0x4001, 0x4002));

			String[] sealed = card.RSAPubKeyCalc(data, 0x4001);
			assertEquals(Card.RES_OK, sealed[0]);
			// Hex length is bits / 4, so 1024 bits is 128 bytes, or 256 hex digits.
			assertEquals(bits / 4, sealed[1].length());
			// The private key with the flag true must return the original data.
			assertArrayEquals(new String[] { Card.RES_OK, data }, card.RSAPriKeyCalc(sealed[1], true, 0x4002));
		}
	}
}
