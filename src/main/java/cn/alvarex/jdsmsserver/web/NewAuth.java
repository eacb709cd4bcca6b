/*
 * Static authorization checks layered over Authorize1. checkDevRegCode gives the status of a
 * registration code, and checkDeviceAuth combines a stored code with that check. getAuthorizeInfo
 * hides authorize_time for devices that fail it. lastCheckTime is a process-wide high-water mark:
 * updateAuthorizeTemp raises it and checkDevRegCode compares the clock against it.
 */
package cn.alvarex.jdsmsserver.web;

import org.apache.log4j.Logger;

/**
 * 设备授权 (注册码) 信息, 存储沿用 Authorize1 的 Derby 文件数据库 conf/authorize。 <br>
 * 注册码的格式与密钥不在本系统中, 因此任何注册码都不能通过校验: 未注册的手机只有 88 条的试用额度,
 * 没有授权记录的设备不能使用。
 */
public class NewAuth extends Authorize1 {

	private static Logger LOGGER = Logger.getRootLogger();

	/** 最近一次授权检查的系统时间, 用于发现系统时间被调回 */
	private static long lastCheckTime = 0L;

	/**
	 * 校验设备的注册码。
	 * 
	 * @return 1 有效; 2 已过期; 3 系统时间异常; 其它 无效
	 */
	public static int checkDevRegCode(String serialnum, String regcode) {
		// Example: if the last recorded check was at time 1000 and the clock now reads 900, status
		// 3 is returned.
		if (System.currentTimeMillis() < lastCheckTime) {
			LOGGER.warn("系统时间异常,注册无效！" + serialnum);
			return 3;
		}
		// 没有校验注册码所需的密钥, 注册码一律无效
		return 0;
	}

	/**
	 * 设备当前是否已授权: 必须有已保存的注册码, 且该注册码仍能通过校验 (不信任 isauthorize 字段)。
	 */
	public static boolean checkDeviceAuth(String serialnum) {
		try {
			String regcode = Authorize1.getAuthorizeInfo(serialnum, "regcode");
			if (regcode == null || regcode.trim().length() == 0) {
				return false;
			}
			return checkDevRegCode(serialnum, regcode) == 1;
		} catch (Exception e) {
			// Any lookup failure, such as a missing row, counts as not authorized.
			LOGGER.error("check device authorize failed", e);
			return false;
		}
	}

	/**
	 * 保存注册成功的设备 (isauthorize 为 1)。
	 */
	public static void saveAuthorize(String port, String serialnum, String regcode) throws Exception {
		saveAuthorize(port, serialnum, regcode, 1);
	}

	/**
	 * 记录本次授权检查的系统时间。
	 */
	public static void updateAuthorizeTemp() throws Exception {
		long now = System.currentTimeMillis();
		// The mark only moves forward, so setting the clock back never lowers it.
		if (now > lastCheckTime) {
			lastCheckTime = now;
		}
	}

	/**
	 * 同 Authorize1.getAuthorizeInfo, 但未授权的设备没有授权时间 (authorize_time 为 null)。
	 */
	public static String getAuthorizeInfo(String serialnum, String field) throws Exception {
		if ("authorize_time".equals(field) && !checkDeviceAuth(serialnum)) {
			return null;
		}
		return Authorize1.getAuthorizeInfo(serialnum, field);
	}
}
