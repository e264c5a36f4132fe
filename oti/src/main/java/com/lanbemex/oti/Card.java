/*
 * Drives an applet on a secure element reached through SeService. Each public operation builds a
 * hex APDU with class byte B0 and sends it through sendApduHex, then maps ISO 7816 status words to
 * the RES_ string codes, returning either one code or a {code, data} array. OpenSEService must run
 * first: the connected flag is set only in the asynchronous connection callback, and until then
 * every command reports RES_IO_FAILED. With secureChannel on, commands carrying data get a
 * challenge and MAC appended, and responses with data are MAC-checked and stripped using the
 * macKey and encKey that GetCardInfo loads from the card. Payloads above maxChunkLength go out as
 * several APDUs marked by P2.
 */
package com.lanbemex.oti;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanbemex.smspdu.ApduCallback;
import com.lanbemex.smspdu.DesCipher;
import com.lanbemex.smspdu.HexUtil;
import com.lanbemex.smspdu.SeService;

import java.security.SecureRandom;
import java.util.Arrays;

public class Card {

	/**
	 * Receives the String carried by MSG_STRING and MSG_STRING_ERROR messages when handler
	 * dispatches them, so it runs on the handler's thread rather than the sender's.
	 */
	public interface StringResponse {
		void stringResponse (String response);
	}

	/**
	 * Receives the String array carried by MSG_STRING_ARRAY and MSG_STRING_ARRAY_ERROR messages,
	 * dispatched by handler in the same way as StringResponse.
	 */
	public interface StringArrayResponse {
		void stringArrayResponse (String[] response);
	}

	/**
	 * Gets the isSupported flag that SeService passes to onConnected, relayed through handler as
	 * MSG_SUPPORTED or MSG_UNSUPPORTED.
	 */
	public interface SCSupported {
		void isSupported (boolean isSupported);
	}

	/**
	 * Codes are Strings so the PIN methods can return either one of these or the single
	 * remaining-tries hex digit cut from a 63Cx status word, through the same return type.
	 */
	public static final String RES_OK = "0";
	public static final String RES_IO_FAILED = "-1";
	public static final String RES_BACK_DATA = "-3";
	public static final String RES_PARAMETER = "-10";
	public static final String RES_NO_POWER = "-12";
	public static final String RES_FILE_NOT_EXIST = "-15";
	public static final String RES_FILE_EXIST = "-18";
	public static final String RES_CARD_LOCKED = "-21";

	/**
	 * GenRSAKeyPair accepts only these two sizes, sending P1 01 for 1024 and 02 for 2048; any
	 * other value returns RES_PARAMETER without contacting the card.
	 */
	public static final int RSA_1024_BITS = 1024;
	public static final int RSA_2048_BITS = 2048;


	/**
	 * Selects the SM2Sign and SM2SignVerify path: HASH_TEXT sends a fixed-length digest in one
	 * APDU, ORIGINAL_TEXT streams the message in chunks, and any other byte returns RES_PARAMETER.
	 */
	public static final byte ORIGINAL_TEXT = 0x00;
	public static final byte HASH_TEXT = 0x01;


	/**
	 * File type byte written into the CreateFile command body.
	 */
	public static final byte BINARY_FILE = 0x01;
	public static final byte RSA_PUB_FILE = 0x02;
	public static final byte RSA_PRI_FILE = 0x03;
	public static final byte SM2_PUB_FILE = 0x04;
	public static final byte SM2_PRI_FILE = 0x05;
	public static final byte SM4_FILE = 0x06;
	public static final byte DES_FILE = 0x07;
	public static final byte TRIPLE_DES_FILE = 0x08;
	public static final byte AES_FILE= 0x09;


	/**
	 * Access condition bytes for CreateFile's read, write and key arguments; the PIN values are
	 * the single bits 01, 02, 04 and 08 and NEVER is the top bit.
	 */
	public static final byte ALWAYS = 0x00;
	public static final byte NEVER = (byte) 0x80;
	public static final byte PIN1_ALLOW = 0x01;
	public static final byte PIN2_ALLOW = 0x02;
	public static final byte PIN3_ALLOW = 0x04;
	public static final byte PIN4_ALLOW = 0x08;


	/**
	 * Values returned by getOtiType from SeService.getType; initConnection logs LOW_SPEED_2_1 and
	 * LOW_SPEED_2_2 under the same label.
	 */
	public static final int HIGH_SPEED_1 = 0;
	public static final int HIGH_SPEED_2 = 1;
	public static final int LOW_SPEED_1 = 2;
	public static final int LOW_SPEED_2_1 = 3;
	public static final int LOW_SPEED_2_2 = 4;
	public static final int NOT_SUPPORT = -1;


	/**
	 * Static, so it applies to every Card instance; it picks the plain or MAC'd path in sendApdu
	 * and ApduThread. maxChunkLength and maxPlainChunkLength are computed from it once at class
	 * initialisation, so changing it later leaves the chunk sizes as they were.
	 */
	private static boolean secureChannel = true;
	/**
	 * Static and shared by every instance. GetCardInfo clears it around its own command, because
	 * that command is what loads the MAC key; verifyMac still enforces the minimum response length
	 * while it is off.
	 */
	private static boolean macVerifyEnabled = true;


	/**
	 * Sizes in bytes: the five header bytes CLA INS P1 P2 and Lc or Le, the four-byte random and
	 * four-byte MAC the secure channel adds to commands and responses, and the two-byte status
	 * word.
	 */
	private static int headerLength = 5;
	private static int randomLength = 4;
	private static int macLength = 4;
	private static int statusWordLength = 2;
	/**
	 * Offsets in hex characters: 8 spans CLA INS P1 P2, and 10 is where command data starts, just
	 * past the Lc byte.
	 */
	private static int headerHexLength = 8;
	private static int lcHexOffset = 10;

	/**
	 * With the secure channel, 247 = 255 - 8, so that chunk data plus the 4-byte random and 4-byte
	 * MAC still fits a one-byte Lc of at most 255.
	 */
	private static int maxChunkLength = secureChannel ? 247 : 255;
	/**
	 * 248 + 4 + 4 = 256, the length of each MAC'd segment when transceiveSecureApdu splits a
	 * response longer than 258 bytes.
	 */
	private static int maxPlainChunkLength = secureChannel ? 248 : 256;


	/**
	 * Set by the PIN methods just before sending and consumed once by appendMac as that command's
	 * challenge, so the PIN block and its MAC share the same salt; appendMac clears it after use.
	 */
	private byte[] pinSalt = null;
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Each holds 32 hex characters, a 16-byte double-length key for the DES calls. GetCardInfo
	 * overwrites both from the first 64 hex characters of its response, so MAC'd commands and PIN
	 * blocks depend on it having run.
	 */
	private String macKey = "00000000000000000000000000000000";
	private String encKey = "00000000000000000000000000000000";
	/**
	 * Hex offsets of the two keys within the GetCardInfo response; macKeyHexEnd / 2 is also used
	 * as 16 hex characters, the 8-byte single-DES session key taken in verifyMac and appendMac.
	 */
	private static int macKeyHexEnd = 32;
	private static int encKeyHexEnd = 64;


	/**
	 * Codes 10 to 31 stay clear of MSG_SUPPORTED 0 and MSG_UNSUPPORTED 1, because all of them
	 * share the one switch in handler.
	 */
	private static final int MSG_STRING = 10;
	private static final int MSG_STRING_ERROR = 11;
	private static final int MSG_STRING_ARRAY = 20;
	private static final int MSG_STRING_ARRAY_ERROR = 21;
	private static final int MSG_BYTES = 30;
	private static final int MSG_BYTES_ERROR = 31;


