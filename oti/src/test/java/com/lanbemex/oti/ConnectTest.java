package com.lanbemex.oti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.SimCard;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void opensTheCardTakesTheSessionKeysAndCloses () throws Exception {
		SimCard sim = Cards.insert(Card.LOW_SPEED_1);
		Card card = new Card();

		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID));
		assertEquals(Card.LOW_SPEED_1, card.getOtiType());
		assertArrayEquals(new String[] { Card.RES_OK, sim.info }, card.GetCardInfo());
		// a MAC and a PIN block under the new keys
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));

		card.CloseSEService();
		// Once the service is closed, a command reaches no card and yields RES_IO_FAILED.
		assertEquals(Card.RES_IO_FAILED, card.GetPINTryCount(1));
	}

	@Test
	public void anAidThatTheCardLacksIsNotSupported () throws Exception {
		Cards.insert(Card.HIGH_SPEED_1);
		Card card = new Card();

		// Only the last digit differs from Cards.AID, so the listener answers FALSE and later
		// commands fail with RES_IO_FAILED.
		assertEquals(Boolean.FALSE, Cards.open(card, "A0000001515351"));
		assertEquals(Card.RES_IO_FAILED, card.GetCardInfo()[0]);
		assertEquals(Card.RES_IO_FAILED, card.GetPINTryCount(1));
	}

	@Test
	public void anAnswerUnderStaleKeysIsRefused () throws Exception {
		Cards.insert(Card.HIGH_SPEED_2);
		Card first = Cards.opened();
		Card second = Cards.opened();

		assertEquals(Card.RES_OK, second.CreateFile(0x1001, Card.BINARY_FILE, 16, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		// first is refused with RES_IO_FAILED while second reads the file it just created.
		assertEquals(Card.RES_IO_FAILED, first.GetFileInfo(0x1001)[0]);
		assertEquals(Card.RES_OK, second.GetFileInfo(0x1001)[0]);

		// A new GetCardInfo gives first the current keys, and the same read then succeeds.
		assertEquals(Card.RES_OK, first.GetCardInfo()[0]);
		assertEquals(Card.RES_OK, first.GetFileInfo(0x1001)[0]);
	}

	@Test
	public void setPrintLogTurnsTheRoutesLogOnAndOff () throws Exception {
		Cards.insert(Card.HIGH_SPEED_1);
		Card card = new Card();

		card.setPrintLog(true);
		assertEquals(Boolean.TRUE, Cards.open(card, Cards.AID));
		assertTrue(routeLogged());

		// Clearing the log stops the earlier open's line from satisfying the next check; the flag
		// set through card also governs the new Card.
		ShadowLog.clear();
		card.setPrintLog(false);
		assertEquals(Boolean.TRUE, Cards.open(new Card(), Cards.AID));
		assertFalse(routeLogged());
	}

	/**
	 * True when an OTI-tagged line is exactly the route message for Cards.AID.
	 */
	private static boolean routeLogged () {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OTI")) {
			if (item.msg.equals("OMA Open AID=" + Cards.AID)) {
				return true;
			}
		}
		return false;
	}
}
