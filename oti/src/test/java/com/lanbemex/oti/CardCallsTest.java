/*
 * Exercises the Card calls against a SimCard and checks each result code, such as Card.RES_OK.
 * openCard inserts and opens a card before each test. The tests then cover PIN counters, file
 * create, read, write and delete, symmetric ciphers, hashes, RSA and SM2. Cipher and hash outputs
 * are compared with the JDK or BouncyCastle, which jce and digest turn into uppercase hex. The
 * last SM2 test swaps in a SimCard whose transmit fails, reopens the card and expects
 * RES_IO_FAILED from each call.
 */
package com.lanbemex.oti;

import static com.lanbemex.oti.Cards.randomHex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SimCard;

// Each call of oti's Card against the card stand-in, after OpenSEService and GetCardInfo
@RunWith(RobolectricTestRunner.class)
public class CardCallsTest {

	/**
	 * A second PIN, different from Cards.PIN, used as a wrong guess before ChangePIN and as the
	 * new PIN after it.
	 */
	private static final String NEW_PIN = "35363738";

	private Card card;

	/**
	 * JUnit runs this before every test, so each test works on the card that Cards.opened returns
	 * after a new Cards.insert.
	 */
	@Before
	public void openCard () throws Exception {
		Cards.insert(Card.HIGH_SPEED_1);
		card = Cards.opened();
	}

