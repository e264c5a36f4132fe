/*
 * Drives a secure element through SeService: public methods build hex APDUs, send them through
 * sendCommand and sendApdu, and map the status word to a RES_ string, returning data as upper-case
 * hex. OpenSEService must come first, since seService is set only there and sendApdu sends nothing
 * until the connection callback has reported support. In secure mode GetCardInfo loads macKey and
 * encKey from the card's reply; later data commands get a seed and MAC from appendMac, replies are
 * checked by verifyMac, and PIN blocks are encrypted under a key derived from encKey and that
 * seed. Static secureMode and macCheckEnabled are shared by every instance.
 */
package com.lanbemex.smspdu;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

public class Card
{
	/**
	 * Results are returned as these strings, except that the PIN and PUK calls return the
	 * remaining tries as one hex digit when the card answers 63Cx.
	 */
	static public final String RES_OK = "0";						// No error
	static public final String RES_IO_FAILED = "-1";				// I/O failed
	static public final String RES_BACK_DATA = "-3";				// Comm error data.
	static public final String RES_PARAMETER = "-10";				// Parameter error
	static public final String RES_NO_POWER = "-12";				// Not enough power
	static public final String RES_FILE_NOT_EXIST = "-15";			// File not exist.
	static public final String RES_FILE_EXIST = "-18";				// File already exist.
	static public final String RES_CARD_LOCKED = "-21";				// Card security status error

	/**
	 * Only these two key lengths are accepted by GenRSAKeyPair; any other value returns
	 * RES_PARAMETER before anything is sent.
	 */
	static public final int RSA_1024_BITS = 1024;
	static public final int RSA_2048_BITS = 2048;

	/**
	 * File type byte placed in the CreateFile data field.
	 */
	static public final byte BINARY_FILE = (byte) 0x01;
	static public final byte RSA_PUB_FILE = (byte) 0x02;
	static public final byte RSA_PRI_FILE = (byte) 0x03;

	/**
	 * Read and write condition bytes for CreateFile; the PINn_ALLOW values are distinct single
	 * bits.
	 */
	static public final byte ALWAYS = (byte) 0x00;
	static public final byte NEVER = (byte) 0x80;
	static public final byte PIN1_ALLOW = (byte) 0x01;
	static public final byte PIN2_ALLOW = (byte) 0x02;
	static public final byte PIN3_ALLOW = (byte) 0x04;
	static public final byte PIN4_ALLOW = (byte) 0x08;

	/**
	 * Values that getOtiType passes on from seService; onConnected logs 3 and 4 both as Low Speed
	 * 2 and anything else as Not Support.
	 */
	static public final int HIGH_SPEED_1 = 0;
	static public final int HIGH_SPEED_2 = 1;
	static public final int LOW_SPEED_1 = 2;
	static public final int LOW_SPEED_2_1 = 4;
	static public final int LOW_SPEED_2_2 = 3;
	static public final int NOT_SUPPORT = -1;

	/**
	 * Static, so it holds for every instance; sendApdu clears it for good when service mode 1
	 * meets a B0-class command, and it is never set back in this class.
	 */
	static private boolean secureMode = true;
	/**
	 * Cleared by GetCardInfo around its sends, because the keys the MAC would be checked with
	 * arrive in that very reply; verifyMac then checks only the reply length.
	 */
	static private boolean macCheckEnabled = true;
	static private int headerLength = 5;
	static private int randomLength = 4;
	static private int macLength = 4;
	static private int statusLength = 2;
	/**
	 * Eight hex chars cover CLA, INS, P1 and P2, so substring(0, 8) keeps those four bytes and the
	 * P3 byte starts at index 8.
	 */
	static private int headerHexEnd = headerLength * 2 - 2;
	/**
	 * Ten hex chars cover the whole five-byte header, so what follows index 10 is the command's
	 * data field.
	 */
	static private int leHexEnd = headerLength * 2;
	static private int maxDataField = 255;
	/**
	 * A response block may carry 256 bytes, one more than a command data field.
	 */
	static private int maxBlockField = maxDataField + 1;
	/**
	 * Computed once at class load from the initial secureMode, so it stays 255 - 4 - 4 = 247 even
	 * after secureMode is cleared; each secure command adds a 4-byte seed and a 4-byte MAC to its
	 * data field.
	 */
	static private int maxChunkLength = secureMode ? maxDataField - randomLength
			- macLength : maxDataField;
	/**
	 * 256 - 8 = 248 data bytes fit in one secured response block, which also carries its seed and
	 * MAC.
	 */
	static private int maxResponseLength = secureMode ? maxBlockField - randomLength
			- macLength : maxBlockField;
	static private final SecureRandom seedRandom = new SecureRandom();
	/**
	 * Seed set by the PIN calls just before sending, so that appendMac MACs that same command
	 * under the seed the PIN block was encrypted with; appendMac clears it after use.
	 */
	private byte[] pendingSeed = null;
	/**
	 * Placeholder 16-byte keys (32 hex chars) until GetCardInfo replaces them with the card's.
	 */
	private String macKey = "00000000000000000000000000000000";
	private String encKey = "00000000000000000000000000000000";
	/**
	 * Layout of a secure GetCardInfo reply: hex chars 0 to 32 hold the MAC key, 32 to 64 the
	 * encryption key, and the card info follows up to the status word.
	 */
	static private int macKeyHexEnd = 32;
	static private int encKeyHexEnd = macKeyHexEnd + 32;

	public interface StringResponse
	{
		public void stringResponse(String data);
	}


	public interface StringArrayResponse
	{
		public void stringArrayResponse(String[] data);
	}


	public interface SCSupported
	{
		public void isSupported(boolean b);
	}


	public void setPrintLog(boolean b)
	{
		// The flag lives in HexUtil, so it affects every Card and not just this one.
		HexUtil.printLog = b;
	}


	public void OpenSEService(Context c, String aid, String target, SCSupported scListener)
	{
		// The answer arrives later through scListener on messageHandler's thread, not before this
		// method returns.
		this.context = c;
		this.seAid = aid;
		this.seTarget = target;
		this.scListener = scListener;

		initService();
	}


	public void CloseSEService()
	{
		// Only closes the service; seSupported and seService keep their values.
		if (seService != null)
			seService.close();
	}


