/*
 * Prints the name of every subdirectory of the "accounts" folder under the working directory.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.SysConts;

import java.io.File;

public class TestModifyAddress {
	public static void main(String[] args) {
		
		String filePath = System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "accounts";
		
		File dir = new File(filePath);
		// listFiles returns null when the folder is missing, and the loop then fails.
		File dicList[] = dir.listFiles();
		for (File file : dicList) {
			if(file.isDirectory()) {
				System.out.println(file.getName());
			}
		}
	}
}
