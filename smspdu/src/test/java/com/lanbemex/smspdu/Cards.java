package com.lanbemex.smspdu;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.SimCard;

// Inserts a card stand-in and opens it as an app does
final class Cards
{
	static final String AID = "A0000001515350";
	// The AID that both routes open first
	static final String FIRST_AID = "A000000701000104000601";
	static final String PIN = "31323334";
	static final String PUK = "3132333435363738";

	private static final SecureRandom random = new SecureRandom();

	static SimCard insert(int otiType)
	{
		SimCard.inserted = new SimCard(AID, otiType, Map.of(1, PIN), Map.of(1, PUK));
		return SimCard.inserted;
	}

	// A card whose read of more data (INS C1) fails
	static void insertFailingMoreData()
	{
		SimCard.inserted = new SimCard(AID, Card.HIGH_SPEED_1, Map.of(), Map.of())
		{
			public synchronized byte[] transmit(byte[] apdu)
			{
				return apdu[1] == (byte) 0xC1 ? new byte[] { 0x6F, 0x00 } : super.transmit(apdu);
			}
		};
	}

	// Opens the card on the route that target names, then idles the main looper until the listener answers
	static Boolean open(Card card, String aid, String target) throws InterruptedException
	{
		final Boolean[] supported = new Boolean[1];
		card.OpenSEService(RuntimeEnvironment.getApplication(), aid, target, new Card.SCSupported()
		{
			public void isSupported(boolean b)
			{
				supported[0] = b;
			}
		});
		for (int i = 0; i < 1000 && supported[0] == null; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		return supported[0];
	}

	// A card opened through the Open Mobile API, with its session keys taken
	static Card opened() throws InterruptedException
	{
		Card card = new Card();
		assertEquals(Boolean.TRUE, open(card, AID, null));
		assertEquals(Card.RES_OK, card.GetCardInfo()[0]);
		return card;
	}

	// Random bytes in hex, upper case as Card answers
	static String randomHex(int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return Hex.toHexString(bytes).toUpperCase();
	}

	static String sha(String algorithm, String data) throws Exception
	{
		return Hex.toHexString(MessageDigest.getInstance(algorithm).digest(Hex.decode(data))).toUpperCase();
	}
}