	public String[] GetCardInfo()
	{
		// B0FF with Le 00; the card either returns its data at once or answers 6Cxx naming the
		// exact length.
		String cmd = "B0FF000000";
		String[] rs = new String[2];

		// With the check off, verifyMac only checks the reply length, since the keys it would use
		// arrive in this reply.
		macCheckEnabled = false;
		rs[1] = sendCommand(cmd);
		macCheckEnabled = true;
		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else
		{
			// A bare 6Cxx means the Le was wrong and SW2 gives the right one.
			if (rs[1].length() == (statusLength * 2) && rs[1].startsWith("6C") == true)
			{
				// substring(2, 4) is SW2: for 6C48 the resend is B0FF000048.
				String tempCmd = "B0FF0000" + rs[1].substring(statusLength, statusLength * 2);
				macCheckEnabled = false;
				rs[1] = sendCommand(tempCmd);
				macCheckEnabled = true;
				if (rs[1] == null)
					rs = new String[] { RES_IO_FAILED, null };
				else if (rs[1].endsWith("9000") == true)
				{
					// More than 64 hex chars are needed for both keys; a 68-char reply yields the
					// keys, an empty info string and the 9000 status.
					if (rs[1].length() > encKeyHexEnd)
					{
						rs[0] = RES_OK;
						// For a reply of 64 key chars, ABCD and 9000, macKey gets chars 0 to 32,
						// encKey chars 32 to 64, and rs[1] becomes ABCD.
						macKey = rs[1].substring(0, macKeyHexEnd);
						encKey = rs[1].substring(macKeyHexEnd, encKeyHexEnd);
						rs[1] = rs[1].substring(encKeyHexEnd, (rs[1].length() - (statusLength * 2)));
					}
					else
						rs = new String[] { RES_BACK_DATA, null };
				}
				else if (rs[1].equals("6983") == true)
					rs = new String[] { RES_CARD_LOCKED, null };
				else
					rs = new String[] { RES_BACK_DATA, null };
			}
			else if (rs[1].endsWith("9000") == true)
			{
				// Keys are taken only in secure mode; in plain mode the whole body before the
				// status word is the info.
				if (secureMode)
				{
					if (rs[1].length() > encKeyHexEnd)
					{
						rs[0] = RES_OK;
						macKey = rs[1].substring(0, macKeyHexEnd);
						encKey = rs[1].substring(macKeyHexEnd, encKeyHexEnd);
						rs[1] = rs[1].substring(encKeyHexEnd, (rs[1].length() - (statusLength * 2)));
					}
					else
						rs = new String[] { RES_BACK_DATA, null };
				}
				else
				{
					rs[0] = RES_OK;
					rs[1] = rs[1].substring(0, rs[1].length() - (statusLength * 2));
				}
			}
			else if (rs[1].equals("6983") == true)
				rs = new String[] { RES_CARD_LOCKED, null };
			else if (rs[1].equals("6A82") == true)
				rs = new String[] { RES_FILE_NOT_EXIST, null };
			else
				rs = new String[] { RES_BACK_DATA, null };
		}

		return rs;
	}


