/*
 * Encrypts and decrypts with DES, turning ciphertext into lowercase hex text and back. The
 * constructor fits the key string into an 8-byte DES key and builds one cipher for each direction.
 * String encrypt turns text into bytes, encrypts them, and hex-encodes the result. String decrypt
 * undoes each step in reverse order.
 */
package cn.alvarex.otherModem.common;


import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**<pre>
 * Des加解密.
 * Security: javax.crypto.Cipher类是JCE的主要实现类，用于执行加密和解密操作。
 * SecretKey对象把用户提供的“密钥初始化材料”（密钥）与密钥算法相关联。
 * </pre>
 */
public class DesUtils {
    private static String defaultKey = "CHANGEME";
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    /**
     * Byte array to hex string.
     */
    public static String byteArr2HexStr(byte[] arrByte) throws Exception {
        int iLen = arrByte.length;
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++) {
            int intTmp = arrByte[i];
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }
    /**
     * Hex string to byte array.
     */
    public static byte[] hexStr2ByteArr(String strIn) throws Exception {
        // The input must have an even length. With an odd length, the last two-character read runs
        // past the array and throws. For example, "0aff" → {10, -1}.
        byte[] arrB = strIn.getBytes();
        int iLen = arrB.length;
        //两个字符表示一个字节，所以字节数组长度是字符串长度除以2
        byte[] arrOut = new byte[iLen / 2];
        for (int i = 0; i < iLen; i = i + 2) {
            String strTmp = new String(arrB, i, 2);
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }
    /**
     * Constructor.
     */
    public DesUtils() throws Exception {
    	this(defaultKey);
    }
    /**
     * Constructor.
     */
    public DesUtils(String strKey) throws Exception {
        Security.addProvider(Security.getProvider("SunJCE"));
        Key key = getKey(strKey.getBytes());
        // The bare "DES" name leaves mode and padding to the provider, which for SunJCE is ECB
        // with PKCS5 padding. Encrypt and decrypt must use the same setting.
        encryptCipher = Cipher.getInstance("DES");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance("DES");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }
    /**
     * Byte encrypt.
     */
    public byte[] encrypt(byte[] arrB)  throws Exception {
        return encryptCipher.doFinal(arrB);
    }
    /**
     * String encrypt.
     */
    public String encrypt(String strIn)  throws Exception {
        // getBytes() and new String() in decrypt both use the platform default charset. Text
        // encrypted on one machine decodes correctly only where that charset matches.
        return byteArr2HexStr(encrypt(strIn.getBytes()));
    }
    /**
     * Byte decrypt.
     */
    public byte[] decrypt(byte[] arrB)  throws Exception {
        return decryptCipher.doFinal(arrB);
    }
    /**
     * String decrypt.
     */
    public String decrypt(String strIn)  throws Exception {
        return new String(decrypt(hexStr2ByteArr(strIn)));
    }
    /**
     * Generate Key.
     */
    private Key getKey(byte[] arrBTmp)  throws Exception {
        // Key bytes are copied into a fixed 8-byte array. A shorter key leaves the rest as zeros,
        // and a longer key is cut at 8 bytes, so two keys sharing the same first 8 bytes produce
        // the same cipher.
        byte[] arrB = new byte[8]; // 创建一个空的8位字节数组（默认值为0）

        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
            arrB[i] = arrBTmp[i]; // 将原始字节数组转换为8位
        }
        // 生成密钥
        Key key = new SecretKeySpec(arrB, "DES");
        return key;
    }
}
