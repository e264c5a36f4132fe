/*
 * Static DES helpers that take and return hexadecimal strings: single DES encryption and
 * decryption in ECB or CBC without padding, two-key triple DES built from them, and hex/byte
 * conversion. Each cipher call converts the hex key, IV and input to bytes, runs a JCE Cipher, and
 * returns uppercase hex.
 */
package com.lanbemex.smspdu;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
	public static final String modeEcb = "DES/ECB/NoPadding";
	public static final String modeCbc = "DES/CBC/NoPadding";
	
	/**
	 * With NoPadding, plainText must decode to a multiple of 8 bytes or doFinal throws. The IV is
	 * applied only when mode equals modeCbc, and a null or empty IV becomes eight zero bytes.
	 */
	public static String encryptDes(String key, String plainText, String ivHexStr,String mode )
			throws Exception {
		byte[] ivBytes = new byte[8];
		if ("".equals(ivHexStr) || ivHexStr == null) {
			ivBytes = DesCipher.hexToBytes("0000000000000000");
		} else {
			ivBytes = DesCipher.hexToBytes(ivHexStr);
		}
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec keySpecification = new SecretKeySpec(
				DesCipher.hexToBytes(key), "DES");
		Cipher cipher = Cipher.getInstance(mode);
		
		if(mode.equals(modeCbc))
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpecification, ivSpec);
		}
		else
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpecification);
		}
		String text = DesCipher.bytesToHex(cipher.doFinal(DesCipher
				.hexToBytes(plainText)));
		return text;
	}

	

	public static String decryptDes(String key, String originalText,
			String ivHexStr, String mode) throws Exception {

		byte[] ivBytes = new byte[8];
		// Without an IV string, the fresh 8-byte array stays zero-filled, which matches
		// encryptDes.
		if (!"".equals(ivHexStr) && ivHexStr != null) {
			ivBytes=DesCipher.hexToBytes(ivHexStr);
		} 																				
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec keyspec = new SecretKeySpec(DesCipher.hexToBytes(key),
				"DES");
		Cipher cipher = Cipher.getInstance(mode);

		if(mode.equals(modeCbc))
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivSpec);
		else
			cipher.init(Cipher.DECRYPT_MODE, keyspec);

		String text = DesCipher.bytesToHex(cipher.doFinal(DesCipher
				.hexToBytes(originalText)));
		
		return text;
	}

	/**
	 * Splits a 32-hex-digit key into two 8-byte halves, then encrypts with the first, decrypts
	 * with the second and encrypts with the first again, all in ECB. Any exception, including one
	 * from a key shorter than 32 characters, is logged and yields null.
	 */
	public static String encryptTripleDes(String cipherKey, String plainText) throws Exception
	{

		try {
			String newKey = cipherKey.substring(0, 16);
			String second = cipherKey.substring(16, 32);

			String cipherData = DesCipher.encryptDes(newKey, plainText, "0000000000000000", modeEcb);
			cipherData = DesCipher.decryptDes(second, cipherData, "0000000000000000", modeEcb);
			cipherData = DesCipher.encryptDes(newKey, cipherData, "0000000000000000", modeEcb);
			
			return cipherData;
		}
		catch(Exception t)
		{Log.e("OTI","encryptTripleDESEcb error!");}

		
		return null;
	}

	/**
	 * Returns null for null or odd-length input; for example, "0A1B" gives {0x0A, 0x1B}, and a
	 * non-hex character throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes;
		int length = 0;
		if (hex == null) {
			return null;
		}
		if ((length = hex.length()) % 2 == 1) {
			return null;
		}
		bytes = new byte[length / 2];
		for (int i = 0; i != length / 2; i = i + 1) {
			bytes[i] = (byte) Integer.parseInt(
					hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;

	}

	// converter the byte[] to hex string
	public static String bytesToHex(byte[] bytes) {
		String string = "";
		String hex = "";
		for (int i = 0; i < bytes.length; i++) {
			// Masking keeps a byte such as -1 as ff instead of a sign-extended value, and single
			// digits get a leading zero; a null array throws NullPointerException.
			hex = Integer.toHexString(bytes[i] & 0xff);
			if (hex.length() == 1)
				string = string + "0" + hex;
			else
				string = string + hex;
		}
		string = string.toUpperCase();
		return string;
	}
}
