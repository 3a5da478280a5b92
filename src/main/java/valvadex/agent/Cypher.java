package valvadex.agent;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, no padding) with the session key from the collector; encrypt pads with zeros to whole
 * blocks. hide XORs with the four bytes of hideKey, so it undoes itself. The dummy changes nothing.
 */
public class Cypher {

	public static final Cypher dummy = new Cypher();

	private SecretKeySpec key;
	private byte[] hideKey;

	private Cypher() {
	}

	public Cypher(byte[] secureKey, int hideKey) {
		this.key = new SecretKeySpec(secureKey, "AES");
		// Big-endian: the key's top byte XORs the first byte of every group of four.
		this.hideKey = new byte[] { (byte) (hideKey >>> 24), (byte) (hideKey >>> 16), (byte) (hideKey >>> 8), (byte) hideKey };
		run(Cipher.ENCRYPT_MODE, new byte[16], 0, 16); // rejects a key of a wrong length here
	}

	public byte[] encrypt(byte[] b) {
		if (key == null)
			return b;
		// Pads to a multiple of 16 bytes: 20 bytes become 32, 16 stay 16, 0 stays 0. The trailing
		// zeros cannot be told apart from data, so the reader needs the true length.
		byte[] padded = new byte[(b.length + 15) / 16 * 16];
		System.arraycopy(b, 0, padded, 0, b.length);
		return encryptBlock(padded);
	}

	public byte[] encryptBlock(byte[] b) {
		return key == null ? b : run(Cipher.ENCRYPT_MODE, b, 0, b.length);
	}

	/**
	 * With a key, len must be a multiple of 16; otherwise run throws IllegalStateException.
	 */
	public byte[] decrypt(byte[] b, int off, int len) {
		if (key == null) {
			byte[] out = new byte[len];
			System.arraycopy(b, off, out, 0, len);
			return out;
		}
		return run(Cipher.DECRYPT_MODE, b, off, len);
	}

	public byte[] hide(byte[] b) {
		if (hideKey == null || b == null)
			return b;
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			// i & 3 cycles through the four key bytes.
			out[i] = (byte) (b[i] ^ hideKey[i & 3]);
		}
		return out;
	}

	private byte[] run(int mode, byte[] b, int off, int len) {
		try {
			// A new Cipher on every call, so concurrent callers share no cipher state.
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, key);
			return c.doFinal(b, off, len);
		} catch (Exception e) {
			throw new IllegalStateException("AES failed: " + e, e);
		}
	}
}