	@Test
	public void pins () {
		// PIN 1 starts with three tries, and a wrong VerifyPIN returns the tries left as a string,
		// so the "2" below follows one failure.
		assertEquals("3", card.GetPINTryCount(1));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
		assertEquals("2", card.VerifyPIN(1, NEW_PIN));

		assertEquals(Card.RES_OK, card.ChangePIN(1, Cards.PIN, NEW_PIN));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, NEW_PIN));
		// The success just above reset the count to 3, so two wrong tries give "2" and then "1".
		// The third locks PIN 1, and after that even the right NEW_PIN gets RES_CARD_LOCKED.
		assertEquals("2", card.VerifyPIN(1, Cards.PIN));
		assertEquals("1", card.VerifyPIN(1, Cards.PIN));
		assertEquals(Card.RES_CARD_LOCKED, card.VerifyPIN(1, Cards.PIN));
		assertEquals(Card.RES_CARD_LOCKED, card.VerifyPIN(1, NEW_PIN));

		// A wrong PUK (the PIN typed twice) uses up one PUK try, leaving 2. The right PUK then
		// puts both PUK and PIN counts back to 3 and sets the PIN to Cards.PIN.
		assertEquals("2", card.UnlockPIN(1, Cards.PIN + Cards.PIN, Cards.PIN));
		assertEquals("2", card.GetPUKTryCount(1));
		assertEquals(Card.RES_OK, card.UnlockPIN(1, Cards.PUK, Cards.PIN));
		assertEquals("3", card.GetPUKTryCount(1));
		assertEquals("3", card.GetPINTryCount(1));
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
	}

	@Test
	public void files () {
		// 500 random bytes written at offset 50 end at byte 550, which is inside the 600-byte
		// file.
		String data = randomHex(500);

		assertEquals(Card.RES_OK, card.CreateFile(0x2001, Card.BINARY_FILE, 600, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		// A second create with the same id fails even with a different size, so an id stays taken
		// until DeleteFile.
		assertEquals(Card.RES_FILE_EXIST, card.CreateFile(0x2001, Card.BINARY_FILE, 8, Card.ALWAYS, Card.ALWAYS, (byte) 0));
		// The info starts with the id 2001 and holds 0258, which is 600, the size given to
		// CreateFile.
		assertArrayEquals(new String[] { Card.RES_OK, "2001010258000000" }, card.GetFileInfo(0x2001));

		assertEquals(Card.RES_OK, card.WriteFile(0x2001, 50, data));
		assertArrayEquals(new String[] { Card.RES_OK, data }, card.ReadFile(0x2001, 50, 500));

		assertEquals(Card.RES_FILE_NOT_EXIST, card.SelectFile(0x2002));
		assertEquals(Card.RES_OK, card.SelectFile(0x2001));
		assertEquals(Card.RES_OK, card.DeleteFile(0x2001));
		assertEquals(Card.RES_FILE_NOT_EXIST, card.SelectFile(0x2001));
	}

	@Test
	public void aFileThatPin1GuardsIsReadOnlyAfterVerifyPin1 () {
		assertEquals(Card.RES_OK, card.CreateFile(0x2003, Card.BINARY_FILE, 8, Card.PIN1_ALLOW, Card.ALWAYS, (byte) 0));
		assertEquals(Card.RES_OK, card.WriteFile(0x2003, 0, "0102030405060708"));

		// Until PIN 1 is verified, the read gives RES_BACK_DATA instead of data. Verifying PIN 2
		// does not change that; only VerifyPIN(1) opens the file.
		assertEquals(Card.RES_BACK_DATA, card.ReadFile(0x2003, 0, 8)[0]);
		assertEquals(Card.RES_OK, card.VerifyPIN(2, Cards.PIN));
		assertEquals(Card.RES_BACK_DATA, card.ReadFile(0x2003, 0, 8)[0]);
		assertEquals(Card.RES_OK, card.VerifyPIN(1, Cards.PIN));
		assertArrayEquals(new String[] { Card.RES_OK, "0102030405060708" }, card.ReadFile(0x2003, 0, 8));
	}

	@Test
	public void genRandom () {
		String[] random = card.GenRandom(100);

		assertEquals(Card.RES_OK, random[0]);
		// 100 random bytes come back as hex, two characters per byte, which makes 200 characters.
		assertEquals(200, random[1].length());
	}

	/**
	 * Lets cipher take any algorithm's ECB calls as method references. The tests pass either a hex
	 * key with fid 0 or a null key with a key file id.
	 */
	interface Ecb {
		String[] call (Card card, String data, String key, int fid);
	}

	/**
	 * Same as Ecb with a hex IV added for CBC.
	 */
	interface Cbc {
		String[] call (Card card, String data, String key, int fid, String iv);
	}

	/**
	 * Generates a key into file fid and returns the result code.
	 */
	interface KeyGen {
		String call (Card card, int fid);
	}

	@Test
	public void ciphers () throws Exception {
		// Key and IV lengths in bytes: SM4 and AES use 16 and 16, DES 8 and 8, and Triple DES a
		// 16-byte key with an 8-byte IV.
		cipher("SM4", 16, 16, Card::SM4EncryptECB, Card::SM4DecryptECB, Card::SM4EncryptCBC, Card::SM4DecryptCBC, Card::GenSM4Key);
		cipher("DES", 8, 8, Card::DESEncryptECB, Card::DESDecryptECB, Card::DESEncryptCBC, Card::DESDecryptCBC, Card::GenDESKey);
		cipher("DESede", 16, 8, Card::TripleDESEncryptECB, Card::TripleDESDecryptECB, Card::TripleDESEncryptCBC,
				Card::TripleDESDecryptCBC, Card::GenTripleDESKey);
		cipher("AES", 16, 16, Card::AESEncryptECB, Card::AESDecryptECB, Card::AESEncryptCBC, Card::AESDecryptCBC, Card::GenAESKey);

		// With neither a key nor a key file (fid 0), the call returns RES_PARAMETER and null data.
		assertArrayEquals(new String[] { Card.RES_PARAMETER, null }, card.AESEncryptECB(randomHex(16), null, 0));
	}

	// With a key given (checked against the JDK or BouncyCastle) and with a key file; 256 bytes chain
	private void cipher (String name, int keyLength, int ivLength, Ecb encryptEcb, Ecb decryptEcb, Cbc encryptCbc,
			Cbc decryptCbc, KeyGen keyGen) throws Exception {
		// 256 bytes is a multiple of both the 8- and 16-byte block sizes, so the NoPadding
		// transformations in jce accept it.
		String data = randomHex(256);
		String key = randomHex(keyLength);
		String iv = randomHex(ivLength);
		String ecb = jce(name + "/ECB/NoPadding", key, null, data);
		String cbc = jce(name + "/CBC/NoPadding", key, iv, data);

		// First pass: the key is given directly, so each card result must equal the JCE result
		// exactly.
		assertArrayEquals(name, new String[] { Card.RES_OK, ecb }, encryptEcb.call(card, data, key, 0));
		assertArrayEquals(name, new String[] { Card.RES_OK, data }, decryptEcb.call(card, ecb, key, 0));
		assertArrayEquals(name, new String[] { Card.RES_OK, cbc }, encryptCbc.call(card, data, key, 0, iv));
		assertArrayEquals(name, new String[] { Card.RES_OK, data }, decryptCbc.call(card, cbc, key, 0, iv));

		// Second pass: the key lives in file 0x3001 and is unknown to the test, so only the
		// encrypt-then-decrypt round trip is checked.
		assertEquals(Card.RES_OK, keyGen.call(card, 0x3001));
		String[] sealed = encryptEcb.call(card, data, null, 0x3001);
		assertEquals(Card.RES_OK, sealed[0]);
		assertArrayEquals(name, new String[] { Card.RES_OK, data }, decryptEcb.call(card, sealed[1], null, 0x3001));
		sealed = encryptCbc.call(card, data, null, 0x3001, iv);
		assertEquals(Card.RES_OK, sealed[0]);
		assertArrayEquals(name, new String[] { Card.RES_OK, data }, decryptCbc.call(card, sealed[1], null, 0x3001, iv));
	}

	private static String jce (String transformation, String key, String iv, String data) throws Exception {
		String algorithm = transformation.substring(0, transformation.indexOf('/'));
		// A 16-byte DESede key (32 hex characters) gets its first 8 bytes (16 hex characters)
		// appended. That gives the 24-byte K1 K2 K1 key the JDK needs.
		byte[] keyBytes = Hex.decode(algorithm.equals("DESede") ? key + key.substring(0, 16) : key);
		// SM4 is not in the JDK's default providers, so it comes from BouncyCastle.
		Cipher cipher = algorithm.equals("SM4") ? Cipher.getInstance(transformation, new BouncyCastleProvider())
				: Cipher.getInstance(transformation);
		if (iv == null) {
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, algorithm));
		} else {
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, algorithm), new IvParameterSpec(Hex.decode(iv)));
		}
		// Hex.toHexString gives lowercase, and the exact string asserts need the uppercase form
		// the card returns.
		return Hex.toHexString(cipher.doFinal(Hex.decode(data))).toUpperCase();
	}

	@Test
	public void hashes () throws Exception {
		String shortData = randomHex(100);
		String longData = randomHex(600);

		assertArrayEquals(new String[] { Card.RES_OK, digest("SHA-256", shortData) }, card.SHA256Calc(shortData));
		assertArrayEquals(new String[] { Card.RES_OK, digest("SHA-256", longData) }, card.SHA256Calc(longData));
		assertArrayEquals(new String[] { Card.RES_OK, digest("SHA-1", longData) }, card.SHA1Calc(longData));
		assertArrayEquals(new String[] { Card.RES_OK, digest("SM3", longData) }, card.SM3Calc(longData));
	}

	private static String digest (String algorithm, String data) throws Exception {
		// SM3, like SM4, comes from BouncyCastle; SHA-1 and SHA-256 come from the JDK.
		MessageDigest digest = algorithm.equals("SM3") ? MessageDigest.getInstance(algorithm, new BouncyCastleProvider())
				: MessageDigest.getInstance(algorithm);
		return Hex.toHexString(digest.digest(Hex.decode(data))).toUpperCase();
	}

	@Test
	public void rsa () {
		// A 1536-bit size is refused with RES_PARAMETER; only the two constants below are
		// generated.
		assertEquals(Card.RES_PARAMETER, card.GenRSAKeyPair(1536, 0x4001, 0x4002));

		for (int bits : new int[] { Card.RSA_1024_BITS, Card.RSA_2048_BITS }) {
			String data = randomHex(100);
			assertEquals(Card.RES_OK, card.GenRSAKeyPair(bits, 0x4001, 0x4002));

			// By use here, 0x4001 holds the public key and 0x4002 the private key.
			String[] sealed = card.RSAPubKeyCalc(data, 0x4001);
			assertEquals(Card.RES_OK, sealed[0]);
			// The ciphertext is as long as the modulus: bits/8 bytes at two hex characters each,
			// so 1024 bits gives 256 characters.
			assertEquals(bits / 4, sealed[1].length());
			assertArrayEquals(new String[] { Card.RES_OK, data }, card.RSAPriKeyCalc(sealed[1], true, 0x4002));
		}
	}

	@Test
	public void sm2Settings () {
		String id = randomHex(20);
		assertEquals(Card.RES_OK, card.SetSM2Id(id));
		assertArrayEquals(new String[] { Card.RES_OK, id }, card.GetSM2Id());

		X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
		ECPoint g = curve.getG().normalize();
		// The order p, a, b, n, Gx, Gy matches the argument order of SetSM2Param and the order
		// GetSM2Param returns.
		String[] values = { hex(curve.getCurve().getField().getCharacteristic()), hex(curve.getCurve().getA().toBigInteger()),
				hex(curve.getCurve().getB().toBigInteger()), hex(curve.getN()), hex(g.getAffineXCoord().toBigInteger()),
				hex(g.getAffineYCoord().toBigInteger()) };
		assertEquals(Card.RES_OK, card.SetSM2Param(values[0], values[1], values[2], values[3], values[4], values[5]));
		assertArrayEquals(new String[] { Card.RES_OK, values[0], values[1], values[2], values[3], values[4], values[5] },
				card.GetSM2Param());

		// Replacing Gy with "00" makes SetSM2Param return RES_BACK_DATA rather than RES_OK.
		assertEquals(Card.RES_BACK_DATA, card.SetSM2Param(values[0], values[1], values[2], values[3], values[4], "00"));
	}

	private static String hex (BigInteger value) {
		// Pads each value to 32 bytes (64 hex characters) and keeps leading zero bytes, so every
		// parameter has the same fixed width.
		return Hex.toHexString(BigIntegers.asUnsignedByteArray(32, value)).toUpperCase();
	}

	@Test
	public void sm2KeysAndData () throws Exception {
		// By use below, 0x5001 is the public key file and 0x5002 the private one.
		assertEquals(Card.RES_OK, card.GenSM2KeyPair(0x5001, 0x5002));

		String data = randomHex(40);
		String[] sealed = card.SM2Encrypt(data, 0x5001);
		assertEquals(Card.RES_OK, sealed[0]);
		assertArrayEquals(new String[] { Card.RES_OK, data }, card.SM2Decrypt(sealed[1], 0x5002));

		String hash = digest("SM3", data);
		// With HASH_TEXT the input is already an SM3 digest. Verification takes the signed text
		// followed by the signature hex.
		String[] signature = card.SM2Sign(hash, Card.HASH_TEXT, 0x5002);
		assertEquals(Card.RES_OK, signature[0]);
		assertEquals(Card.RES_OK, card.SM2SignVerify(hash + signature[1], Card.HASH_TEXT, 0x5001));

		String message = randomHex(300);
		signature = card.SM2Sign(message, Card.ORIGINAL_TEXT, 0x5002);
		assertEquals(Card.RES_OK, signature[0]);
		assertEquals(Card.RES_OK, card.SM2SignVerify(message + signature[1], Card.ORIGINAL_TEXT, 0x5001));
		// Changing the message's first byte to 00 makes verification return RES_BACK_DATA.
		assertEquals(Card.RES_BACK_DATA, card.SM2SignVerify("00" + message.substring(2) + signature[1], Card.ORIGINAL_TEXT, 0x5001));

		// Mode byte 2 is neither HASH_TEXT nor ORIGINAL_TEXT as used above, so both calls return
		// RES_PARAMETER.
		assertEquals(Card.RES_PARAMETER, card.SM2Sign(hash, (byte) 2, 0x5002)[0]);
		assertEquals(Card.RES_PARAMETER, card.SM2SignVerify(hash + signature[1], (byte) 2, 0x5001));

		// A card whose connection fails on a middle part of a chained command: each call reports the failure
		SimCard.inserted = new SimCard(Cards.AID, Card.HIGH_SPEED_1, Map.of(), Map.of()) {
			// Byte 3 is P2 in the ISO 7816 command header. Any command with P2 of 2 gets null, and
			// every other command goes on to super.transmit.
			public synchronized byte[] transmit (byte[] apdu) {
				return apdu[3] == 2 ? null : super.transmit(apdu);
			}
		};
		// Opened again after replacing SimCard.inserted, so the calls below go through the failing
		// transmit.
		card = Cards.opened();
		// The 600-byte input is long enough that each call below sends a command with P2 of 2 and
		// so hits the failure.
		message = randomHex(600);
		assertEquals(Card.RES_IO_FAILED, card.SM2Encrypt(message, 0x5001)[0]);
		assertEquals(Card.RES_IO_FAILED, card.SM2Decrypt(message, 0x5002)[0]);
		assertEquals(Card.RES_IO_FAILED, card.SM2Sign(message, Card.ORIGINAL_TEXT, 0x5002)[0]);
	}

	@Test
	public void privateComplexCalc () {
		// Each non-empty part comes back as its index byte, a length byte and its data: "0102"
		// becomes 00 02 0102 and "AABBCC" becomes 03 03 AABBCC. The null and empty parts are
		// dropped, but their indexes still count.
		assertArrayEquals(new String[] { Card.RES_OK, "00020102" + "0303AABBCC" },
				card.PrivateComplexCalc((byte) 1, new String[] { "0102", null, "", "AABBCC" }));

		String first = randomHex(200);
		String second = randomHex(200);
		// 200 bytes is 0xC8, so each part is prefixed with its index and C8.
		assertArrayEquals(new String[] { Card.RES_OK, "00C8" + first + "01C8" + second },
				card.PrivateComplexCalc((byte) 2, new String[] { first, second }));
	}
}
