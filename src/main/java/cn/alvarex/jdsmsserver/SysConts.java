/*
 * Shared constants: a spool data marker, operating system identifiers as separate bit values,
 * charset names and the platform file separator.
 */
package cn.alvarex.jdsmsserver;

public class SysConts {
	public static String SPOOL_FILE_DATA_START="<<MAIL-DATA>>";
	public static final int OS_WIN32=0x0001;
	public static final int OS_LINUX=0x0002;

	public static String New_InCharSet = "UTF-8";
	public static String New_FileCharSet = "UTF-8";
		
	public static final String FILE_SEPARATOR=System.getProperty("file.separator");
	
}
