package com.lanbemex.oti;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// An example, not a test: an app's use of Card, against the card stand-in under Robolectric. Its name keeps
// it out of `mvn test`; the README gives the command that runs it.
@RunWith(RobolectricTestRunner.class)
public class CardExample {

	private volatile Boolean supported;

	@Test
	public void run () throws Exception {
		Cards.insert(Card.HIGH_SPEED_1);
		Card card = new Card();

		card.OpenSEService(RuntimeEnvironment.getApplication(), Cards.AID, new Card.SCSupported() {
			public void isSupported (boolean isSupported) {
				supported = isSupported;
			}
		});
		while (supported == null) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		System.out.println("OpenSEService -> isSupported(" + supported + "), OTI type " + card.getOtiType());

		print("GetCardInfo", card.GetCardInfo());
		print("VerifyPIN(1, " + Cards.PIN + ")", card.VerifyPIN(1, Cards.PIN));
		print("CreateFile(0x1001, BINARY_FILE, 32, ALWAYS, PIN1_ALLOW, 0)",
				card.CreateFile(0x1001, Card.BINARY_FILE, 32, Card.ALWAYS, Card.PIN1_ALLOW, (byte) 0));
		print("WriteFile(0x1001, 0, 48656C6C6F)", card.WriteFile(0x1001, 0, "48656C6C6F"));
		print("ReadFile(0x1001, 0, 5)", card.ReadFile(0x1001, 0, 5));
		print("SHA256Calc(48656C6C6F)", card.SHA256Calc("48656C6C6F"));
		card.CloseSEService();
	}

	private static void print (String call, Object result) {
		System.out.println(call + " -> " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
	}
}
