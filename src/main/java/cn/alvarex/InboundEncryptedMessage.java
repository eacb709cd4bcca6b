/*
 * Inbound binary SMS whose payload is decrypted with the key that KeyManager holds for the
 * sender's number.
 */
package cn.alvarex;

import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.crypto.AKey;
import cn.alvarex.crypto.KeyManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class InboundEncryptedMessage extends InboundBinaryMessage {
	private static final long serialVersionUID = 2L;
	
	public InboundEncryptedMessage(SmsDeliveryPdu pdu, int memIndex, String memLocation, String gatewayId) {
		super(pdu, memIndex, memLocation, gatewayId);
	}

	/**
	 * Each successful call replaces the stored data bytes with the decrypted result. After that,
	 * getDataBytes returns plaintext, and a second call decrypts that plaintext again.
	 */
	public String getDecryptedText() throws SendSMSException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {
		KeyManager keyManager = KeyManager.getInstance();
		// A missing key for the originator is treated as an unencrypted message and causes a
		// SendSMSException.
		if (keyManager.getKey(getOriginator()) != null) {
			byte[] data = keyManager.decrypt(getOriginator(), getDataBytes());
			this.setDataBytes( data );
			return AKey.asString(getDataBytes());
		} else {
			throw new SendSMSException("Message is not encrypted, have you defined the key in KeyManager?");
		}
	}
}
