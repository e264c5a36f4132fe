// Stand-in for a device: the SIM card with its OTI applet. Not a card OS: it answers the APDUs that the two
// Card classes send (secure messaging under CLA B0, plain under CLA 80), computing every result with the JDK
// and BouncyCastle. A test inserts one card in SimCard.inserted, where the Open Mobile API reader "SIM1" and
// the TelephonyManager shadow find it.
package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class SimCard
{
	// The card in the phone, if any
	public static volatile SimCard inserted = null;

	private static final SecureRandom random = new SecureRandom();
	private static final BouncyCastleProvider bc = new BouncyCastleProvider();
	private static final int MAX_BLOCK = 248;

	/**
	 * Every SimCard gives this same ATR, whereas a real card sends its own in its answer to reset.
	 */
	public final byte[] atr = { 0x3B, 0x02, 0x14, 0x50 };
	public final String info;

	private final byte[] aid;
	private final int otiType;
	private final Map<Integer, Secret> pins = new HashMap<Integer, Secret>();
	private final Map<Integer, Secret> puks = new HashMap<Integer, Secret>();
	private final Set<Integer> verified = new HashSet<Integer>();
	private final Map<Integer, byte[]> fileInfo = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> fileData = new HashMap<Integer, byte[]>();
	private final Map<Integer, Object> keys = new HashMap<Integer, Object>();
	private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
	private byte[] macKey = new byte[16];
	private byte[] pinKey = new byte[16];
	private byte[] sm2Id = "1234567812345678".getBytes();
	private byte[] sm2Curve;
	/**
	 * One selected file serves the whole card, so every channel sees another's SELECT, whereas ISO
	 * 7816-4 keeps a current file per logical channel.
	 */
	private Integer selected = null;
	private boolean secure;

	private static class Secret
	{
		byte[] value;
		int tries = 3;

		Secret(String hex)
		{
			value = Hex.decode(hex);
		}
	}

	// pins and puks: id -> value, in hex as Card sends them
	public SimCard(String aid, int otiType, Map<Integer, String> pins, Map<Integer, String> puks)
	{
		this.aid = Hex.decode(aid);
		this.otiType = otiType;
		for (Map.Entry<Integer, String> pin : pins.entrySet())
			this.pins.put(pin.getKey(), new Secret(pin.getValue()));
		for (Map.Entry<Integer, String> puk : puks.entrySet())
			this.puks.put(puk.getKey(), new Secret(puk.getValue()));
		info = Hex.toHexString(randomBytes(8)).toUpperCase();

		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		ECCurve curve = sm2.getCurve();
		ECPoint g = sm2.getG().normalize();
		sm2Curve = concat(unsigned(curve.getField().getCharacteristic()), unsigned(curve.getA().toBigInteger()),
				unsigned(curve.getB().toBigInteger()), unsigned(sm2.getN()), unsigned(g.getAffineXCoord().toBigInteger()),
				unsigned(g.getAffineYCoord().toBigInteger()));
	}

	public boolean hasApplet(byte[] aid)
	{
		return Arrays.equals(this.aid, aid);
	}

	public synchronized byte[] transmit(byte[] apdu)
	{
		if (apdu == null || apdu.length < 5)
			return sw(0x6700);

		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : null;
		int le = data == null ? apdu[4] & 0xFF : 0;
		byte[] rand = null;

		secure = (apdu[0] & 0xFF) == 0xB0;
		// Data must fill exactly the Lc byte, so a command carrying both data and an Le byte, an
		// ISO 7816-4 case 4 APDU, gets 6700 here, as does any extended-length command.
		if (data != null && data.length != (apdu[4] & 0xFF))
			return sw(0x6700);
		if (secure && data != null)
		{
			if (data.length < 8)
				return sw(0x6700);
			rand = Arrays.copyOfRange(data, data.length - 8, data.length - 4);
			byte[] mac = Arrays.copyOfRange(data, data.length - 4, data.length);
			data = Arrays.copyOf(data, data.length - 8);
			if (!Arrays.equals(mac(data, rand), mac))
				return sw(0x6988);
		}
		if (secure && le > 0)
			le -= 8;

		byte[] answer;
		try
		{
			answer = run(ins, p1, p2, data, le, rand);
		}
		catch (Exception e)
		{
			answer = sw(0x6F00);
		}

		if (!secure || answer.length == 2)
			return answer;

		// Secure messaging: each block of data is followed by a fresh rand and the MAC over that block
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < answer.length - 2; offset += MAX_BLOCK)
		{
			byte[] block = Arrays.copyOfRange(answer, offset, Math.min(offset + MAX_BLOCK, answer.length - 2));
			byte[] blockRand = randomBytes(4);
			out.write(block, 0, block.length);
			out.write(blockRand, 0, 4);
			out.write(mac(block, blockRand), 0, 4);
		}
		out.write(answer, answer.length - 2, 2);
		return out.toByteArray();
	}

	private byte[] run(int ins, int p1, int p2, byte[] data, int le, byte[] rand) throws Exception
	{
		switch (ins)
		{
		case 0xF2:
			return fixed(new byte[] { (byte) otiType }, le);
		case 0xC1:
			return sw(0x9000);
		case 0xFF:
			return cardInfo(le);
		case 0x20:
		case 0x24:
		case 0x2C:
			return pin(ins, p1, p2, data, rand);
		case 0xE0:
		case 0xA4:
		case 0x04:
		case 0xB1:
		case 0xB0:
		case 0xD6:
			return file(ins, (p1 << 8) | p2, data, le);
		case 0xFE:
			return ok(randomBytes(le));
		case 0xFB:
			return keyGen(p1, data);
		case 0xF8:
			return sm2Settings(p1, p2, data, le);
		case 0xFC:
		case 0xFD:
		case 0xF9:
		case 0xF7:
		case 0xF6:
			if (p2 == 0 || p2 == 1)
				chain.reset();
			chain.write(data);
			if (p2 == 1 || p2 == 2)
				return sw(0x9000);
			byte[] whole = chain.toByteArray();
			chain.reset();
			return calc(ins, p1, whole);
		default:
			return sw(0x6D00);
		}
	}

	private byte[] cardInfo(int le) throws Exception
	{
		byte[] serial = Hex.decode(info);
		if (!secure)
			return fixed(serial, le);
		if (le != 32 + serial.length)
			return wrongLength(32 + serial.length);

		macKey = randomBytes(16);
		pinKey = randomBytes(16);
		return ok(concat(macKey, pinKey, serial));
	}

	private byte[] pin(int ins, int p1, int p2, byte[] data, byte[] rand) throws Exception
	{
		boolean puk = ins == 0x2C || (ins == 0x24 && p1 == 1);
		Secret secret = puk ? puks.get(p2) : pins.get(p2);
		if (secret == null)
			return sw(0x6A88);
		if (ins != 0x24 && p1 == 1)
			return sw(0x63C0 | secret.tries);

		byte[] first, second = null;
		if (rand == null && ins == 0x20)
			first = data;
		else
		{
			byte[] block = rand == null ? data : des3(Cipher.DECRYPT_MODE, deriveKey(pinKey, rand), data);
			first = Arrays.copyOfRange(block, 1, 1 + block[0]);
			int next = 1 + block[0];
			if (ins != 0x20)
				second = Arrays.copyOfRange(block, next + 1, next + 1 + block[next]);
		}

		if (secret.tries == 0)
			return sw(0x6983);
		if (!Arrays.equals(first, secret.value))
		{
			secret.tries--;
			return sw(secret.tries == 0 ? 0x6983 : 0x63C0 | secret.tries);
		}
		secret.tries = 3;
		if (ins == 0x20)
			verified.add(p2);
		else if (ins == 0x24)
			secret.value = second;
		else
		{
			Secret unblocked = pins.get(p2);
			unblocked.value = second;
			unblocked.tries = 3;
		}
		return sw(0x9000);
	}

	private byte[] file(int ins, int p1p2, byte[] data, int le)
	{
		if (ins == 0xE0)
		{
			int fid = u16(data, 0);
			if (fileInfo.containsKey(fid))
				return sw(0x6F88);
			fileInfo.put(fid, data.clone());
			fileData.put(fid, new byte[u16(data, 3)]);
			return sw(0x9000);
		}
		if (ins == 0xB1)
			return fileInfo.containsKey(p1p2) ? fixed(fileInfo.get(p1p2), le) : sw(0x6A82);
		if (ins == 0xA4 || ins == 0x04)
		{
			int fid = u16(data, 0);
			if (!fileInfo.containsKey(fid))
				return sw(0x6A82);
			if (ins == 0xA4)
				selected = fid;
			else
			{
				fileInfo.remove(fid);
				fileData.remove(fid);
				if (Integer.valueOf(fid).equals(selected))
					selected = null;
			}
			return sw(0x9000);
		}

		if (selected == null)
			return sw(0x6986);
		byte[] content = fileData.get(selected);
		int length = ins == 0xB0 ? le : data.length;
		if (p1p2 + length > content.length)
			return sw(0x6B00);
		if (!allowed(fileInfo.get(selected)[ins == 0xB0 ? 5 : 6]))
			return sw(0x6983);
		if (ins == 0xB0)
			return ok(Arrays.copyOfRange(content, p1p2, p1p2 + length));
		System.arraycopy(data, 0, content, p1p2, length);
		return sw(0x9000);
	}

	// ALWAYS allows, NEVER refuses, PINn_ALLOW allows once one of those PINs was verified
	private boolean allowed(byte condition)
	{
		if (condition == 0)
			return true;
		if ((condition & 0x80) != 0)
			return false;
		for (int id : verified)
		{
			if ((condition & (1 << (id - 1))) != 0)
				return true;
		}
		return false;
	}

	private byte[] keyGen(int p1, byte[] data) throws Exception
	{
		if (p1 == 1 || p1 == 2)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(p1 == 1 ? 1024 : 2048, random);
			KeyPair pair = generator.generateKeyPair();
			keys.put(u16(data, 0), pair.getPublic());
			keys.put(u16(data, 2), pair.getPrivate());
		}
		else if (p1 == 3)
		{
			ECKeyPairGenerator generator = new ECKeyPairGenerator();
			generator.init(new ECKeyGenerationParameters(sm2Domain(), random));
			AsymmetricCipherKeyPair pair = generator.generateKeyPair();
			keys.put(u16(data, 0), pair);
			keys.put(u16(data, 2), pair);
		}
		else if (p1 >= 4 && p1 <= 7)
			keys.put(u16(data, 0), randomBytes(p1 == 5 ? 8 : 16));
		else
			return sw(0x6A86);
		return sw(0x9000);
	}

	private byte[] sm2Settings(int p1, int p2, byte[] data, int le)
	{
		if (p2 == 1 && p1 == 0)
			sm2Id = data.clone();
		else if (p2 == 2 && p1 == 0)
		{
			if (data.length != 192)
				return sw(0x6700);
			sm2Curve = data.clone();
		}
		else if (p1 == 1 && (p2 == 1 || p2 == 2))
			return fixed(p2 == 1 ? sm2Id : sm2Curve, le);
		else
			return sw(0x6A86);
		return sw(0x9000);
	}

	private byte[] calc(int ins, int p1, byte[] whole) throws Exception
	{
		if (ins == 0xF6)
			return ok(whole);
		if (ins == 0xFC)
		{
			String[] names = { null, "SHA-1", "SHA-256", "SM3" };
			return p1 >= 1 && p1 <= 3 ? ok(MessageDigest.getInstance(names[p1], bc).digest(whole)) : sw(0x6A86);
		}
		if (ins == 0xFD)
			return cipher(p1, whole);

		Object key = keys.get(u16(whole, 0));
		byte[] input = Arrays.copyOfRange(whole, 2, whole.length);
		if (ins == 0xF9)
		{
			if (!(key instanceof Key))
				return sw(0x6A82);
			Cipher rsa = Cipher.getInstance(p1 == 0 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
			rsa.init(key instanceof PublicKey ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, (Key) key);
			return ok(rsa.doFinal(input));
		}

		if (!(key instanceof AsymmetricCipherKeyPair))
			return sw(0x6A82);
		ECPublicKeyParameters publicKey = (ECPublicKeyParameters) ((AsymmetricCipherKeyPair) key).getPublic();
		ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) ((AsymmetricCipherKeyPair) key).getPrivate();
		SM2Engine engine = new SM2Engine();
		switch (p1)
		{
		case 1:
			engine.init(true, new ParametersWithRandom(publicKey, random));
			return ok(engine.processBlock(input, 0, input.length));
		case 2:
			engine.init(false, privateKey);
			return ok(engine.processBlock(input, 0, input.length));
		case 3:
		case 4:
			return ok(sign(privateKey, p1 == 3 ? input : sm2Hash(publicKey, input)));
		case 5:
		case 6:
			byte[] message = Arrays.copyOf(input, input.length - 64);
			byte[] signature = Arrays.copyOfRange(input, input.length - 64, input.length);
			return sw(verify(publicKey, p1 == 5 ? message : sm2Hash(publicKey, message), signature) ? 0x9000 : 0x6988);
		default:
			return sw(0x6A86);
		}
	}

	// P1: algorithm (P1 >> 3: SM4, DES, 3DES, AES), CBC (4), decrypt (2), key from a key file (1)
	private byte[] cipher(int p1, byte[] whole) throws Exception
	{
		int algorithm = p1 >> 3;
		if (algorithm > 3)
			return sw(0x6A86);
		String name = new String[] { "SM4", "DES", "DESede", "AES" }[algorithm];
		int keyLength = algorithm == 1 ? 8 : 16;
		int ivLength = algorithm == 1 || algorithm == 2 ? 8 : 16;

		byte[] key;
		int offset;
		if ((p1 & 1) != 0)
		{
			Object stored = keys.get(u16(whole, 0));
			if (!(stored instanceof byte[]) || ((byte[]) stored).length != keyLength)
				return sw(0x6A82);
			key = (byte[]) stored;
			offset = 2;
		}
		else
		{
			key = Arrays.copyOf(whole, keyLength);
			offset = keyLength;
		}

		int mode = (p1 & 2) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
		boolean cbc = (p1 & 4) != 0;
		Cipher cipher = Cipher.getInstance(name + (cbc ? "/CBC" : "/ECB") + "/NoPadding", bc);
		if (cbc)
		{
			cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(whole, offset, ivLength));
			offset += ivLength;
		}
		else
			cipher.init(mode, new SecretKeySpec(key, name));
		return ok(cipher.doFinal(whole, offset, whole.length - offset));
	}

	private ECDomainParameters sm2Domain()
	{
		BigInteger[] v = new BigInteger[6];
		for (int i = 0; i < 6; i++)
			v[i] = new BigInteger(1, Arrays.copyOfRange(sm2Curve, i * 32, i * 32 + 32));
		ECCurve curve = new ECCurve.Fp(v[0], v[1], v[2], v[3], BigInteger.ONE);
		return new ECDomainParameters(curve, curve.createPoint(v[4], v[5]), v[3]);
	}

	// SM3(Z || message), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), as SM2 signs a message
	private byte[] sm2Hash(ECPublicKeyParameters publicKey, byte[] message)
	{
		ECDomainParameters domain = publicKey.getParameters();
		ECPoint g = domain.getG().normalize(), q = publicKey.getQ().normalize();
		int bits = sm2Id.length * 8;
		byte[] z = sm3(new byte[] { (byte) (bits >> 8), (byte) bits }, sm2Id,
				unsigned(domain.getCurve().getA().toBigInteger()), unsigned(domain.getCurve().getB().toBigInteger()),
				unsigned(g.getAffineXCoord().toBigInteger()), unsigned(g.getAffineYCoord().toBigInteger()),
				unsigned(q.getAffineXCoord().toBigInteger()), unsigned(q.getAffineYCoord().toBigInteger()));
		return sm3(z, message);
	}

	private static byte[] sm3(byte[]... parts)
	{
		SM3Digest digest = new SM3Digest();
		for (byte[] part : parts)
			digest.update(part, 0, part.length);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	// SM2 signature r || s over a hash e
	private byte[] sign(ECPrivateKeyParameters key, byte[] hash)
	{
		ECDomainParameters domain = key.getParameters();
		BigInteger n = domain.getN(), e = new BigInteger(1, hash), d = key.getD();
		while (true)
		{
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger r = e.add(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n))
				continue;
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0)
				return concat(unsigned(r), unsigned(s));
		}
	}

	private boolean verify(ECPublicKeyParameters key, byte[] hash, byte[] signature)
	{
		ECDomainParameters domain = key.getParameters();
		BigInteger n = domain.getN();
		BigInteger r = new BigInteger(1, Arrays.copyOf(signature, 32));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
		BigInteger t = r.add(s).mod(n);
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0)
			return false;
		ECPoint point = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, key.getQ(), t).normalize();
		return new BigInteger(1, hash).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	// The MAC of secure messaging: DES-CBC under a key derived from the MAC key and rand, over data || 80 00..
	private byte[] mac(byte[] data, byte[] rand)
	{
		try
		{
			byte[] padded = new byte[(data.length / 8 + 1) * 8];
			System.arraycopy(data, 0, padded, 0, data.length);
			padded[data.length] = (byte) 0x80;
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(deriveKey(macKey, rand), 8), "DES"),
					new IvParameterSpec(new byte[8]));
			byte[] out = des.doFinal(padded);
			return Arrays.copyOfRange(out, out.length - 8, out.length - 4);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// A session key: two-key 3DES of 00000000 || rand and its inverse, under the MAC key or the PIN key
	private static byte[] deriveKey(byte[] base, byte[] rand) throws Exception
	{
		byte[] seed = new byte[16];
		System.arraycopy(rand, 0, seed, 4, 4);
		for (int i = 0; i < 8; i++)
			seed[8 + i] = (byte) ~seed[i];
		return des3(Cipher.ENCRYPT_MODE, base, seed);
	}

	private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
		return cipher.doFinal(data);
	}

	private byte[] fixed(byte[] data, int le)
	{
		// Only an Le equal to the data length is answered; any other, 00 included, gets 6Cxx,
		// while ISO 7816-4 reads Le 00 as a request for up to 256 bytes.
		return le == data.length ? ok(data) : wrongLength(data.length);
	}

	private byte[] wrongLength(int exact)
	{
		return new byte[] { 0x6C, (byte) (exact + (secure ? 8 : 0)) };
	}

	private static byte[] ok(byte[] data)
	{
		return concat(data, sw(0x9000));
	}

	private static byte[] sw(int sw)
	{
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static int u16(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static byte[] unsigned(BigInteger value)
	{
		return BigIntegers.asUnsignedByteArray(32, value);
	}

	private static byte[] randomBytes(int length)
	{
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