	public String ChangePIN(int pinNo, String oldPIN, String newPIN)
	{
		// B0 24 with P1 00 marks a PIN change; P1 01 in ChangePUK marks a PUK change.
		String cmd = "B02400";
		byte[] baseArray;
		byte[] oldArray = HexUtil.hexToBytes(oldPIN);
		byte[] newArray = HexUtil.hexToBytes(newPIN);
		int base = 0;

		// Block is old length, old PIN, new length, new PIN; for 31323334 to 35363738 it is 04
		// 31323334 04 35363738, ten bytes.
		baseArray = new byte[oldArray.length + newArray.length + 2];
		baseArray[0] = (byte) oldArray.length;
		System.arraycopy(oldArray, 0, baseArray, 1, oldArray.length);
		base = oldArray.length + 1;
		baseArray[base] = (byte) newArray.length;
		base++;
		System.arraycopy(newArray, 0, baseArray, base, newArray.length);

		String pinBlock = "";
		if (secureMode)
		{
			// A fresh seed for each call; it must stay pending until this command's appendMac
			// runs, so nothing may be sent between here and sendCommand.
			pendingSeed = randomBytes(randomLength);
			pinBlock = encryptPinBlock(baseArray, pendingSeed);
		}
		else
		{
			pinBlock = HexUtil.bytesToHex(baseArray);
		}
		
		// The encrypted block is longer than the plain one: ten plain bytes pad to 16, so P3
		// becomes the length of 16 bytes.
		int length = pinBlock.length() / 2;
		String pinLength = HexUtil.toHex(length);
		cmd = cmd + HexUtil.toHex(pinNo) + pinLength + pinBlock;
		String rs = sendCommand(cmd);
		// A 63Cx answer gives tries left as the digit x: substring(3, 4) of 63C2 is 2.
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.startsWith("63C") == true)
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String ChangePUK(int pukNo, String oldPUK, String newPUK)
	{
		String cmd = "B02401";
		byte[] baseArray;
		byte[] oldArray = HexUtil.hexToBytes(oldPUK);
		byte[] newArray = HexUtil.hexToBytes(newPUK);
		int base = 0;

		baseArray = new byte[oldArray.length + newArray.length + 2];
		baseArray[0] = (byte) oldArray.length;
		System.arraycopy(oldArray, 0, baseArray, 1, oldArray.length);
		base = oldArray.length + 1;
		baseArray[base] = (byte) newArray.length;
		base++;
		System.arraycopy(newArray, 0, baseArray, base, newArray.length);

		String pinBlock = "";
		if (secureMode)
		{
			pendingSeed = randomBytes(randomLength);
			pinBlock = encryptPinBlock(baseArray, pendingSeed);
		}
		else
		{
			pinBlock = HexUtil.bytesToHex(baseArray);
		}
		
		int length = pinBlock.length() / 2;
		String pinLength = HexUtil.toHex(length);
		cmd = cmd + HexUtil.toHex(pukNo) + pinLength + pinBlock;
		String rs = sendCommand(cmd);
		// Besides the ChangePIN mappings, 6982 and 9804 map to RES_NO_POWER here.
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.startsWith("63C") == true)
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else if ((rs.equals("6982") == true) || (rs.equals("9804") == true))
			rs = RES_NO_POWER;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String VerifyPIN(int pinNo, String PIN)
	{
		String cmd = "";
		byte[] baseArray;
		byte[] pinArray = HexUtil.hexToBytes(PIN);
		String rs = "";

		cmd = "B02000";
		// The plain block is the PIN length byte and the PIN; a four-byte PIN gives five bytes,
		// which encrypt to eight, so P3 is eight bytes.
		baseArray = new byte[pinArray.length + 1];
		baseArray[0] = (byte) pinArray.length;
		System.arraycopy(pinArray, 0, baseArray, 1, pinArray.length);

		String pinBlock = "";
		if (secureMode)
		{
			pendingSeed = randomBytes(randomLength);
			pinBlock = encryptPinBlock(baseArray, pendingSeed);
			int length = pinBlock.length() / 2;
			String pinLength = HexUtil.toHex(length);
			cmd = cmd + HexUtil.toHex(pinNo) + pinLength + pinBlock;
		}
		else
		{
			// Without secure mode the length byte is not used and the PIN hex goes out as the
			// whole data field.
			int length = PIN.length() / 2;
			String pinLength = HexUtil.toHex(length);
			cmd = cmd + HexUtil.toHex(pinNo) + pinLength + PIN;
		}

		rs = sendCommand(cmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.startsWith("63C") == true)
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String GetPINTryCount(int pinNo)
	{
		String cmd = "B02001";
		// P1 01 with Le 00 asks only for the count; only a 63Cx answer yields a number, and 9000
		// maps to RES_BACK_DATA.
		String rs = sendCommand(cmd + HexUtil.toHex(pinNo) + "00");
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.startsWith("63C"))
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String UnlockPIN(int pukNo, String PUK, String newPIN)
	{
		String cmd = "B02C00";
		byte[] baseArray;
		byte[] pukArray = HexUtil.hexToBytes(PUK);
		byte[] pinArray = HexUtil.hexToBytes(newPIN);
		int base = 0;

		// Block is PUK length, PUK, new PIN length, new PIN, built as in ChangePIN.
		baseArray = new byte[pukArray.length + pinArray.length + 2];
		baseArray[0] = (byte) pukArray.length;
		System.arraycopy(pukArray, 0, baseArray, 1, pukArray.length);
		base = pukArray.length + 1;
		baseArray[base] = (byte) pinArray.length;
		base++;
		System.arraycopy(pinArray, 0, baseArray, base, pinArray.length);

		String pinBlock = "";
		if (secureMode)
		{
			pendingSeed = randomBytes(randomLength);
			pinBlock = encryptPinBlock(baseArray, pendingSeed);
		}
		else
		{
			pinBlock = HexUtil.bytesToHex(baseArray);
		}

		int length = pinBlock.length() / 2;
		String pinLength = HexUtil.toHex(length);
		cmd = cmd + HexUtil.toHex(pukNo) + pinLength + pinBlock;
		String rs = sendCommand(cmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.startsWith("63C") == true)
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String GetPUKTryCount(int pukNo)
	{
		String cmd = "B02C01";
		// The PUK counterpart of GetPINTryCount, with P1 01 after B02C.
		String rs = sendCommand(cmd + HexUtil.toHex(pukNo) + "00");
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.startsWith("63C"))
			rs = rs.substring((statusLength * 2) - 1, statusLength * 2);
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String CreateFile(int fileId, byte fileType, int fileSize, byte readCond,
			byte writeCond, byte pinType)
	{
		String rs = "";

		// P3 08 declares the eight data bytes appended below, in order: file id, type, size, read
		// condition, write condition and PIN type.
		String APDUCmd = "B0E0000008";
		APDUCmd = APDUCmd + HexUtil.toHex((short) fileId);
		APDUCmd = APDUCmd + HexUtil.toHex(fileType);
		APDUCmd = APDUCmd + HexUtil.toHex((short) fileSize);
		APDUCmd = APDUCmd + HexUtil.toHex(readCond);
		APDUCmd = APDUCmd + HexUtil.toHex(writeCond);
		APDUCmd = APDUCmd + HexUtil.toHex(pinType);

		rs = sendCommand(APDUCmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else if (rs.equals("6F88") == true)
			rs = RES_FILE_EXIST;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String SelectFile(int fileId)
	{
		String rs = "";

		// B0A4 with P1 00, P2 0C and a two-byte data field holding the file id.
		String APDUCmd = "B0A4000C02";
		APDUCmd = APDUCmd + HexUtil.toHex((short) fileId);

		rs = sendCommand(APDUCmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else if (rs.equals("6A82") == true)
			rs = RES_FILE_NOT_EXIST;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String DeleteFile(int fileId)
	{
		String rs = "";

		String APDUCmd = "B004000002";
		APDUCmd = APDUCmd + HexUtil.toHex((short) fileId);

		rs = sendCommand(APDUCmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else if (rs.equals("6A82") == true)
			rs = RES_FILE_NOT_EXIST;
		else if (rs.equals("698F") == true)
			rs = RES_NO_POWER;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String[] GetFileInfo(int fileId)
	{
		String APDUCmd = "B0B1";

		String[] rs = new String[2];
		// The file id goes in P1 P2 and Le asks for eight bytes of file information.
		String info = APDUCmd + HexUtil.toHex((short) fileId) + "08";
		rs[1] = sendCommand(info);

		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else if (rs[1].endsWith("9000") == true)
		{
			rs[0] = RES_OK;
			// The status word is dropped, leaving only the information bytes.
			rs[1] = rs[1].substring(0, rs[1].length() - (statusLength * 2));
		}
		else if (rs[1].equals("6983") == true)
			rs = new String[] { RES_CARD_LOCKED, null };
		else if (rs[1].equals("6A82") == true)
			rs = new String[] { RES_FILE_NOT_EXIST, null };
		else
			rs = new String[] { RES_BACK_DATA, null };

		return rs;
	}


	public String[] ReadFile(int fileId, int offset, int dataLength)
	{
		String APDUCmd = "B0A4000C02";
		String[] rs = new String[2];
		// The file is selected first; a select that does not answer exactly 9000 ends the read
		// with its mapped code.
		rs[1] = sendCommand(APDUCmd + HexUtil.toHex((short) fileId));

		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else if (rs[1].equals("9000") == false)
		{
			if (rs[1].equals("6983") == true)
				rs = new String[] { RES_CARD_LOCKED, null };
			else if (rs[1].equals("6A82") == true)
				rs = new String[] { RES_FILE_NOT_EXIST, null };
			else
				rs = new String[] { RES_BACK_DATA, null };
		}
		else
		{
			String tempRS = "";
			// Reads in 247-byte pieces with offset in P1 P2: 600 bytes become reads of 247 at 0,
			// 247 at 247 and a final 106 at 494.
			while (dataLength > maxChunkLength)
			{
				String tempCommand = "B0B0" + HexUtil.toHex((short) offset)
						+ HexUtil.toHex(maxChunkLength);
				rs[1] = sendCommand(tempCommand);

				if (rs[1] == null)
				{
					rs = new String[] { RES_IO_FAILED, null };
					return rs;
				}
				else if (rs[1].endsWith("9000") == true)
				{
					rs[0] = RES_OK;
					tempRS = tempRS
							+ rs[1].substring(0, (rs[1].length() - (statusLength * 2)));
					offset += maxChunkLength;
					dataLength -= maxChunkLength;
				}
				else if (rs[1].equals("698F") == true)
				{
					rs = new String[] { RES_NO_POWER, null };
					return rs;
				}
				else
				{
					rs = new String[] { RES_BACK_DATA, null };
					return rs;
				}
			}

			// Also the whole read when dataLength is 247 or less, since the loop needs more than
			// one full piece.
			APDUCmd = "B0B0" + HexUtil.toHex((short) offset) + HexUtil.toHex(dataLength);
			rs[1] = sendCommand(APDUCmd);

			if (rs[1] == null)
				rs = new String[] { RES_IO_FAILED, null };
			else if (rs[1].endsWith("9000") == true)
			{
				rs[0] = RES_OK;
				rs[1] = tempRS
						+ rs[1].substring(0, (rs[1].length() - (statusLength * 2)));
			}
			else
				rs = new String[] { RES_BACK_DATA, null };
		}

		return rs;
	}


	public String WriteFile(int fileId, int offset, String data)
	{
		String APDUCmd = "B0D6";

		// Selects the file with the same APDU as SelectFile; only an exact 9000 continues to the
		// writes.
		String rs = sendCommand("B0A4000C02" + HexUtil.toHex((short) fileId));

		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == false)
		{
			if (rs.equals("6983") == true)
				rs = RES_CARD_LOCKED;
			else if (rs.equals("6A82") == true)
				rs = RES_FILE_NOT_EXIST;
			else
				rs = RES_BACK_DATA;
		}
		else
		{
			// data is hex, two chars per byte; 300 bytes become a write of 247 at offset 0 and 53
			// at offset 247.
			while ((data.length() / 2) > maxChunkLength)
			{
				String tempCommand = APDUCmd + HexUtil.toHex((short) offset)
						+ HexUtil.toHex(maxChunkLength)
						+ data.substring(0, (maxChunkLength * 2));
				rs = sendCommand(tempCommand);

				if (rs == null)
					return RES_IO_FAILED;
				else if (rs.equals("9000") == true)
				{
					offset += maxChunkLength;
					// The written prefix is cut off, so the next piece starts at the new offset.
					data = data.substring(maxChunkLength * 2);
				}
				else if (rs.equals("698F") == true)
					return RES_NO_POWER;
				else
					return RES_BACK_DATA;
			}

			String tempCommand = APDUCmd + HexUtil.toHex((short) offset)
					+ HexUtil.toHex(data.length() / 2) + data;
			rs = sendCommand(tempCommand);
			if (rs == null)
				return RES_IO_FAILED;
			else if (rs.equals("9000") == true)
				return RES_OK;
			else
				return RES_BACK_DATA;
		}

		return rs;
	}


	/**
	 * Hashes on the card with B0FC, algType as P1 and the phase as P2: 00 one piece, 01 first, 02
	 * middle, 03 last.
	 */
	private String[] hashData(String data, String algType)
	{
		String[] rs = new String[2];
		String APDUCmd = "B0FC";
		String tempCommand = "";
		int originalLength = 0;

		// 600 bytes go as 01 with 247, then 02 with 247, then 03 with the last 106; only the final
		// answer carries the digest.
		if ((data.length() / 2) > maxChunkLength)
		{
			originalLength = data.length() / 2;
			tempCommand = APDUCmd + algType + "01" + HexUtil.toHex(maxChunkLength)
					+ data.substring(0, (maxChunkLength * 2));
			rs[1] = sendCommand(tempCommand);
			// On a null send the code falls through to the closing mapping below, which yields
			// RES_IO_FAILED as well.
			if (rs[1] == null)
				rs = new String[] { RES_IO_FAILED, null };
			else if (rs[1].equals("9000") == true)
			{
				originalLength -= maxChunkLength;
				data = data.substring(maxChunkLength * 2);

				while (originalLength > maxChunkLength)
				{
					tempCommand = APDUCmd + algType + "02" + HexUtil.toHex(maxChunkLength)
							+ data.substring(0, (maxChunkLength * 2));
					rs[1] = sendCommand(tempCommand);
					if (rs[1] == null)
						return new String[] { RES_IO_FAILED, null };
					else if (rs[1].equals("9000") == true)
					{
						originalLength -= maxChunkLength;
						data = data.substring(maxChunkLength * 2);
					}
					else
						return new String[] { RES_BACK_DATA, null };
				}

				tempCommand = APDUCmd + algType + "03"
						+ HexUtil.toHex(data.length() / 2) + data;
				rs[1] = sendCommand(tempCommand);
			}
			else if (rs[1].equals("6983") == true)
				return new String[] { RES_CARD_LOCKED, null };
			else
				return new String[] { RES_BACK_DATA, null };
		}
		else
		{
			tempCommand = APDUCmd + algType + "00" + HexUtil.toHex(data.length() / 2)
					+ data;
			rs[1] = sendCommand(tempCommand);
		}

		// Shared by the one-piece path and the last piece of a chunked hash.
		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else if (rs[1].endsWith("9000") == true)
		{
			rs[0] = RES_OK;
			// The digest is everything before the status word.
			rs[1] = rs[1].substring(0, (rs[1].length() - (statusLength * 2)));
		}
		else if (rs[1].equals("6983") == true)
			rs = new String[] { RES_CARD_LOCKED, null };
		else
			rs = new String[] { RES_BACK_DATA, null };

		return rs;
	}


	public String[] SHA1Calc(String data)
	{
		// P1 01 selects SHA-1 on the card.
		return hashData(data, "01");
	}


	public String[] SHA256Calc(String data)
	{
		// P1 02 selects SHA-256.
		return hashData(data, "02");
	}


	public String GenRSAKeyPair(int keyLength, int pubKeyId, int priKeyId)
	{
		String rs = "";
		String keyLenStr = "";

		if (keyLength == RSA_1024_BITS)
			keyLenStr = "01";
		else if (keyLength == RSA_2048_BITS)
			keyLenStr = "02";
		else
			return RES_PARAMETER;

		// P1 gives the key length code, P2 00, and P3 04 covers the two two-byte key file ids that
		// follow.
		String APDUCmd = "B0FB" + keyLenStr + "0004";
		APDUCmd = APDUCmd + HexUtil.toHex((short) pubKeyId) + HexUtil.toHex((short) priKeyId);

		rs = sendCommand(APDUCmd);
		if (rs == null)
			rs = RES_IO_FAILED;
		else if (rs.equals("9000") == true)
			rs = RES_OK;
		else if (rs.equals("6983") == true)
			rs = RES_CARD_LOCKED;
		else
			rs = RES_BACK_DATA;

		return rs;
	}


	public String[] RSAPubKeyCalc(String data, int pubKeyId)
	{
		String[] rs = new String[2];
		String APDUCmd = "B0F90000";
		// The key id is sent ahead of the data and counts toward the chunk lengths: 256 data bytes
		// plus 2 make 258, sent as 247 and then 11.
		String tempData = HexUtil.toHex((short) pubKeyId) + data;
		String tempCommand = "";
		int originalLength = 0;

		if ((tempData.length() / 2) > maxChunkLength)
		{
			originalLength = tempData.length() / 2;
			// Chunked sends use P2 01 for the first piece, 02 for middle ones and 03 for the last.
			tempCommand = "B0F90001" + HexUtil.toHex(maxChunkLength)
					+ tempData.substring(0, (maxChunkLength * 2));
			rs[1] = sendCommand(tempCommand);
			if (rs[1] == null)
				rs = new String[] { RES_IO_FAILED, null };
			else if (rs[1].equals("9000") == true)
			{
				originalLength -= maxChunkLength;
				tempData = tempData.substring(maxChunkLength * 2);

				while (originalLength > maxChunkLength)
				{
					tempCommand = "B0F90002" + HexUtil.toHex(maxChunkLength)
							+ tempData.substring(0, (maxChunkLength * 2));
					rs[1] = sendCommand(tempCommand);
					if (rs[1] == null)
						return new String[] { RES_IO_FAILED, null };
					else if (rs[1].equals("9000") == true)
					{
						originalLength -= maxChunkLength;
						tempData = tempData.substring(maxChunkLength * 2);
					}
					else
						return new String[] { RES_BACK_DATA, null };
				}

				tempCommand = "B0F90003" + HexUtil.toHex(tempData.length() / 2)
						+ tempData;
				rs[1] = sendCommand(tempCommand);
			}
			else if (rs[1].equals("6983") == true)
				return new String[] { RES_CARD_LOCKED, null };
			else
				return new String[] { RES_BACK_DATA, null };
		}
		else
		{
			tempCommand = APDUCmd + HexUtil.toHex(tempData.length() / 2) + tempData;
			rs[1] = sendCommand(tempCommand);
		}

		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else if (rs[1].endsWith("9000") == true)
		{
			rs[0] = RES_OK;
			rs[1] = rs[1].substring(0, (rs[1].length() - (statusLength * 2)));
		}
		else if (rs[1].equals("6983") == true)
			rs = new String[] { RES_CARD_LOCKED, null };
		else
			rs = new String[] { RES_BACK_DATA, null };

		return rs;
	}


	public String[] RSAPriKeyCalc(String data, boolean paddingOn, int priKeyId)
	{
		String[] rs = new String[2];
		String APDUCmd = "B0F9";
		// The private key id is prefixed to the data as in RSAPubKeyCalc.
		String tempData = HexUtil.toHex((short) priKeyId) + data;
		String paddingOnStr = "";
		String tempCommand = "";
		int originalLength = 0;

		// P1 00 asks the card to pad and P1 01 asks it not to.
		if (paddingOn)
			paddingOnStr = "00";
		else
			paddingOnStr = "01";

		if ((tempData.length() / 2) > maxChunkLength)
		{
			originalLength = tempData.length() / 2;
			// Pieces go out as in RSAPubKeyCalc, with P1 from paddingOnStr and P2 marking the
			// phase.
			tempCommand = APDUCmd + paddingOnStr + "01" + HexUtil.toHex(maxChunkLength)
					+ tempData.substring(0, (maxChunkLength * 2));
			rs[1] = sendCommand(tempCommand);
			if (rs[1] == null)
				rs = new String[] { RES_IO_FAILED, null };
			else if (rs[1].equals("9000") == true)
			{
				originalLength -= maxChunkLength;
				tempData = tempData.substring(maxChunkLength * 2);

				while (originalLength > maxChunkLength)
				{
					tempCommand = APDUCmd + paddingOnStr + "02"
							+ HexUtil.toHex(maxChunkLength)
							+ tempData.substring(0, (maxChunkLength * 2));
					rs[1] = sendCommand(tempCommand);
					if (rs[1] == null)
						return new String[] { RES_IO_FAILED, null };
					else if (rs[1].equals("9000") == true)
					{
						originalLength -= maxChunkLength;
						tempData = tempData.substring(maxChunkLength * 2);
					}
					else
						return new String[] { RES_BACK_DATA, null };
				}

				tempCommand = APDUCmd + paddingOnStr + "03"
						+ HexUtil.toHex(tempData.length() / 2) + tempData;
				rs[1] = sendCommand(tempCommand);
			}
			else if (rs[1].equals("6983") == true)
				return new String[] { RES_CARD_LOCKED, null };
			else
				return new String[] { RES_BACK_DATA, null };
		}
		else
		{
			tempCommand = APDUCmd + paddingOnStr + "00" + HexUtil.toHex(tempData.length() / 2)
					+ tempData;
			rs[1] = sendCommand(tempCommand);
		}

		if (rs[1] == null)
			rs = new String[] { RES_IO_FAILED, null };
		else if (rs[1].endsWith("9000") == true)
		{
			rs[0] = RES_OK;
			rs[1] = rs[1].substring(0, (rs[1].length() - (statusLength * 2)));
		}
		else if (rs[1].equals("6983") == true)
			rs = new String[] { RES_CARD_LOCKED, null };
		else
			rs = new String[] { RES_BACK_DATA, null };

		return rs;
	}


	private byte[] randomBytes(int length)
	{
		byte[] result = new byte[length];
		seedRandom.nextBytes(result);
		return result;
	}


	// The PIN block key is derived from the enc key and the random seed
	private String encryptPinBlock(byte[] plainArray, byte[] seed)
	{
		// Unused bytes stay FF, so the block is padded with FF; plainArray must be at most 39
		// bytes, since 40 would need 48 bytes of a 40-byte buffer.
		byte[] cryptArray = new byte[40];
		Arrays.fill(cryptArray, (byte) 0xff);
		String plainHex, cryptHex, randomHex, cardHex = null;
		System.arraycopy(plainArray, 0, cryptArray, 0, plainArray.length);
		// Always a multiple of 8 above the length: 5 bytes give 8, 8 give 16, 10 give 16.
		int encryptLength = (plainArray.length / 8 + 1) * 8;
		plainHex = DesCipher.bytesToHex(cryptArray);
		plainHex = plainHex.substring(0, encryptLength * 2);
		// Derivation data is four zero bytes and the 4-byte seed, then its bitwise inverse: seed
		// 11223344 gives 0000000011223344FFFFFFFFEEDDCCBB.
		byte[] tempArray = new byte[8];
		tempArray[0] = 0;
		tempArray[1] = 0;
		tempArray[2] = 0;
		tempArray[3] = 0;
		System.arraycopy(seed, 0, tempArray, 4, 4);
		randomHex = DesCipher.bytesToHex(tempArray);

		cardHex = randomHex;
		cardHex += DesCipher.bytesToHex(invertBytes(tempArray));
		String key = null;
		try
		{
			// The derivation data is encrypted under encKey to form this command's key, which then
			// encrypts the padded block.
			key = DesCipher.encryptTripleDes(encKey, cardHex);
			cryptHex = DesCipher.encryptTripleDes(key, plainHex);
			return cryptHex;
		}
		catch (Exception e)
		{
			Log.e("OTI", "encryptPIN error!");
		}
		// A null return means encryption failed and was logged.
		return null;
	}


	private byte[] invertBytes(byte[] b)
	{
		// Each byte is XORed with FF to build the second half of the derivation data.
		byte[] ib = new byte[b.length];

		for (int i = 0; i < b.length; i++)
		{
			ib[i] = (byte) (b[i] ^ 0xff);
		}

		return ib;
	}


	private boolean verifyMac(String resString)
	{
		String result = "";
		String tempString = "";
		String mac = "";
		String iv = "0000000000000000";

		// A secured reply ends with a 4-byte seed, a 4-byte MAC and the 2-byte status word, so
		// under 10 bytes fails even when the check is off.
		if (resString.length() < ((randomLength + macLength + statusLength) * 2))
			return false;
		else if (macCheckEnabled == false)
			return true;

		// The MAC covers only the data before the seed.
		tempString = stripMac(resString);

		int tempLength = tempString.length();
		// Pads with 80 then 00 to a multiple of 8; data already a multiple gets a whole
		// 8000000000000000 block, so 5 bytes become 8 and 8 become 16.
		if (((tempLength / 2) % 8) != 0)
		{
			tempString += "80";
			tempLength += 2;

			while (((tempLength / 2) % 8) != 0)
			{
				tempString += "00";
				tempLength += 2;
			}
		}
		else
		{
			tempString += "8000000000000000";
			tempLength += 16;
		}

		// The seed from the reply, behind four zero bytes and followed by its inverse, forms the
		// derivation data for the MAC key.
		iv = "00000000"
				+ resString.substring(resString.length()
						- ((randomLength + macLength + statusLength) * 2), resString.length()
						- ((macLength + statusLength) * 2));
		byte[] seedArray = DesCipher.hexToBytes(iv);
		iv = iv + DesCipher.bytesToHex(invertBytes(seedArray));

		try
		{
			// The first 8 bytes of the triple-DES result are the single-DES key for a CBC run with
			// a zero IV over the padded data.
			mac = DesCipher.encryptTripleDes(macKey, iv);
			mac = mac.substring(0, 16);
			result = DesCipher.encryptDes(mac, tempString, "0000000000000000", DesCipher.modeCbc);

			if (result != null)
			{
				// The first 4 bytes of the last cipher block are compared, without regard to case,
				// with the MAC that sits before the status word.
				iv = result.substring(result.length() - 16, result.length()
						- (16 - (macLength * 2)));

				tempString = resString.substring(resString.length() - ((macLength + statusLength) * 2),
						resString.length() - (statusLength * 2));

				if (iv.equalsIgnoreCase(tempString) == true)
					return true;
			}
		}
		catch (Exception e)
		{
			Log.e("OTI", "verifyMac error!");
			return false;
		}

		return false;
	}


	private String appendMac(String commandString)
	{
		String result = "";
		String tempString = "";
		String mac = "";
		String iv = "0000000000000000";

		// The header is left out of the MAC; only the data field after P3 is MACed.
		String apdu = commandString.substring(headerLength * 2);
		int tempLength = apdu.length();
		// Padding follows the same 80 then 00 rule as in verifyMac.
		if (((tempLength / 2) % 8) != 0)
		{
			apdu += "80";
			tempLength += 2;

			while (((tempLength / 2) % 8) != 0)
			{
				apdu += "00";
				tempLength += 2;
			}
		}
		else
		{
			apdu += "8000000000000000";
			tempLength += 16;
		}

		byte[] tempArray = new byte[8];
		tempArray[0] = 0;
		tempArray[1] = 0;
		tempArray[2] = 0;
		tempArray[3] = 0;
		// The pending PIN seed is used once and then cleared, so the next command gets a fresh
		// random one.
		if (pendingSeed == null)
		{
			System.arraycopy(randomBytes(randomLength), 0, tempArray, 4, 4);
		}
		else
		{
			System.arraycopy(pendingSeed, 0, tempArray, 4, 4);
			pendingSeed = null;
		}

		iv = DesCipher.bytesToHex(tempArray);
		iv = iv + DesCipher.bytesToHex(invertBytes(tempArray));

		try
		{
			mac = DesCipher.encryptTripleDes(macKey, iv);
			mac = mac.substring(0, 16);
			result = DesCipher.encryptDes(mac, apdu, "0000000000000000", DesCipher.modeCbc);

			// Chars 8 to 16 of the derivation data are the seed itself, sent ahead of the 4-byte
			// MAC.
			mac = iv.substring(8, 16);
			mac = mac + result.substring(result.length() - 16, result.length() - 8);

			// Lc grows by 8 for seed and MAC: 8 data bytes give 16, written 10; 247 give 255,
			// written FF.
			tempString = Integer.toString(commandString.substring(leHexEnd).length() / 2
					+ (randomLength + macLength), 16).toUpperCase();

			if (tempString.length() < 2)
				tempString = "0" + tempString;

			// The rebuilt command is CLA INS P1 P2, the new Lc, the original data, then seed and
			// MAC.
			apdu = commandString.substring(0, headerHexEnd) + tempString
					+ commandString.substring(leHexEnd) + mac;

			return apdu;
		}
		catch (Exception e)
		{
			Log.e("OTI", "appendMac error!");
		}
		// A null return means the MAC failed to compute and was logged.
		return null;
	}

	/**
	 * Each ERR code reaches the same callback as its success code, with whatever object the
	 * message carries.
	 */
	static private final int MSG_STRING_RESPONSE = 10;
	static private final int MSG_STRING_RESPONSE_ERR = 11;
	static private final int MSG_ARRAY_RESPONSE = 20;
	static private final int MSG_ARRAY_RESPONSE_ERR = 21;
	static private final int MSG_BYTES_RESPONSE = 30;
	static private final int MSG_BYTES_RESPONSE_ERR = 31;

	private StringResponse stringCallback = null;
	private StringArrayResponse stringArrayCallback = null;
	private ApduCallback bytesCallback = null;

	private Context context;
	private String seAid;
	private String seTarget;
	private boolean seSupported;
	private SCSupported scListener;
	private SeService seService;

	private final int MSG_SUPPORTED = 0;
	private final int MSG_UNSUPPORTED = 1;


	private void initService()
	{
		// onConnected may run off the main thread, so it posts a message and the listener is
		// called from messageHandler.
		seService = new SeService(context, seAid, seTarget, new SeService.SeCallback()
		{
			@Override
			public void onConnected(boolean isSupported)
			{
				// Defaults to the unsupported message and is replaced only when support is
				// reported.
				Message m = Message.obtain(messageHandler, MSG_UNSUPPORTED);
				if (isSupported == true)
				{
					m = Message.obtain(messageHandler, MSG_SUPPORTED);
					// Set only on success and never cleared, so a later failed open keeps the
					// earlier true.
					seSupported = isSupported;
				}
				m.sendToTarget();
				String msg = "Not Support";
				int type = getOtiType();
				switch (type)
				{
				case 0:
					msg = "High Speed 1";
					break;
				case 1:
					msg = "High Speed 2";
					break;
				case 2:
					msg = "Low Speed 1";
					break;
				case 3:
				case 4:
					msg = "Low Speed 2";
					break;
				}

				Log.i("OTI", "OTI Type: " + msg);
			}
		});
	}


	public int getOtiType()
	{
		// Needs OpenSEService first, since seService is created only in initService.
		return seService.getType();
	}


	/**
	 * Created with the no-argument Handler constructor during construction, so messages are
	 * handled on the looper of the thread that built this Card.
	 */
	private Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SUPPORTED:
				if (scListener != null)
					scListener.isSupported(true);
				break;
			case MSG_UNSUPPORTED:
				if (scListener != null)
					scListener.isSupported(false);
				break;
			case MSG_STRING_RESPONSE:
			case MSG_STRING_RESPONSE_ERR:
				if (stringCallback != null)
					stringCallback.stringResponse((String) msg.obj);
				break;
			case MSG_ARRAY_RESPONSE:
			case MSG_ARRAY_RESPONSE_ERR:
				if (stringArrayCallback != null)
					stringArrayCallback.stringArrayResponse((String[]) msg.obj);
				break;
			case MSG_BYTES_RESPONSE:
			case MSG_BYTES_RESPONSE_ERR:
				if (bytesCallback != null)
					bytesCallback.onResponse((byte[]) msg.obj);
				break;
			}
		}
	};


	private String sendCommand(String cmd)
	{
		// A null result from a failed send is kept as null here, and callers map it to
		// RES_IO_FAILED.
		byte[] dataArray = sendApdu(HexUtil.hexToBytes(cmd));
		String rs = HexUtil.bytesToHex(dataArray);

		// Upper case lets callers compare status words such as 6A82 with equals.
		if (rs != null)
			rs = rs.toUpperCase();

		return rs;
	}


	private byte[] sendApdu(byte[] data)
	{
		if (data == null)
			return null;

		// In service mode 1, B0-class commands go out with CLA 80 and without secure messaging
		if ((seService.getMode() == 1) && ((data[0] & (byte) 0xB0) == (byte) 0xB0))
		{
			// This rewrites the caller's array and clears the static secureMode for every
			// instance.
			data[0] = (byte) 0x80;
			secureMode = false;
		}

		// Checked after the mode rewrite, so an unsupported service still switches secureMode off.
		if (!seSupported)
			return null;

		if (secureMode == false)
		{
			return transmitPlain(data);
		}
		else
		{
			try
			{
				return transmitSecure(data);
			}
			catch (Exception e)
			{
				// Any failure in the secure path, including a refused MAC, comes back to callers
				// as null.
				Log.e("OTI", "sendAPDU error!");
			}
		}

		return null;
	}


	private void sendApduAsync(byte[] data, ApduCallback ac)
	{
		if (!seSupported)
			return;

		// Only one asynchronous callback is held; a second call before the first answer replaces
		// it.
		bytesCallback = ac;
		new ApduSendThread(messageHandler, data).start();
	}

	private class ApduSendThread extends Thread
	{

		private Handler messageHandler;
		private byte[] pdu;


		public ApduSendThread(Handler h, byte[] data)
		{
			messageHandler = h;
			pdu = data;
		}


		/**
		 * Reads secureMode when the thread runs, not when it was started.
		 */
		public void run()
		{
			// Starts as an error message; only a send that completes without failing replaces it
			// with MSG_BYTES_RESPONSE.
			Message m = Message.obtain(messageHandler, MSG_BYTES_RESPONSE_ERR);
			byte[] result = null;

			if (secureMode == false)
			{
				result = transmitPlain(pdu);
				if (result == null)
				{
					m = Message.obtain(messageHandler, MSG_BYTES_RESPONSE_ERR, result);
					m.sendToTarget();
					return;
				}
			}
			else
			{
				try
				{
					result = transmitSecure(pdu);
				}
				catch (Exception e)
				{
					Log.e("OTI", "sendAPDU Thread error!");
					m = Message.obtain(messageHandler, MSG_BYTES_RESPONSE_ERR, result);
					m.sendToTarget();
					return;
				}
			}

			m = Message.obtain(messageHandler, MSG_BYTES_RESPONSE, result);
			m.sendToTarget();
		}
	}


	private byte[] transmitPlain(byte[] command)
	{
		String commandHex, resHex, tempHex;

		// commandHex is kept so follow-up GET RESPONSE commands reuse the original CLA and header.
		commandHex = HexUtil.bytesToHex(command);
		resHex = HexUtil.bytesToHex(seService.transmit(command));
		if (resHex != null)
		{
			// A bare status word may announce more data: 61xx is fetched with C0 and 62xx with C1,
			// each with Le xx.
			if (resHex.length() == (statusLength * 2))
			{
				if (getSw1(resHex).equals("61") || getSw1(resHex).equals("62"))
				{
					tempHex = "";
					while (getSw1(resHex).equals("61") || getSw1(resHex).equals("62"))
					{
						if (getSw1(resHex).equals("61"))
						{
							resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandHex) + "C00000"
											+ getSw2(resHex))));
						}
						else if (getSw1(resHex).equals("62"))
						{
							resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandHex) + "C10000"
											+ getSw2(resHex))));
						}

						if (resHex == null)
							return null;

						// Each fetched piece is added without its status word; the last status
						// word is appended once at the end.
						tempHex = tempHex + stripStatusWord(resHex);
					}

