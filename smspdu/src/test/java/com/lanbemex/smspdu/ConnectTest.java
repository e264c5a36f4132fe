/*
 * Drives Card over the Open Mobile API route against the SimCard stub: each test inserts a card in
 * SimCard.inserted, opens it through Cards, then checks what Card reports. One card object can
 * serve several Card objects, so the keys one open takes can outdate another's.
 */
package com.lanbemex.smspdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SimCard;

// The Open Mobile API route (mode 0, secure messaging)
@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
	@Test
	public void opensTheCardTakesTheSessionKeysAndCloses() throws Exception
	{
		SimCard sim = Cards.insert(Card.LOW_SPEED_2_1);
		Card card = new Card();

		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, null));
		assertEquals(Card.LOW_SPEED_2_1, card.getOtiType());
		assertArrayEquals(new String[] { Card.RES_OK, sim.info }, card.GetCardInfo());
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));

		card.CloseSEService();
		assertEquals(Card.RES_IO_FAILED, card.GetPINTryCount(1));

		// An applet at the AID that the route tries first: its channel is the one kept
		SimCard.inserted = new SimCard(Cards.FIRST_AID, Card.HIGH_SPEED_1, Map.of(), Map.of());
		card = new Card();
		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID, null));
		assertEquals(Card.RES_OK, card.GetCardInfo()[0]);
	}

	@Test
	public void anAidThatTheCardLacksIsNotSupported() throws Exception
	{
		Cards.insert(Card.HIGH_SPEED_1);

		// The AID differs from Cards.AID in its last byte, so SimCard.hasApplet fails and the stub
		// Session refuses the channel; SIM1 is the stub's one reader.
		assertEquals(Boolean.FALSE, Cards.open(new Card(), "A0000001515351", "SIM1"));
	}

	@Test
	public void anAnswerUnderStaleKeysIsRefused() throws Exception
	{
		Cards.insert(Card.HIGH_SPEED_2);
		Card first = Cards.opened();
		// Each open calls GetCardInfo, which SimCard answers in secure mode with a new MAC key and
		// PIN key, so first cannot check the MACs on later answers until its own GetCardInfo call
		// below.
		Card second = Cards.opened();

		assertEquals(Card.RES_OK, second.CreateFile(0x1001, Card.BINARY_FILE, 16, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		assertEquals(Card.RES_IO_FAILED, first.GetFileInfo(0x1001)[0]);
		assertEquals(Card.RES_OK, second.GetFileInfo(0x1001)[0]);

		assertEquals(Card.RES_OK, first.GetCardInfo()[0]);
		assertEquals(Card.RES_OK, first.GetFileInfo(0x1001)[0]);
	}
}
