/*
 * Wraps DesUtils encrypt and decrypt in static helpers and creates a new DesUtils on each call.
 * Any failure becomes an IllegalArgumentException that keeps the cause, so callers need no throws
 * clause.
 */
package cn.alvarex.crypto;

import cn.alvarex.otherModem.common.DesUtils;

/**
 * Reversible scrambling of the database passwords stored in the configuration (db1.enc=1):
 * DES through DesUtils, written as hex.
 */
public class PwdConf {

	public static String encPwd(String pwd) {
		try {
			return new DesUtils().encrypt(pwd);
		} catch (Exception e) {
			throw new IllegalArgumentException("密码加密失败", e);
		}
	}

	public static String decPwd(String pwd) {
		try {
			return new DesUtils().decrypt(pwd);
		} catch (Exception e) {
			throw new IllegalArgumentException("密码解密失败", e);
		}
	}
}
