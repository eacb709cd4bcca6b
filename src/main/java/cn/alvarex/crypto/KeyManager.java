/*
 * Process-wide singleton that maps originator strings to AKey objects. decrypt looks up the key
 * for an originator and runs a new Cipher for that single call. Lookups are synchronized, but
 * decryption runs outside the lock on its own Cipher.
 */
package cn.alvarex.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Symmetric keys per originator (phone number) for encrypted inbound messages.
 */
public class KeyManager {

	private static final KeyManager instance = new KeyManager();

	private HashMap<String, AKey> keys = new HashMap<String, AKey>();

	private KeyManager() {
	}

	public static KeyManager getInstance() {
		return instance;
	}

	/**
	 * The key of originator, or null when none is registered.
	 */
	public synchronized AKey getKey(String originator) {
		return keys.get(originator);
	}

	/**
	 * Decrypts data with the key of originator, using the key's algorithm with its default mode.
	 */
	public byte[] decrypt(String originator, byte[] data) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {
		AKey key = getKey(originator);
		// A missing originator is reported as InvalidKeyException, not as null, so callers handle
		// it along with other key failures.
		if (key == null)
			throw new InvalidKeyException("No key for " + originator);
		// Only the algorithm name is passed, so the provider picks its default mode and padding.
		// The sender must have encrypted with those same defaults.
		Cipher cipher = Cipher.getInstance(key.getKey().getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, key.getKey());
		return cipher.doFinal(data);
	}
}
