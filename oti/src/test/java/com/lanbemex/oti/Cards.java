package com.lanbemex.oti;

import static org.junit.Assert.assertEquals;

import java.security.SecureRandom;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.SimCard;

// Inserts a card stand-in and opens it as an app does
final class Cards {

	static final String AID = "A0000001515350";
	static final String PIN = "31323334";
	static final String PUK = "3132333435363738";

	private static final SecureRandom random = new SecureRandom();

	static SimCard insert (int otiType) {
		SimCard.inserted = new SimCard(AID, otiType, Map.of(1, PIN, 2, PIN), Map.of(1, PUK));
		return SimCard.inserted;
	}

	// Opens the card, then idles the main looper until the listener answers
	static Boolean open (Card card, String aid) throws InterruptedException {
		final Boolean[] supported = new Boolean[1];
		card.OpenSEService(RuntimeEnvironment.getApplication(), aid, new Card.SCSupported() {
			public void isSupported (boolean isSupported) {
				supported[0] = isSupported;
			}
		});
		for (int i = 0; i < 1000 && supported[0] == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		return supported[0];
	}

	// A card opened, with its session keys taken
	static Card opened () throws InterruptedException {
		Card card = new Card();
		assertEquals(Boolean.TRUE, open(card, AID));
		assertEquals(Card.RES_OK, card.GetCardInfo()[0]);
		return card;
	}

	// Random bytes in hex, upper case as Card answers
	static String randomHex (int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return Hex.toHexString(bytes).toUpperCase();
	}
}
