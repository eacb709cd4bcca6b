/*
 * Static helper that hashes a string's UTF-8 bytes with MD5 and hex-encodes the digest through
 * Utils.
 */
package cn.alvarex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.alvarex.otherModem.common.Utils;

/**
 * Helpers for the SMS channel registration.
 */
public class GatewayClient {

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
	 */
	public static String getMD5(String text) throws UnsupportedEncodingException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen; it is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return Utils.byteArr2HexStr(md.digest(text.getBytes("UTF-8")));
	}
}
