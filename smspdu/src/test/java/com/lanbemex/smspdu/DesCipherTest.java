/*
 * Checks DesCipher's hex-string DES helpers against a known single-DES vector and against the
 * JDK's DESede cipher.
 */
package com.lanbemex.smspdu;

import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DesCipherTest
{
	// The classic DES vector: key 133457799BBCDFF1, plaintext 0123456789ABCDEF
	private static final String KEY = "133457799BBCDFF1";
	private static final String PLAIN = "0123456789ABCDEF";

	@Test
	public void desEcbAndCbc() throws Exception
	{
		String ecb = DesCipher.encryptDes(KEY, PLAIN + PLAIN, null, DesCipher.modeEcb);
		assertEquals("85E813540F0AB405" + "85E813540F0AB405", ecb);
		// The test expects ECB to accept both a null IV, as above, and an empty one.
		assertEquals(PLAIN + PLAIN, DesCipher.decryptDes(KEY, ecb, "", DesCipher.modeEcb));

		// CBC chains the blocks: the second block is DES(plain XOR first cipher block)
		String cbc = DesCipher.encryptDes(KEY, PLAIN + PLAIN, "0000000000000000", DesCipher.modeCbc);
		assertEquals("85E813540F0AB405", cbc.substring(0, 16));
		// 84CB563386A179EA is the second plain block XOR the first cipher block: 01 XOR 85 = 84,
		// 23 XOR E8 = CB, and so on.
		assertEquals(DesCipher.encryptDes(KEY, "84CB563386A179EA", null, DesCipher.modeEcb), cbc.substring(16));
		// This must give back the plaintext encrypted under a zero IV, so a null IV stands for
		// eight zero bytes.
		assertEquals(PLAIN + PLAIN, DesCipher.decryptDes(KEY, cbc, null, DesCipher.modeCbc));

		String iv = "1122334455667788";
		assertEquals(PLAIN, DesCipher.decryptDes(KEY, DesCipher.encryptDes(KEY, PLAIN, iv, DesCipher.modeCbc), iv, DesCipher.modeCbc));
	}

	@Test
	public void tripleDesIsTwoKeyEde() throws Exception
	{
		String k1 = KEY;
		String k2 = "0E329232EA6D0D73";
		Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
		// DESede takes 24 bytes, so K1 K2 K1 spells out the two-key form that encryptTripleDes
		// takes as 16 bytes.
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DesCipher.hexToBytes(k1 + k2 + k1), "DESede"));

		assertEquals(DesCipher.bytesToHex(jdk.doFinal(DesCipher.hexToBytes(PLAIN + "0000000000000000"))),
				DesCipher.encryptTripleDes(k1 + k2, PLAIN + "0000000000000000"));
	}
}
