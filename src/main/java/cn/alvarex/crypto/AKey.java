/*
 * Abstract holder of one javax.crypto SecretKey, set once by a subclass constructor, plus a static
 * helper that turns decrypted bytes into UTF-8 text.
 */
package cn.alvarex.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

/**
 * A symmetric key that KeyManager holds for one originator.
 */
public abstract class AKey {

	private SecretKey key;

	protected AKey(SecretKey key) {
		this.key = key;
	}

	public SecretKey getKey() {
		return key;
	}

	/**
	 * Decrypted message bytes as text (UTF-8).
	 */
	public static String asString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