	/**
	 * Single slots: sendApduAsync replaces bytesCallback on each call, so a pending result is
	 * delivered to whichever callback was set last.
	 */
	private StringResponse stringCallback = null;
	private StringArrayResponse stringArrayCallback = null;
	private ApduCallback bytesCallback = null;


	/**
	 * Sets a static flag in HexUtil, so it affects logging for every user of that class, not only
	 * this instance.
	 */
	public void setPrintLog (boolean isPrint) {
		HexUtil.printLog = isPrint;
	}


	/**
	 * Stores context, aid and listener before initConnection, since the connection is built from
	 * context and aid and handler reads supportListener when the callback fires. Returns before
	 * the connection is ready; commands sent before onConnected report RES_IO_FAILED.
	 */
	public void OpenSEService (Context context, String aid, SCSupported listener) {

		this.context = context;
		this.aid = aid;
		this.supportListener = listener;

		initConnection();
	}


	/**
	 * Does nothing when OpenSEService was never called, because connection is still null then.
	 */
	public void CloseSEService () {

		if (connection != null) {
			connection.close();
		}
	}


	/**
	 * Sends header-only B0FF000000 with MAC checking off, because its response holds the keys the
	 * check needs. On 9000 the response, already stripped of random and MAC by the secure layer,
	 * is the 16-byte macKey, the 16-byte encKey and then card info, which alone is returned in
	 * result[1].
	 */
	public String[] GetCardInfo () {

		String apdu = "B0FF000000";
		String[] result = new String[2];

		// Cleared just for this exchange and restored straight after; the flag is static, so
		// another thread sending at the same moment would also skip verification.
		macVerifyEnabled = false;
		result[1] = sendApduHex(apdu);
		macVerifyEnabled = true;

		if (result[1] != null) {

			// A two-byte 6Cxx status means the card wants a different Le in SW2, so the command is
			// resent with it; for example 6C48 becomes B0FF000048.
			if (result[1].length() == statusWordLength * 2 && result[1].startsWith("6C")) {

				apdu = "B0FF0000" + result[1].substring(statusWordLength, statusWordLength * 2);
				macVerifyEnabled = false;
				result[1] = sendApduHex(apdu);
				macVerifyEnabled = true;

				if (result[1] != null) {

					if (result[1].endsWith("9000")) {
						result[0] = RES_OK;
						// Both keys are replaced before the info is cut out, so every later MAC
						// and PIN block uses them.
						macKey = result[1].substring(0, macKeyHexEnd);
						encKey = result[1].substring(macKeyHexEnd, encKeyHexEnd);
						result[1] = result[1].substring(encKeyHexEnd, result[1].length() - statusWordLength * 2);
					} else if (result[1].equals("6983")) {
						result[0] = RES_CARD_LOCKED;
						result[1] = null;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
				}

			} else if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				macKey = result[1].substring(0, macKeyHexEnd);
				encKey = result[1].substring(macKeyHexEnd, encKeyHexEnd);
				result[1] = result[1].substring(encKeyHexEnd, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else if (result[1].equals("6A82")) {
				result[0] = RES_FILE_NOT_EXIST;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Builds the block length-prefixed: old length, old PIN, new length, new PIN. For old 123456
	 * and new 1234 (hex) that is 03 12 34 56 02 12 34, seven bytes, which encryptPin pads with FF
	 * to eight.
	 */
	public String ChangePIN (int pinId, String oldPIN, String newPIN) {

		byte[] oldBytes = HexUtil.hexToBytes(oldPIN);
		byte[] newBytes = HexUtil.hexToBytes(newPIN);

		byte[] bytes = new byte[oldBytes.length + newBytes.length + 2];
		bytes[0] = (byte) oldBytes.length;
		System.arraycopy(oldBytes, 0, bytes, 1, oldBytes.length);
		bytes[1 + oldBytes.length] = (byte) newBytes.length;
		System.arraycopy(newBytes, 0, bytes, 2 + oldBytes.length, newBytes.length);

		// A fresh salt is needed both here and in appendMac, which takes pinSalt as this command's
		// challenge; no other command may be sent between encryptPin and sendApduHex or it would
		// consume the salt.
		pinSalt = randomBytes(randomLength);

		String pinBlock = encryptPin(bytes, pinSalt);
		// Lc covers only the encrypted block; appendMac later adds 8 for random and MAC, so an
		// 8-byte block leaves with Lc 0x10.
		String lc = HexUtil.toHex(pinBlock.length() / 2);
		// The PIN reference goes in P2.
		String apdu = "B02400" + HexUtil.toHex(pinId) + lc + pinBlock;
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.startsWith("63C")) {
				return result.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * The block is the PIN length then the PIN: hex 1234 becomes 02 12 34 and is padded with FF to
	 * eight bytes by encryptPin; the rest follows ChangePIN, including the salt shared with
	 * appendMac.
	 */
	public String VerifyPIN (int pinId, String pin) {

		byte[] bytes = HexUtil.hexToBytes(pin);
		byte[] data = new byte[1 + bytes.length];
		data[0] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, 1, bytes.length);

		pinSalt = randomBytes(randomLength);

		String pinBlock = encryptPin(data, pinSalt);
		String lc =  HexUtil.toHex(pinBlock.length() / 2);
		String apdu = "B02000" + HexUtil.toHex(pinId) + lc + pinBlock;
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.startsWith("63C")) {
				return result.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Header-only command with P1 01 and Le 00, so no MAC is appended. Only a 63Cx reply yields a
	 * count; 9000 falls through to RES_BACK_DATA.
	 */
	public String GetPINTryCount (int pinId) {

		String apdu = "B02001" + HexUtil.toHex(pinId) + "00";
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.startsWith("63C")) {
				return result.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Same length-prefixed layout and salt handling as ChangePIN, with the PUK first and the new
	 * PIN second; the PUK reference goes in P2.
	 */
	public String UnlockPIN (int pukId, String puk, String pin) {

		byte[] pukBytes = HexUtil.hexToBytes(puk);
		byte[] pinBytes = HexUtil.hexToBytes(pin);

		byte[] bytes = new byte[pukBytes.length + pinBytes.length + 2];
		bytes[0] = (byte) pukBytes.length;
		System.arraycopy(pukBytes, 0, bytes, 1, pukBytes.length);
		bytes[1 + pukBytes.length] = (byte) pinBytes.length;
		System.arraycopy(pinBytes, 0, bytes, 2 + pukBytes.length, pinBytes.length);

		pinSalt = randomBytes(randomLength);

		String pinBlock = encryptPin(bytes, pinSalt);
		String lc = HexUtil.toHex(pinBlock.length() / 2);
		String apdu = "B02C00" + HexUtil.toHex(pukId) + lc + pinBlock;
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.startsWith("63C")) {
				return result.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Same query form as GetPINTryCount with the PUK reference in P2; only a 63Cx reply yields a
	 * digit.
	 */
	public String GetPUKTryCount (int pukId) {

		String apdu = "B02C01" + HexUtil.toHex(pukId) + "00";
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.startsWith("63C")) {
				return result.substring(statusWordLength * 2 - 1, statusWordLength * 2);
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * The fixed Lc of 08 expects fid and size as two bytes each and type, read, write and key as
	 * one byte each. Status 6F88 maps to RES_FILE_EXIST.
	 */
	public String CreateFile (int fid, byte type, int size, byte read, byte write, byte key) {

		String apdu = "B0E0000008";

		apdu += HexUtil.toHex((short) fid);
		apdu += HexUtil.toHex(type);
		apdu += HexUtil.toHex((short) size);
		apdu += HexUtil.toHex(read);
		apdu += HexUtil.toHex(write);
		apdu += HexUtil.toHex(key);

		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else if (result.equals("6F88")) {
				return RES_FILE_EXIST;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * The file id travels as the two-byte data field; 6A82 maps to RES_FILE_NOT_EXIST.
	 */
	public String SelectFile (int fid) {

		String apdu = "B0A4000C02" + HexUtil.toHex((short) fid);
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else if (result.equals("6A82")) {
				return RES_FILE_NOT_EXIST;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Same two-byte fid body as SelectFile; 698F is additionally mapped to RES_NO_POWER.
	 */
	public String DeleteFile (int fid) {

		String apdu = "B004000002" + HexUtil.toHex((short) fid);
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			}
			else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			}
			else if (result.equals("6A82")) {
				return RES_FILE_NOT_EXIST;
			}
			else if (result.equals("698F")) {
				return RES_NO_POWER;
			}
			else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * The fid goes in P1 and P2 and Le is 8; on 9000 the bytes before the status word are returned
	 * as hex.
	 */
	public String[] GetFileInfo (int fid) {

		String apdu = "B0B1" + HexUtil.toHex((short) fid) + "08";
		String[] result = new String[2];

		result[1] = sendApduHex(apdu);

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else if (result[1].equals("6A82")) {
				result[0] = RES_FILE_NOT_EXIST;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Selects the file first, because the read commands carry only an offset in P1 and P2 and no
	 * file id. A failed select returns its own code without reading.
	 */
	public String[] ReadFile (int fid, int offset, int length) {

		String apdu = "B0A4000C02" + HexUtil.toHex((short) fid);
		String[] result = new String[2];

		result[1] = sendApduHex(apdu);

		if (result[1] != null) {

			if (result[1].equals("9000")) {

				String data = "";

				// Reads full chunks while more than maxChunkLength remain. With the secure
				// channel, 600 bytes from offset 0 become reads of 247 at 0, 247 at 247 and the
				// final 106 at 494.
				while (length > maxChunkLength) {

					apdu = "B0B0" + HexUtil.toHex((short) offset) + HexUtil.toHex(maxChunkLength);
					result[1] = sendApduHex(apdu);

					if (result[1] != null) {

						if (result[1].endsWith("9000")) {
							data += result[1].substring(0, result[1].length() - statusWordLength * 2);
							offset += maxChunkLength;
							length -= maxChunkLength;
						} else if (result[1].equals("698F")) {
							result[0] = RES_NO_POWER;
							result[1] = null;
							return result;
						} else {
							result[0] = RES_BACK_DATA;
							result[1] = null;
							return result;
						}

					} else {
						result[0] = RES_IO_FAILED;
						result[1] = null;
						return result;
					}
				}

				// The last or only read; here 698F is not singled out and maps to RES_BACK_DATA,
				// unlike inside the loop.
				apdu = "B0B0" + HexUtil.toHex((short) offset) + HexUtil.toHex(length);
				result[1] = sendApduHex(apdu);

				if (result[1] != null) {

					if (result[1].endsWith("9000")) {
						data += result[1].substring(0, result[1].length() - statusWordLength * 2);
						result[0] = RES_OK;
						result[1] = data;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
				}

			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else if (result[1].equals("6A82")) {
				result[0] = RES_FILE_NOT_EXIST;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * data is hex, so its byte count is half its length. Selects the file first like ReadFile and
	 * writes at offset through P1 and P2.
	 */
	public String WriteFile (int fid, int offset, String data) {

		String apdu = "B0A4000C02" + HexUtil.toHex((short) fid);
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {

				int dataLength = data.length() / 2;

				// Each full chunk advances offset and cuts its 247 bytes off the front of data;
				// 600 bytes become writes of 247, 247 and 106.
				while (dataLength > maxChunkLength) {

					apdu = "B0D6" + HexUtil.toHex((short) offset) + HexUtil.toHex(maxChunkLength) + data.substring(0, maxChunkLength * 2);

					result = sendApduHex(apdu);

					if (result != null) {

						if (result.equals("9000")) {
							dataLength -= maxChunkLength;
							offset += maxChunkLength;
							data = data.substring(maxChunkLength * 2);
						} else if (result.equals("698F")) {
							return RES_NO_POWER;
						} else {
							return RES_BACK_DATA;
						}

					} else {
						return RES_IO_FAILED;
					}
				}

				// Writes what is left, which is the whole of data when it was at most
				// maxChunkLength bytes.
				apdu = "B0D6" + HexUtil.toHex((short) offset) + HexUtil.toHex(data.length() / 2) + data;
				result = sendApduHex(apdu);

				if (result != null) {

					if (result.equals("9000")) {
						return RES_OK;
					} else {
						return RES_BACK_DATA;
					}

				} else {
					return RES_IO_FAILED;
				}

			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else if (result.equals("6A82")) {
				return RES_FILE_NOT_EXIST;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * length becomes Le. Through the secure channel, values above 247 make transceiveSecureApdu
	 * throw, which sendApdu turns into null and this method into RES_IO_FAILED.
	 */
	public String[] GenRandom (int length) {

		String apdu = "B0FE0000" + HexUtil.toHex(length);
		String[] result = new String[2];

		result[1] = sendApduHex(apdu);

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Shared by every symmetric cipher wrapper; option is P1 and picks algorithm, mode, direction
	 * and key source. The card receives key or fid, then iv, then data as one stream, chunked with
	 * P2 00 alone, 01 first, 02 middle and 03 last.
	 */
	private String[] sendCryptoCommand (String data, String key, int fid, String iv, String option) {

		String[] result = new String[2];
		String dataStr = null;


		// An inline key takes precedence and fid is then ignored; ECB callers pass an empty iv, so
		// nothing sits between key and data.
		if (key != null) {
			dataStr = key + iv + data;
		} else {
			if (fid != 0x0000) {
				dataStr = HexUtil.toHex((short) fid) + iv + data;
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}


		int offset = 0;

		// For 600 bytes the chunks are 247 (P2 01), 247 (02) and 106 (03); for exactly 494 they
		// are 247 (01) and 247 (03), because the loop runs only while more than one chunk remains.
		if (dataStr.length() / 2 > maxChunkLength) {

			int dataLength = dataStr.length() / 2;
			result[1] = sendApduHex("B0FD" + option + "01" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			// In the middle chunks any status other than 9000, including 6983, maps to
			// RES_BACK_DATA; only the first chunk distinguishes a locked card.
			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0FD" + option + "02" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}
			}

			// Only the last chunk's reply carries the result, which the shared block below
			// decodes.
			result[1] = sendApduHex("B0FD" + option + "03" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
		} else {

			result[1] = sendApduHex("B0FD" + option + "00" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * In every cipher wrapper the inline-key option is even and the key-file option is the next
	 * odd value; here SM4 ECB encrypt is 00 and 01. A null key with fid 0 returns RES_PARAMETER.
	 */
	public String[] SM4EncryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "00");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "01");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * SM4 CBC encrypt uses 04 with an inline key and 05 with a key file; iv is placed between key
	 * or fid and data.
	 */
	public String[] SM4EncryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "04");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "05");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * SM4 ECB decrypt uses 02 with an inline key and 03 with a key file.
	 */
	public String[] SM4DecryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "02");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "03");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * SM4 CBC decrypt uses 06 with an inline key and 07 with a key file.
	 */
	public String[] SM4DecryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "06");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "07");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * DES ECB encrypt uses 08 with an inline key and 09 with a key file.
	 */
	public String[] DESEncryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "08");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "09");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * DES CBC encrypt uses 0C with an inline key and 0D with a key file.
	 */
	public String[] DESEncryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "0C");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "0D");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * DES ECB decrypt uses 0A with an inline key and 0B with a key file.
	 */
	public String[] DESDecryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "0A");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "0B");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * DES CBC decrypt uses 0E with an inline key and 0F with a key file.
	 */
	public String[] DESDecryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "0E");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "0F");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * Triple DES ECB encrypt uses 10 with an inline key and 11 with a key file.
	 */
	public String[] TripleDESEncryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "10");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "11");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * Triple DES CBC encrypt uses 14 with an inline key and 15 with a key file.
	 */
	public String[] TripleDESEncryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "14");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "15");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * Triple DES ECB decrypt uses 12 with an inline key and 13 with a key file.
	 */
	public String[] TripleDESDecryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "12");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "13");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * Triple DES CBC decrypt uses 16 with an inline key and 17 with a key file.
	 */
	public String[] TripleDESDecryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "16");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "17");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * AES ECB encrypt uses 18 with an inline key and 19 with a key file.
	 */
	public String[] AESEncryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "18");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "19");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * AES CBC encrypt uses 1C with an inline key and 1D with a key file.
	 */
	public String[] AESEncryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "1C");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "1D");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * AES ECB decrypt uses 1A with an inline key and 1B with a key file.
	 */
	public String[] AESDecryptECB (String data, String key, int fid) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, "", "1A");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, "", "1B");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * AES CBC decrypt uses 1E with an inline key and 1F with a key file.
	 */
	public String[] AESDecryptCBC (String data, String key, int fid, String iv) {

		String[] result = new String[2];

		if (key != null) {
			return sendCryptoCommand(data, key, fid, iv, "1E");
		} else {
			if (fid != 0x0000) {
				return sendCryptoCommand(data, key, fid, iv, "1F");
			} else {
				result[0] = RES_PARAMETER;
				result[1] = null;
				return result;
			}
		}
	}


	/**
	 * Same chunking as sendCryptoCommand with the hex message alone and option as P1; the digest
	 * comes back with the last or only chunk.
	 */
	private String[] sendHashCommand (String data, String option) {

		String[] result = new String[2];
		int offset = 0;

		if (data.length() / 2 > maxChunkLength) {

			int dataLength = data.length() / 2;
			result[1] = sendApduHex("B0FC" + option + "01" + HexUtil.toHex(maxChunkLength) + data.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0FC" + option + "02" + HexUtil.toHex(maxChunkLength) + data.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0FC" + option + "03" + HexUtil.toHex(data.substring(offset).length() / 2) + data.substring(offset));
		} else {

			result[1] = sendApduHex("B0FC" + option + "00" + HexUtil.toHex(data.length() / 2) + data);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Digest selectors are P1 01, 02 and 03 for SHA1Calc, SHA256Calc and SM3Calc.
	 */
	public String[] SHA1Calc (String data) {
		return sendHashCommand(data, "01");
	}


	public String[] SHA256Calc (String data) {
		return sendHashCommand(data, "02");
	}


	public String[] SM3Calc (String data) {
		return sendHashCommand(data, "03");
	}


	/**
	 * P1 selects the key kind, with 01 and 02 for the two RSA sizes; the public and private fids
	 * form the four-byte data that Lc 04 announces.
	 */
	public String GenRSAKeyPair (int keyLength, int pubFid, int priFid) {

		String data = null;

		if (keyLength == RSA_1024_BITS) {
			data = "01";
		} else if (keyLength == RSA_2048_BITS) {
			data = "02";
		} else {
			return RES_PARAMETER;
		}

		String result = sendApduHex("B0FB" + data + "0004" + HexUtil.toHex((short) pubFid) + HexUtil.toHex((short) priFid));

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Same command as GenRSAKeyPair with P1 03 for SM2.
	 */
	public String GenSM2KeyPair (int pubFid, int priFid) {

		String result = sendApduHex("B0FB030004" + HexUtil.toHex((short) pubFid) + HexUtil.toHex((short) priFid));

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * algo is used as P1 and the single target fid forms the two-byte body under Lc 02; the
	 * wrappers pass 04 to 07.
	 */
	public String GenSymmetricKey (int fid, String algo) {

		String result = sendApduHex("B0FB" + algo + "0002" + HexUtil.toHex((short) fid));

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * P1 04 for SM4.
	 */
	public String GenSM4Key (int fid) {
		return GenSymmetricKey(fid, "04");
	}


	/**
	 * P1 05 for DES.
	 */
	public String GenDESKey (int fid) {
		return GenSymmetricKey(fid, "05");
	}


	/**
	 * P1 06 for Triple DES.
	 */
	public String GenTripleDESKey (int fid) {
		return GenSymmetricKey(fid, "06");
	}


	/**
	 * P1 07 for AES.
	 */
	public String GenAESKey (int fid) {
		return GenSymmetricKey(fid, "07");
	}


	/**
	 * The public-key fid is prefixed to data and the whole stream is chunked with P1 00 and P2 00,
	 * 01, 02 or 03 as in sendCryptoCommand.
	 */
	public String[] RSAPubKeyCalc (String data, int pubFid) {

		String[] result = new String[2];
		int offset = 0;
		String fid = HexUtil.toHex((short) pubFid);
		String dataStr = fid + data;

		if (dataStr.length() / 2 > maxChunkLength) {

			int dataLength = dataStr.length() / 2;
			result[1] = sendApduHex("B0F90001" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0F90002" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0F90003" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
		} else {

			result[1] = sendApduHex("B0F90000" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Same chunked exchange as RSAPubKeyCalc with the private-key fid; P1 is 00 when PKCS1Padding
	 * is true and 01 otherwise.
	 */
	public String[] RSAPriKeyCalc (String data, boolean PKCS1Padding, int priFid) {

		String[] result = new String[2];
		String option = null;
		String fid = HexUtil.toHex((short) priFid);
		String dataStr = fid + data;
		int offset = 0;

		if (PKCS1Padding) {
			option = "00";
		} else {
			option = "01";
		}

		if (dataStr.length() / 2 > maxChunkLength) {

			int dataLength = dataStr.length() / 2;
			result[1] = sendApduHex("B0F9" + option + "01" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0F9" + option + "02" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0F9" + option + "03" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
		} else {

			result[1] = sendApduHex("B0F9" + option + "00" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * P1 00 writes and P2 01 selects the identifier; Lc is the hex length of data halved.
	 */
	public String SetSM2Id (String data) {

		String lc = HexUtil.toHex(data.length() / 2);
		String apdu = "B0F80001" + lc + data;
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * P1 01 reads back what SetSM2Id wrote, with Le 00; the bytes before the status word are
	 * returned.
	 */
	public String[] GetSM2Id () {

		String[] result = new String[2];
		String apdu = "B0F8010100";

		result[1] = sendApduHex(apdu);

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Only the combined length is checked: the six values must total 192 bytes to match Lc C0, and
	 * any other total returns RES_BACK_DATA rather than RES_PARAMETER.
	 */
	public String SetSM2Param (String p, String a, String b, String n, String xG, String yG) {

		String dataStr = p + a + b + n + xG + yG;
		String data = null;

		if (dataStr.length() / 2 == 192) {
			data = dataStr;
		} else {
			return RES_BACK_DATA;
		}

		String apdu = "B0F80002C0" + data;
		String result = sendApduHex(apdu);

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * Splits the 192-byte reply into six 32-byte fields in the order SetSM2Param takes them. A
	 * reply too short for the cuts throws inside substring and is reported as RES_BACK_DATA with
	 * every field null.
	 */
	public String[] GetSM2Param () {

		String[] result = new String[7];
		String apdu = "B0F80102C0";

		String response = sendApduHex(apdu);

		if (response != null) {

			if (response.endsWith("9000")) {

				result[0] = RES_OK;

				try {
					result[1] = response.substring(0, 64);
					result[2] = response.substring(64, 128);
					result[3] = response.substring(128, 192);
					result[4] = response.substring(192, 256);
					result[5] = response.substring(256, 320);
					result[6] = response.substring(320, 384);
				} catch (Exception e) {
					Log.e("OTI", "GetSM2Param error!");
					result[0] = RES_BACK_DATA;
					result[1] = null;
					result[2] = null;
					result[3] = null;
					result[4] = null;
					result[5] = null;
					result[6] = null;
				}

			} else if (response.equals("6983")) {

				result[0] = RES_CARD_LOCKED;
				result[1] = null;
				result[2] = null;
				result[3] = null;
				result[4] = null;
				result[5] = null;
				result[6] = null;
			} else {

				result[0] = RES_BACK_DATA;
				result[1] = null;
				result[2] = null;
				result[3] = null;
				result[4] = null;
				result[5] = null;
				result[6] = null;
			}

		} else {

			result[0] = RES_IO_FAILED;
			result[1] = null;
			result[2] = null;
			result[3] = null;
			result[4] = null;
			result[5] = null;
			result[6] = null;
		}

		return result;
	}


	/**
	 * P1 01 with the public-key fid prefixed to data; chunking follows sendCryptoCommand and the
	 * ciphertext arrives with the last or only chunk.
	 */
	public String[] SM2Encrypt (String data, int pubFid) {

		String[] result = new String[2];
		String fid = HexUtil.toHex((short) pubFid);
		String dataStr = fid + data;
		int dataLength = 0;
		int offset = 0;

		if (dataStr.length() / 2 > maxChunkLength) {

			dataLength = dataStr.length() / 2;
			result[1] = sendApduHex("B0F70101" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0F70102" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				// A failed middle chunk returns RES_IO_FAILED; result[1] is already null from the
				// failed send.
				if (result[1] == null) {
					result[0] = RES_IO_FAILED;
					return result;
				} else if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0F70103" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
		} else {

			result[1] = sendApduHex("B0F70100" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Same as SM2Encrypt with P1 02 and the private-key fid.
	 */
	public String[] SM2Decrypt (String data, int priFid) {

		String[] result = new String[2];
		String fid = HexUtil.toHex((short) priFid);
		String dataStr = fid + data;
		int dataLength = 0;
		int offset = 0;

		if (dataStr.length() / 2 > maxChunkLength) {

			dataLength = dataStr.length() / 2;
			result[1] = sendApduHex("B0F70201" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0F70202" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result[1] == null) {
					result[0] = RES_IO_FAILED;
					return result;
				} else if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0F70203" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
		} else {

			result[1] = sendApduHex("B0F70200" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * HASH_TEXT sends one command with P1 03; ORIGINAL_TEXT streams the message with P1 04 in
	 * chunks, letting the card hash it.
	 */
	public String[] SM2Sign (String data, byte hash, int priFid) {

		String[] result = new String[2];
		String fid = HexUtil.toHex((short) priFid);
		String dataStr = fid + data;
		int dataLength = 0;
		int offset = 0;

		if (hash == HASH_TEXT) {

			// 34 bytes are the two-byte fid plus a 32-byte digest, matching the fixed Lc 0x22; any
			// other length returns RES_BACK_DATA.
			if (dataStr.length() / 2 == 34) {
				result[1] = sendApduHex("B0F70300" + "22" + dataStr);
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
				return result;
			}

		} else if (hash == ORIGINAL_TEXT) {

			if (dataStr.length() / 2 > maxChunkLength) {

				dataLength = dataStr.length() / 2;
				result[1] = sendApduHex("B0F70401" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else if (result[1].equals("6983")) {
						result[0] = RES_CARD_LOCKED;
						result[1] = null;
						return result;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}

				while (dataLength > maxChunkLength) {

					result[1] = sendApduHex("B0F70402" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

					if (result[1] == null) {
						result[0] = RES_IO_FAILED;
						return result;
					} else if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}
				}

				result[1] = sendApduHex("B0F70403" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
			} else {

				result[1] = sendApduHex("B0F70400" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
			}

		} else {
			result[0] = RES_PARAMETER;
			result[1] = null;
			return result;
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Returns only a code: P1 05 takes the fixed-length HASH_TEXT form and P1 06 streams
	 * ORIGINAL_TEXT in chunks, and 9000 means the signature was accepted.
	 */
	public String SM2SignVerify (String data, byte hash, int pubFid) {

		String result = null;
		String fid = HexUtil.toHex((short) pubFid);
		String dataStr = fid + data;
		int dataLength = 0;
		int offset = 0;

		if (hash == HASH_TEXT) {

			// 98 bytes are the two-byte fid plus 96 bytes of data, matching the fixed Lc 0x62.
			if (dataStr.length() / 2 == 98) {
				result = sendApduHex("B0F7050062" + dataStr);
			} else {
				return RES_BACK_DATA;
			}

		} else if (hash == ORIGINAL_TEXT) {

			if (dataStr.length() / 2 > maxChunkLength) {

				dataLength = dataStr.length() / 2;
				result = sendApduHex("B0F70601" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

				if (result != null) {

					if (result.equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else if (result.equals("6983")) {
						return RES_CARD_LOCKED;
					} else {
						return RES_BACK_DATA;
					}

				} else {
					return RES_IO_FAILED;
				}

				while (dataLength > maxChunkLength) {

					result = sendApduHex("B0F70602" + HexUtil.toHex(maxChunkLength) + dataStr.substring(offset, offset + maxChunkLength * 2));

					if (result != null) {

						if (result.equals("9000")) {
							dataLength -= maxChunkLength;
							offset += maxChunkLength * 2;
						} else {
							return RES_BACK_DATA;
						}

					} else {
						return RES_IO_FAILED;
					}
				}

				result = sendApduHex("B0F70603" + HexUtil.toHex(dataStr.substring(offset).length() / 2) + dataStr.substring(offset));
			} else {

				result = sendApduHex("B0F70600" + HexUtil.toHex(dataStr.length() / 2) + dataStr);
			}

		} else {
			return RES_PARAMETER;
		}

		if (result != null) {

			if (result.equals("9000")) {
				return RES_OK;
			} else if (result.equals("6983")) {
				return RES_CARD_LOCKED;
			} else {
				return RES_BACK_DATA;
			}

		} else {
			return RES_IO_FAILED;
		}
	}


	/**
	 * operation goes right after B0F6 and each non-empty value is sent as its array index, its
	 * byte length, then the value, in index order; null or empty entries are skipped, so indices
	 * need not be contiguous.
	 */
	public String[] PrivateComplexCalc (byte operation, String[] value) {

		String[] result = new String[2];
		String ins = HexUtil.toHex(operation);
		String data = "";
		int offset = 0;

		if (value != null) {

			for (int i = 0; i < value.length; i++) {

				if (value[i] != null && !value[i].isEmpty()) {

					// For value {"AABB", null, "CC"} the stream is index 0 length 2 AABB then
					// index 2 length 1 CC, each number written by HexUtil.toHex.
					data += HexUtil.toHex(i);
					data += HexUtil.toHex(value[i].length() / 2);
					data += value[i];
				}
			}
		}

		if (data.length() / 2 > maxChunkLength) {

			int dataLength = data.length() / 2;
			result[1] = sendApduHex("B0F6" + ins + "01" + HexUtil.toHex(maxChunkLength) + data.substring(offset, offset + maxChunkLength * 2));

			if (result[1] != null) {

				if (result[1].equals("9000")) {
					dataLength -= maxChunkLength;
					offset += maxChunkLength * 2;
				} else if (result[1].equals("6983")) {
					result[0] = RES_CARD_LOCKED;
					result[1] = null;
					return result;
				} else {
					result[0] = RES_BACK_DATA;
					result[1] = null;
					return result;
				}

			} else {
				result[0] = RES_IO_FAILED;
				result[1] = null;
				return result;
			}

			while (dataLength > maxChunkLength) {

				result[1] = sendApduHex("B0F6" + ins + "02" + HexUtil.toHex(maxChunkLength) + data.substring(offset, offset + maxChunkLength * 2));

				if (result[1] != null) {

					if (result[1].equals("9000")) {
						dataLength -= maxChunkLength;
						offset += maxChunkLength * 2;
					} else {
						result[0] = RES_BACK_DATA;
						result[1] = null;
						return result;
					}

				} else {
					result[0] = RES_IO_FAILED;
					result[1] = null;
					return result;
				}
			}

			result[1] = sendApduHex("B0F6" + ins + "03" + HexUtil.toHex(data.substring(offset).length() / 2) + data.substring(offset));
		} else {

			result[1] = sendApduHex("B0F6" + ins + "00" + HexUtil.toHex(data.length() / 2) + data);
		}

		if (result[1] != null) {

			if (result[1].endsWith("9000")) {
				result[0] = RES_OK;
				result[1] = result[1].substring(0, result[1].length() - statusWordLength * 2);
			} else if (result[1].equals("6983")) {
				result[0] = RES_CARD_LOCKED;
				result[1] = null;
			} else {
				result[0] = RES_BACK_DATA;
				result[1] = null;
			}

		} else {
			result[0] = RES_IO_FAILED;
			result[1] = null;
		}

		return result;
	}


	/**
	 * Pads the length-prefixed block with FF to the next multiple of eight and encrypts it with
	 * Triple DES under a per-command key derived from encKey and the salt. The block must be at
	 * most 39 bytes, since body holds 40 and a 40-byte block would round up to 48.
	 */
	private String encryptPin (byte[] pin, byte[] salt) {

		byte[] body;
		body = new byte[40];
		Arrays.fill(body, (byte) 0xFF);
		System.arraycopy(pin, 0, body, 0, pin.length);

		// A whole extra block is always added: 7 bytes give 8, but 8 bytes give 16.
		int bytes = (pin.length / 8 + 1) * 8;

		String bodyHex = DesCipher.bytesToHex(body);
		bodyHex = bodyHex.substring(0, bytes * 2);

		// 前 4 bytes 為 0，後 4 bytes 為 salt
		byte[] header = new byte[8];
		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x00;
		header[3] = 0x00;
		System.arraycopy(salt, 0, header, 4, 4);

		String headerHex = DesCipher.bytesToHex(header);
		headerHex += DesCipher.bytesToHex(invertBytes(header));

		try {

			// The 16-byte challenge (zeros, salt, then its bitwise complement) encrypted under
			// encKey becomes the 16-byte key for the block.
			String key = DesCipher.encryptTripleDes(encKey, headerHex);
			String result = DesCipher.encryptTripleDes(key, bodyHex);

			return result;

		} catch (Exception e) {
			Log.e("OTI", "encryptPIN error!");
			return null;
		}
	}


	/**
	 * XORs each byte with FF; the secure channel builds every 16-byte challenge as eight bytes
	 * followed by this complement.
	 */
	private byte[] invertBytes (byte[] input) {

		int i;
		byte[] output = new byte[input.length];

		for (i = 0; i < input.length; i++) {
			output[i] = (byte) (input[i] ^ 0xFF);
		}

		return output;
	}


	/**
	 * Draws from the shared SecureRandom; the length is always randomLength here.
	 */
	private byte[] randomBytes (int length) {

		byte[] output = new byte[length];

		secureRandom.nextBytes(output);

		return output;
	}


	/**
	 * Expects data, then the card's 4-byte random, 4-byte MAC and 2-byte status word, all as hex.
	 * Derives a session key from macKey and the random, runs DES-CBC with a zero IV over the
	 * padded data and compares the first four bytes of the last block with the received MAC.
	 */
	private boolean verifyMac (String data) {

		// The length test runs before the enable test, so even with verification off a reply
		// shorter than 10 bytes is rejected.
		if (data.length() < (randomLength + macLength + statusWordLength) * 2) {
			return false;
		}

		if (!macVerifyEnabled) {
			return true;
		}


		String mac = "00000000";

		String iv = "0000000000000000";


		String respData = data.substring(0, data.length() - (randomLength + macLength + statusWordLength) * 2);
		int messageLength = respData.length();
		String messageBody;

		// Pads with 80 and then zeros to a multiple of eight: 5 bytes of data become 8, while 8
		// bytes get a whole extra block of 80 followed by seven zeros.
		if ((messageLength / 2) % 8 != 0) {

			messageBody = respData + "80";messageLength += 2;
			while ((messageLength / 2) % 8 != 0) {

				messageBody += "00";
				messageLength += 2;
			}

		} else {

			messageBody = respData + "8000000000000000";
			messageLength += 16;
		}

		// Builds the challenge as four zero bytes plus the card's random; the complement is
		// appended next to make 16 bytes.
		mac += data.substring(data.length() - (randomLength + macLength + statusWordLength) * 2, data.length() - (macLength + statusWordLength) * 2);

		byte[] macBytes = DesCipher.hexToBytes(mac);

		mac += DesCipher.bytesToHex(invertBytes(macBytes));

		try {

			// Triple DES of the challenge under macKey gives the session key, whose first 8 bytes
			// key the single-DES CBC pass.
			mac = DesCipher.encryptTripleDes(macKey, mac);

			mac = DesCipher.encryptDes(mac.substring(0, macKeyHexEnd / 2), messageBody, iv, DesCipher.modeCbc);

			if (mac != null) {

				// The MAC is the first four bytes of the final cipher block, compared
				// case-insensitively with the four bytes just before the status word.
				if (mac.substring(mac.length() - 16, mac.length() - (16 - macLength * 2)).equalsIgnoreCase(data.substring(data.length() - (macLength + statusWordLength) * 2, data.length() - statusWordLength * 2))) {
					return true;
				} else {
					return false;
				}

			} else {
				return false;
			}

		} catch (Exception e) {
			Log.e("OTI", "verifyMac error!");
			return false;
		}
	}


	/**
	 * Computes a MAC over the command data after the 5-byte header, with the same padding and key
	 * derivation as verifyMac, and rebuilds the APDU as header, new Lc, data, 4-byte random and
	 * 4-byte MAC.
	 */
	private String appendMac (String originalApdu) {

		String iv = "0000000000000000";


		// Skipping five bytes drops CLA, INS, P1, P2 and the old Lc, so only the data field is
		// MAC'd.
		String apduData = originalApdu.substring(headerLength * 2);
		int messageLength = apduData.length();
		String messageBody;

		if ((messageLength / 2) % 8 != 0) {

			messageBody = apduData + "80";
			messageLength += 2;
			while ((messageLength / 2) % 8 != 0) {

				messageBody += "00";
				messageLength += 2;
			}

		} else {

			messageBody = apduData + "8000000000000000";
			messageLength += 16;
		}

		byte[] macBytes = new byte[8];
		macBytes[0] = 0x00;
		macBytes[1] = 0x00;
		macBytes[2] = 0x00;
		macBytes[3] = 0x00;

		// Uses the salt left by a PIN method if there is one, so the PIN block and this MAC share
		// it; otherwise a fresh random is drawn.
		if (pinSalt == null) {

			System.arraycopy(randomBytes(randomLength), 0, macBytes, 4, 4);

		} else {

			System.arraycopy(pinSalt, 0, macBytes, 4, 4);
			pinSalt = null;
		}

		String challenge = DesCipher.bytesToHex(macBytes);
		challenge += DesCipher.bytesToHex(invertBytes(macBytes));
		try {

			String mac = DesCipher.encryptTripleDes(macKey, challenge);

			mac = DesCipher.encryptDes(mac.substring(0, macKeyHexEnd / 2), messageBody, iv, DesCipher.modeCbc);

			// 附加隨機數與 MAC，並重新計算 Lc
			mac = challenge.substring(8, 16) + mac.substring(mac.length() - 16, mac.length() - 8);
			// New Lc is the data length plus 8: an 8-byte PIN block gives 16, written as 10;
			// transceiveSecureApdu's size limit keeps it at most 255 and so at two hex digits.
			messageLength = originalApdu.substring(lcHexOffset).length() / 2 + (randomLength + macLength);
			messageBody = Integer.toString(messageLength, 16).toUpperCase();
			if (messageBody.length() < 2) {
				messageBody = "0" + messageBody;
			}

			// Keeps CLA INS P1 P2, swaps in the new Lc, then the original data, the random taken
			// from the challenge and the MAC.
			return originalApdu.substring(0, headerHexLength) + messageBody + originalApdu.substring(lcHexOffset) + mac;

		} catch (Exception e) {
			Log.e("OTI", "appendMac error!");
		}
		return null;
	}


	/**
	 * Support messages use 0 and 1 so they do not collide with the result message codes in the
	 * shared switch.
	 */
	private final int MSG_SUPPORTED = 0;
	private final int MSG_UNSUPPORTED = 1;

	private Context context;
	private SCSupported supportListener;

	private String aid;
	/**
	 * Created by initConnection; connected becomes true only when onConnected reports support, and
	 * sendApdu refuses to send while it is false.
	 */
	private SeService connection;
	private boolean connected;



	/**
	 * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * constructs Card, and every listener and callback runs on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage (Message msg) {

			switch (msg.what) {
				case MSG_SUPPORTED:

					if (supportListener != null) {
						supportListener.isSupported(true);
					}

					break;

				case MSG_UNSUPPORTED:

					if (supportListener != null) {
						supportListener.isSupported(false);
					}

					break;

				case MSG_STRING:
				case MSG_STRING_ERROR:

					if (stringCallback != null) {
						stringCallback.stringResponse((String) msg.obj);
					}

					break;

				case MSG_STRING_ARRAY:
				case MSG_STRING_ARRAY_ERROR:

					if (stringArrayCallback != null) {
						stringArrayCallback.stringArrayResponse((String[]) msg.obj);
					}

					break;

				case MSG_BYTES:
				case MSG_BYTES_ERROR:

					if (bytesCallback != null) {
						bytesCallback.onResponse((byte[]) msg.obj);
					}

					break;
			}
		}
	};


	/**
	 * SeService reports back asynchronously through onConnected, which posts the support result to
	 * handler and logs the type. connected is only ever set to true here, so an unsupported result
	 * leaves commands failing with RES_IO_FAILED.
	 */
	private void initConnection () {

		connection = new SeService(context, aid, null, new SeService.SeCallback() {
			@Override
			public void onConnected (boolean isSupported) {

				// Defaults to the unsupported message and replaces it only when support is
				// reported.
				Message msg = Message.obtain(handler, MSG_UNSUPPORTED);

				if (isSupported) {
					msg = Message.obtain(handler, MSG_SUPPORTED);
					connected = isSupported;
				}

				msg.sendToTarget();

				String type = "Not Support";

				switch (getOtiType()) {

					case HIGH_SPEED_1:
						type = "High Speed 1";
						break;
					case HIGH_SPEED_2:
						type = "High Speed 2";
						break;
					case LOW_SPEED_1:
						type = "Low Speed 1";
						break;
					case LOW_SPEED_2_1:
					case LOW_SPEED_2_2:
						type = "Low Speed 2";
						break;
					default:
						type = "Not Support";
						break;
				}

				Log.i("OTI", "OTI Type: " + type);
			}
		});
	}


	/**
	 * Reads the type straight from connection, so it must not be called before OpenSEService has
	 * created it.
	 */
	public int getOtiType () {
		return connection.getType();
	}


	/**
	 * Upper-cases the reply so the status comparisons such as 6A82 and 63C match whatever case
	 * HexUtil produces.
	 */
	private String sendApduHex (String apdu) {

		String result = HexUtil.bytesToHex(sendApdu(HexUtil.hexToBytes(apdu)));

		if (result != null) {
			return result.toUpperCase();
		} else {
			return null;
		}
	}


	/**
	 * Returns null when apdu is null, when not connected, or when the secure path throws, for
	 * example on a failed MAC or an oversize command; callers report every such null as
	 * RES_IO_FAILED.
	 */
	private byte[] sendApdu (byte[] apdu) {

		if (apdu == null) {
			return null;
		}

		if (!connected) {
			return null;
		}

		byte[] result = null;

		if (!secureChannel) {

			result = transceiveApdu(apdu);

		} else {

			try {

				result = transceiveSecureApdu(apdu);

			} catch (Exception e) {
				Log.e("OTI", "sendAPDU error!");
			}
		}

		return result;
	}


	/**
	 * Hands the exchange to ApduThread so the calling thread does not block; the result reaches
	 * callback through handler, and a later call replaces the callback of one still pending.
	 */
	private void sendApduAsync (byte[] apdu, ApduCallback callback) {

		if (!connected) {
			return;
		}

		bytesCallback = callback;
		ApduThread thread = new ApduThread(handler, apdu);
		thread.start();
	}


	/**
	 * Plain path used when secureChannel is off; a two-byte reply of 61xx or 6Cxx triggers
	 * follow-up exchanges, any longer reply is returned as received, and anything shorter yields
	 * null.
	 */
	private byte[] transceiveApdu (byte[] apdu) {

		byte[] respBytes = connection.transmit(apdu);
		String respHex = HexUtil.bytesToHex(respBytes);

		if (respHex != null) {

			if (respHex.length() == statusWordLength * 2) {

				if (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

					String data = "";

					while (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

						String apduHex = "B0C00000" + respHex.substring(respHex.length() - statusWordLength * 2 + 2);
						respHex = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));
					}

					return HexUtil.hexToBytes(data + respHex.substring(respHex.length() - statusWordLength * 2));

				} else if (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("6C")) {

					String apduHex = HexUtil.bytesToHex(apdu).substring(0, headerHexLength) + respHex.substring(respHex.length() - statusWordLength * 2 + 2);
					String respHexPlain = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));
					return HexUtil.hexToBytes(respHexPlain.substring(0, respHexPlain.length() - statusWordLength * 2) + respHexPlain.substring(respHexPlain.length() - statusWordLength * 2));

				} else {
					return HexUtil.hexToBytes(respHex);
				}

			} else if (respHex.length() > statusWordLength * 2) {

				return HexUtil.hexToBytes(respHex);

			} else {
				return null;
			}

		} else {
			return null;
		}
	}


	/**
	 * Rejects commands by size, then handles header-only commands, which carry no MAC, separately
	 * from commands with data, which go through appendMac. Replies with data are checked by
	 * verifyMac and returned without random and MAC, and every failure is thrown as an Exception.
	 */
	private byte[] transceiveSecureApdu (byte[] apdu) throws Exception {

		String apduHex = HexUtil.bytesToHex(apdu);
		String respHex = null;

		// 大於 252 bytes
		if (apduHex.length() / 2 > 255 + headerLength - (randomLength + macLength)) {
			// 255 + 5 - 8 = 252: after appendMac adds eight bytes, a 252-byte command reaches a
			// five-byte header with Lc 255.
			throw new Exception("APDU command can't be larger than 252 bytes!");
		}

		// 小於 5 bytes
		if (apduHex.length() / 2 < headerLength) {
			throw new Exception("APDU command can't be less than 5 bytes!");
		}

		// 長度不是偶數
		if (apduHex.length() % 2 > 0) {
			throw new Exception("APDU command format error!");
		}

		// A five-byte command carries Le in its last byte, so there is no data to MAC.
		if (apduHex.length() / 2 == headerLength) {

			int le = Integer.valueOf(apduHex.substring(headerHexLength, lcHexOffset), 16);

			// Le 大於 247 bytes
			if (le > maxChunkLength) {
				throw new Exception("Le can't be larger than 247 bytes!");
			}

			// The card appends its random and MAC to the requested data, so Le grows by 8: 0x20
			// becomes 0x28. Le 00 is left as it is.
			if (le > 0) {

				le += (randomLength + macLength);
				apduHex = apduHex.substring(0, headerHexLength) + HexUtil.toHex(le);
			}

			respHex = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));

			if (respHex != null) {

				if (respHex.length() == statusWordLength * 2) {

					// 61xx means SW2 more bytes are waiting; the C0 command fetches them and each
					// reply is MAC-checked, with its data accumulated until a status other than 61
					// arrives.
					if (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

						String data = "";

						while (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

							apduHex = "B0C00000" + respHex.substring(respHex.length() - statusWordLength * 2 + 2);
							respHex = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));

							if (verifyMac(respHex)) {
								data += respHex.substring(0, respHex.length() - (randomLength + macLength + statusWordLength) * 2);
							} else {
								throw new Exception("Verify Mac failed!");
							}
						}

						return HexUtil.hexToBytes(data + respHex.substring(respHex.length() - statusWordLength * 2));

					} else if (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("6C")) {

						// Resends with the SW2 from 6Cxx as Le, unchanged, and returns the
						// verified data with the final status word.
						apduHex = apduHex.substring(0, headerHexLength) + respHex.substring(respHex.length() - statusWordLength * 2 + 2);
						String respHexPlain = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));

						if (verifyMac(respHexPlain)) {
							return HexUtil.hexToBytes(respHexPlain.substring(0, respHexPlain.length() - (randomLength + macLength + statusWordLength) * 2) + respHexPlain.substring(respHexPlain.length() - statusWordLength * 2));
						} else {
							throw new Exception("Verify Mac failed!");
						}

					} else {
						return HexUtil.hexToBytes(respHex);
					}

				} else if (respHex.length() > (randomLength + macLength + statusWordLength) * 2) {

					// A reply longer than 10 bytes carries random and MAC, so it is verified and
					// stripped down to data plus status word.
					if (verifyMac(respHex)) {
						return HexUtil.hexToBytes(respHex.substring(0, respHex.length() - (randomLength + macLength + statusWordLength) * 2) + respHex.substring(respHex.length() - statusWordLength * 2));
					} else {
						throw new Exception("Verify Mac failed!");
					}

				} else {
					throw new Exception("Card response error!");
				}

			} else {
				throw new Exception("Card response error!");
			}

		} else {

			// appendMac runs only on this path, so only commands with data carry a challenge and
			// MAC.
			respHex = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(appendMac(apduHex))));

			if (respHex != null) {

				// Same 61xx follow-up loop as the header-only path, each fetched part verified
				// before its data is kept.
				if (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

					String data = "";

					while (respHex.substring(respHex.length() - statusWordLength * 2, respHex.length() - statusWordLength * 2 + 2).equals("61")) {

						apduHex = "B0C00000" + respHex.substring(respHex.length() - statusWordLength * 2 + 2);
						respHex = HexUtil.bytesToHex(connection.transmit(HexUtil.hexToBytes(apduHex)));

						if (verifyMac(respHex)) {
							data += respHex.substring(0, respHex.length() - (randomLength + macLength + statusWordLength) * 2);
						} else {
							throw new Exception("Verify Mac failed!");
						}
					}

					return HexUtil.hexToBytes(data + respHex.substring(respHex.length() - statusWordLength * 2));

				} else {

					// A bare status word carries no MAC and is returned as received.
					if (respHex.length() == statusWordLength * 2) {
						return HexUtil.hexToBytes(respHex);
					} else {

						// Between 10 and 258 bytes the reply holds a single MAC'd segment.
						if (respHex.length() > (randomLength + macLength + statusWordLength) * 2 && respHex.length() <= (256 + statusWordLength) * 2) {

							if (verifyMac(respHex)) {
								return HexUtil.hexToBytes(respHex.substring(0, respHex.length() - (randomLength + macLength + statusWordLength) * 2) + respHex.substring(respHex.length() - statusWordLength * 2));
							} else {
								throw new Exception("Verify Mac failed!");
							}

						} else if (respHex.length() > (256 + statusWordLength) * 2) {

							String data = "";
							String resp = null;

							// Longer replies are cut every 256 bytes, each full segment given a
							// 9000 so verifyMac sees its layout; the last piece keeps the real
							// status word. A 600-byte reply yields 248 + 248 + 78 bytes of data.
							for (int i = 0 ; i < respHex.length() - statusWordLength * 2; i += 2 * (maxPlainChunkLength + randomLength + macLength)) {

								if (i + 2 * (maxPlainChunkLength + randomLength + macLength) <= respHex.length() - statusWordLength * 2) {
									resp = respHex.substring(i, i + 2 * (maxPlainChunkLength + randomLength + macLength)) + "9000";
								} else {
									resp = respHex.substring(i);
								}

								if (verifyMac(resp)) {
									data += resp.substring(0, resp.length() - (randomLength + macLength + statusWordLength) * 2);
								} else {
									throw new Exception("Verify Mac failed!");
								}
							}

							return HexUtil.hexToBytes(data + respHex.substring(respHex.length() - statusWordLength * 2));

						} else {
							throw new Exception("Card response error!");
						}
					}
				}

			} else {
				throw new Exception("Card response error!");
			}
		}
	}


	/**
	 * Runs one exchange on its own thread and posts the outcome to the handler it was given:
	 * MSG_BYTES with the reply, or MSG_BYTES_ERROR with a null array on failure.
	 */
	private class ApduThread extends Thread {


		private Handler handler;
		private byte[] apdu;


		public ApduThread (Handler handler, byte[] apdu) {

			this.handler = handler;
			this.apdu = apdu;
		}


		@Override
		public void run () {

			// Starts as the error message; it is replaced by MSG_BYTES only when the exchange
			// completes.
			Message msg = Message.obtain(handler, MSG_BYTES_ERROR);
			byte[] result = null;

			if (!secureChannel) {

				result = transceiveApdu(apdu);

				if (result == null) {

					msg = Message.obtain(handler, MSG_BYTES_ERROR, result);
					msg.sendToTarget();
					return;
				}

			} else {

				try {
					result = transceiveSecureApdu(apdu);
				} catch (Exception e) {
					Log.e("OTI", "sendAPDU Thread error!");
					msg = Message.obtain(handler, MSG_BYTES_ERROR, result);
					msg.sendToTarget();
					return;
				}
			}

			// In the secure path a reply is posted as success whenever no exception was thrown.
			msg = Message.obtain(handler, MSG_BYTES, result);
			msg.sendToTarget();
		}
	}
}
