/*
 * Keeps key/value authorization entries in one shared Properties object, loaded once from
 * ./conf/authorize.conf relative to the working directory when the class is first used.
 * setAuthorize and getAuthorize touch only memory. Changes reach the file only after save(), which
 * rewrites the whole file.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Authorize {
	private static Properties properties = null;
	private final static String AUTHORIZE_PATH = "./conf/authorize.conf";
	static {
		properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(AUTHORIZE_PATH);
			properties.load(fis);
		} catch (FileNotFoundException e) {
			Logger.getInstance().logError("授权文件不存在！", e, null);
			File file = new File(AUTHORIZE_PATH);
			try {
				file.createNewFile();
			} catch (IOException e1) {
				Logger.getInstance().logError("创建授权文件失败！", e, null);
			}
			Logger.getInstance().logInfo("创建授权文件成功！", null, null);
		} catch (IOException e) {
			Logger.getInstance().logError("加载设备授权信息失败！", e, null);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setAuthorize(String param, String objectid) {
		properties.setProperty(param, objectid);
	}

	public static String getAuthorize(String param) {
		// An unknown key gives an empty string rather than null.
		return properties.getProperty(param, "");
	}

	/**
	 * Stores every entry, replacing the file's previous contents; I/O errors propagate to the
	 * caller.
	 */
	public static void save() throws Exception {
		FileOutputStream fos = null;
		fos = new FileOutputStream(AUTHORIZE_PATH);
		properties.store(fos, "");
		fos.flush();
		fos.close();
	}
	
}