					// After the 61 and 62 chain, a reply of more than 10 bytes ending 9000 means
					// more blocks; C1 with Le 00 fetches the next.
					while ((resHex.length() > ((randomLength + macLength + statusLength) * 2))
							&& getStatusWord(resHex).equals("9000"))
					{
						resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
								.hexToBytes(getClassByte(commandHex) + "C1000000")));

						if (resHex == null)
							return null;
						else if (getSw1(resHex).equals("6C"))
						{
							resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandHex) + "C1000000"
											+ getSw2(resHex))));
							if (resHex == null)
								return null;
						}

						tempHex = tempHex + stripStatusWord(resHex);
					}

					tempHex = tempHex + getStatusWord(resHex);
					command = HexUtil.hexToBytes(tempHex);
				}
				else if (getSw1(resHex).equals("6C"))
				{
					// 6Cxx asks for a resend with the right Le: answer 6C20 turns CLA INS P1 P2
					// into CLA INS P1 P2 20.
					tempHex = commandHex.substring(0, headerHexEnd) + getSw2(resHex);
					resHex = HexUtil.bytesToHex(seService.transmit(HexUtil.hexToBytes(tempHex)));

					if (resHex == null)
						command = null;
					else
						command = HexUtil.hexToBytes(resHex);
				}
				else
					command = HexUtil.hexToBytes(resHex);
			}
			else if (resHex.length() > (statusLength * 2))
			{
				// Data replies to header-only commands, and any reply not ending 9000, are
				// returned unchanged.
				if (((commandHex.length() / 2) <= headerLength)
						|| getStatusWord(resHex).equals("9000") == false)
					command = HexUtil.hexToBytes(resHex);
				else
				{
					tempHex = "";
					// Otherwise blocks are fetched with C1 until a bare status word comes back,
					// which ends the loop.
					while ((resHex.length() > (statusLength * 2))
							&& getStatusWord(resHex).equals("9000"))
					{
						tempHex = tempHex + stripStatusWord(resHex);
						resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
								.hexToBytes(getClassByte(commandHex) + "C1000000")));

						if (resHex == null)
							return null;
						else if (getSw1(resHex).equals("6C"))
						{
							resHex = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandHex) + "C1000000"
											+ getSw2(resHex))));
							if (resHex != null)
								continue;
							else
								return null;
						}
						else if (resHex.length() == (statusLength * 2))
							break;
					}

					// The final status word closes the joined data.
					tempHex = tempHex + getStatusWord(resHex);
					command = HexUtil.hexToBytes(tempHex);
				}
			}
			else
				command = null;
		}
		else
			command = null;

		return command;
	}


	private byte[] transmitSecure(byte[] command) throws Exception
	{
		String resString, commandString, tempString = "";
		String tempHex = "";

		commandString = HexUtil.bytesToHex(command);

		// 255 + 5 - 8 = 252 leaves room in the data field for appendMac's 8 bytes: a 252-byte
		// command becomes one with Lc 255.
		if ((commandString.length() / 2) > (maxDataField + headerLength - (randomLength + macLength)))
			throw new Exception("APDU command can't be larger than 252 bytes!");
		else if ((commandString.length() / 2) < headerLength)
			throw new Exception("APDU command can't be less than 5 bytes!");
		else if ((commandString.length() % 2) > 0)
			throw new Exception("APDU command format error!");

		if ((commandString.length() / 2) == headerLength)
		{
			// P3 of a header-only command is its Le; masking with FF reads 80 to FF as 128 to 255.
			byte length = Integer.valueOf(commandString.substring(headerHexEnd, leHexEnd), 16).byteValue();
			int intLength = length & 0xFF;
			// Le is raised by 8 for the seed and MAC in the reply: 20 hex (32 bytes) is sent as 28
			// hex (40); Le 00 is left as is.
			if (intLength > maxChunkLength)
				throw new Exception("Le can't be larger than 247 bytes!");
			else if (intLength > 0)
			{
				intLength += (randomLength + macLength);
				tempString = HexUtil.toHex(intLength);
				commandString = commandString.substring(0, headerHexEnd) + tempString;
			}

			// Header-only commands carry no data, so they go out without a MAC.
			resString = HexUtil.bytesToHex(seService.transmit(HexUtil.hexToBytes(commandString)));

			if (resString != null)
			{
				if (resString.length() == (statusLength * 2))
				{
					if (getSw1(resString).equals("61") || getSw1(resString).equals("62"))
					{
						tempHex = "";
						while (getSw1(resString).equals("61") || getSw1(resString).equals("62"))
						{
							if (getSw1(resString).equals("61"))
							{
								resString = HexUtil.bytesToHex(seService.transmit(HexUtil
										.hexToBytes(getClassByte(commandString) + "C00000"
												+ getSw2(resString))));
							}
							else if (getSw1(resString).equals("62"))
							{
								resString = HexUtil.bytesToHex(seService.transmit(HexUtil
										.hexToBytes(getClassByte(commandString) + "C10000"
												+ getSw2(resString))));
							}

							// A bare status word ends the chain and is returned as is, without a
							// MAC check.
							if (resString == null)
								throw new Exception("Card response error!");
							else if (resString.length() == (statusLength * 2))
								return HexUtil.hexToBytes(resString);

							if (verifyMac(resString))
								tempHex = tempHex + stripMac(resString);
							else
								throw new Exception("Verify Mac failed!");
						}

						// Data from each verified piece, then the last status word.
						tempHex = tempHex + getStatusWord(resString);
						return HexUtil.hexToBytes(tempHex);
					}
					else if (getSw1(resString).equals("6C"))
					{
						// Resent with the Le from SW2; this reply's status word is held in
						// tempString and added after the data at the end.
						tempHex = commandString.substring(0, headerHexEnd) + getSw2(resString);
						resString = HexUtil.bytesToHex(seService.transmit(HexUtil
								.hexToBytes(tempHex)));

						if (resString == null)
							throw new Exception("Card response error!");
						else if (resString.length() == (statusLength * 2))
							return HexUtil.hexToBytes(resString);

						// The status word is saved before the MAC is stripped with it, to be
						// appended at the end.
						tempString = getStatusWord(resString);
						if (verifyMac(resString))
							tempHex = stripMac(resString);
						else
							throw new Exception("Verify Mac failed!");
					}
					else
						return HexUtil.hexToBytes(resString);
				}
				else if (resString.length() > ((randomLength + macLength + statusLength) * 2))
				{
					tempString = getStatusWord(resString);
					if (verifyMac(resString))
						tempHex = stripMac(resString);
					else
						throw new Exception("Verify Mac failed!");
				}
				else
					throw new Exception("Card response error!");
			}
			else
				throw new Exception("Card response error!");
		}
		else
		{
			// Commands with data are sent with seed and MAC added by appendMac.
			resString = HexUtil.bytesToHex(seService.transmit(HexUtil.hexToBytes(appendMac(commandString))));
			if (resString != null)
			{
				if (resString.length() == (statusLength * 2))
				{
					if (getSw1(resString).equals("61") || getSw1(resString).equals("62"))
					{
						tempHex = "";
						while (getSw1(resString).equals("61") || getSw1(resString).equals("62"))
						{
							if (getSw1(resString).equals("61"))
							{
								resString = HexUtil.bytesToHex(seService.transmit(HexUtil
										.hexToBytes(getClassByte(commandString) + "C00000"
												+ getSw2(resString))));
							}
							else if (getSw1(resString).equals("62"))
							{
								resString = HexUtil.bytesToHex(seService.transmit(HexUtil
										.hexToBytes(getClassByte(commandString) + "C10000"
												+ getSw2(resString))));
							}

							if (resString == null)
								throw new Exception("Card response error!");

							if (resString.length() == (statusLength * 2))
								return HexUtil.hexToBytes(resString);

							if (verifyMac(resString))
								tempHex = tempHex + stripMac(resString);
							else
								throw new Exception("Verify Mac failed!");
						}

						// After the 61 and 62 chain, further blocks are fetched with C1 Le 00
						// while the reply still carries data and 9000.
						while ((resString.length() > ((randomLength + macLength + statusLength) * 2))
								&& getStatusWord(resString).equals("9000"))
						{
							resString = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandString) + "C1000000")));

							if (resString == null)
								throw new Exception("Card response error!");
							else if (getSw1(resString).equals("6C"))
							{
								resString = HexUtil.bytesToHex(seService.transmit(HexUtil
										.hexToBytes(getClassByte(commandString) + "C1000000"
												+ getSw2(resString))));

								if (resString == null)
									throw new Exception("Card response error!");
							}
							else if (resString.length() == (statusLength * 2))
								break;

							if (verifyMac(resString))
								tempHex = tempHex + stripMac(resString);
							else
								throw new Exception("Verify Mac failed!");
						}

						tempHex = tempHex + getStatusWord(resString);
						return HexUtil.hexToBytes(tempHex);
					}
					else if (getSw1(resString).equals("6C"))
					{
						tempHex = commandString.substring(0, headerHexEnd) + getSw2(resString);
						resString = HexUtil.bytesToHex(seService.transmit(HexUtil
								.hexToBytes(tempHex)));

						if (resString == null)
							throw new Exception("Card response error!");
						else if (resString.length() == (statusLength * 2))
							return HexUtil.hexToBytes(resString);

						tempString = getStatusWord(resString);
						if (verifyMac(resString))
							tempHex = stripMac(resString);
						else
							throw new Exception("Verify Mac failed!");

						tempHex = tempHex + tempString;
						return HexUtil.hexToBytes(tempHex);
					}
					else
						return HexUtil.hexToBytes(resString);
				}
				else if ((resString.length() > ((randomLength + macLength + statusLength) * 2))
						&& (resString.length() <= ((maxResponseLength + statusLength) * 2)))
				{
					tempHex = "";
					while ((resString.length() > ((randomLength + macLength + statusLength) * 2))
							&& getStatusWord(resString).equals("9000"))
					{
						if (verifyMac(resString))
							tempHex = tempHex + stripMac(resString);
						else
							throw new Exception("Verify Mac failed!");

						resString = HexUtil.bytesToHex(seService.transmit(HexUtil
								.hexToBytes(getClassByte(commandString) + "C1000000")));

						if (resString == null)
							throw new Exception("Card response error!");
						else if (getSw1(resString).equals("6C"))
						{
							resString = HexUtil.bytesToHex(seService.transmit(HexUtil
									.hexToBytes(getClassByte(commandString) + "C1000000"
											+ getSw2(resString))));

							if (resString == null)
								throw new Exception("Card response error!");
						}
					}

					tempHex = tempHex + getStatusWord(resString);
					return HexUtil.hexToBytes(tempHex);
				}
				else if (resString.length() > ((maxResponseLength + statusLength) * 2))
				{
					String resChunk = null;

					// Long responses carry one MAC per block
					tempHex = "";
					// The reply is split into 256-byte blocks, each with its own seed and MAC;
					// 9000 is added to full blocks so verifyMac finds them before a status word.
					for (int i = 0; i < (resString.length() - (statusLength * 2)); i += (maxBlockField * 2))
					{
						// A full block needs 512 hex chars before the real status word; the last
						// piece keeps that status word.
						if ((i + (maxBlockField * 2)) <= resString.length() - (statusLength * 2))
							resChunk = resString.substring(i, i + (maxBlockField * 2))
									+ "9000";
						else
							resChunk = resString.substring(i);

						if (verifyMac(resChunk))
						{
							// Each piece loses its last 10 bytes: 258 bytes of a full block give
							// 248 of data, and a last piece of 46 bytes gives 36.
							tempHex = tempHex
									+ resChunk.substring(0, resChunk.length()
											- ((randomLength + macLength + statusLength) * 2));
						}
						else
							throw new Exception("Verify Mac failed!");
					}

					tempHex = tempHex + getStatusWord(resString);
					return HexUtil.hexToBytes(tempHex);
				}
				else
					throw new Exception("Card response error!");
			}
			else
				throw new Exception("Card response error!");
		}

		// Reached from the header-only branch: verified data, then the status word saved in
		// tempString.
		tempHex = tempHex + tempString;
		return HexUtil.hexToBytes(tempHex);
	}


	private String getClassByte(String command)
	{
		// Shorter than a header gives an empty class byte, and the follow-up command then starts
		// at INS.
		if (command.length() < (headerLength * 2))
			return "";

		return command.substring(0, 2);
	}


	/**
	 * The last two bytes of a reply are its status word; a reply shorter than that gives an empty
	 * string.
	 */
	private String getStatusWord(String command)
	{
		if (command.length() < (statusLength * 2))
			return "";

		return command.substring(command.length() - (statusLength * 2));
	}


	private String getSw1(String command)
	{
		if (command.length() < (statusLength * 2))
			return "";

		// SW1 is the first of those two bytes, such as 61 in 6120.
		return command.substring(command.length() - (statusLength * 2),
				(command.length() - (statusLength * 2)) + 2);
	}


	private String getSw2(String command)
	{
		if (command.length() < (statusLength * 2))
			return "";

		// SW2 is the last byte, such as 20 in 6120, used as the Le of the next command.
		return command.substring((command.length() - (statusLength * 2)) + 2);
	}


	private String stripStatusWord(String command)
	{
		if (command.length() < (statusLength * 2))
			return "";

		return command.substring(0, command.length() - (statusLength * 2));
	}


	private String stripMac(String command)
	{
		// Removes seed, MAC and status word, the last 10 bytes; a reply shorter than that gives an
		// empty string.
		if (command.length() < ((randomLength + macLength + statusLength) * 2))
			return "";

		command = command.substring(0, command.length()
				- (((randomLength + macLength) + statusLength) * 2));

		return command;
	}
}
