package com.lanbemex.smspdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SimCard;

// The carrier route (mode 1: CLA 80, no secure messaging). Mode 1 turns Card's static secure mode off for
// good, so this class runs in a JVM of its own (surefire's reuseForks=false).
@RunWith(RobolectricTestRunner.class)
public class CarrierModeTest
{
	private static void grantCarrierPrivileges()
	{
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setHasCarrierPrivileges(true);
	}

	@Test
	public void opensTheCardWithCarrierPrivileges() throws Exception
	{
		SimCard sim = Cards.insert(Card.LOW_SPEED_1);
		grantCarrierPrivileges();
		Card card = new Card();

		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, "Carrier"));
		assertEquals(Card.LOW_SPEED_1, card.getOtiType());
		assertArrayEquals(new String[] { Card.RES_OK, sim.info }, card.GetCardInfo());

		// An applet at the AID that the route tries first: its channel is the one kept
		SimCard.inserted = new SimCard(Cards.FIRST_AID, Card.LOW_SPEED_1, Map.of(), Map.of());
		card = new Card();
		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, "Carrier"));
		assertEquals(Card.RES_OK, card.GetCardInfo()[0]);
	}

	@Test
	public void withoutCarrierPrivilegesTheCardIsNotSupported() throws Exception
	{
		Cards.insert(Card.LOW_SPEED_1);

		assertEquals(Boolean.FALSE, Cards.open(new Card(), Cards.AID, "carrier"));
	}

	// Plain CLA 80 commands: an answer with a rand and MAC, or a command without them, would not give these results
	@Test
	public void callsWorkInPlainMode() throws Exception
	{
		Cards.insert(Card.HIGH_SPEED_1);
		grantCarrierPrivileges();
		Card card = new Card();
		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, "carrier"));
		String data = Cards.randomHex(300);

		assertEquals("2", card.VerifyPIN(1, "30303030"));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
		assertEquals(Card.RES_OK, card.ChangePIN(1, Cards.PIN, "35363738"));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, "35363738"));

		assertEquals(Card.RES_OK, card.CreateFile(0x2001, Card.BINARY_FILE, 300, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		assertEquals(Card.RES_OK, card.WriteFile(0x2001, 0, data));
		assertArrayEquals(new String[] { Card.RES_OK, data }, card.ReadFile(0x2001, 0, 300));
		assertArrayEquals(new String[] { Card.RES_OK, Cards.sha("SHA-256", data) }, card.SHA256Calc(data));

		// A card that fails the read of more data: the call fails with it
		Cards.insertFailingMoreData();
		card = new Card();
		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, "carrier"));
		assertEquals(Card.RES_BACK_DATA, card.SHA256Calc(data)[0]);
	}
}
