/*
 * Holds shared settings: a spool data marker, platform ids, character set names and the platform
 * directory separator. It also has helpers that build paths from the MAILROOT and PERL_HOME
 * environment variables, each with any trailing separator removed.
 */
package cn.alvarex.util;

public class SysConts {

  /**当用到的数据为spool邮件系统,该参数为邮件文件头部与数据的分隔符*/
  public static String SPOOL_FILE_DATA_START = "<<MAIL-DATA>>";

  /**win32平台标识*/
  public static final int OS_WIN32 = 1;
  /**linux平台标识*/
  public static final int OS_LINUX = 2;

  /**从第一个写表单中读出的字符串使用的字符集*/
  public static String New_InCharSet="UTF-8";
  /**写入文件时使用的字符集*/
  public static String New_FileCharSet="UTF-8";

  /**目录分隔符*/
  public static final String FILE_SEPARATOR = System.getProperty("file.separator");

  /*
   * 取环境变量MAILROOT设定的值，发现没设定则抛异常，并打印堆栈，返回值的末尾不带目录分隔符
   */
  public static String mailRoot() {
    String s = System.getenv().get("MAILROOT");
    if (s == null) {
      try {
        throw new Exception("请配置MAILROOT环境变量");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // 统一风格，结尾不要分隔符
    if (s.endsWith(FILE_SEPARATOR)) {
      // Only one trailing separator is removed, so "/opt/mail/" becomes "/opt/mail".
      return s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static String perlbin() {
    String s = System.getenv().get("PERL_HOME");
    if (s == null) {
      try {
        throw new Exception("请配置PERL_HOME环境变量");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // 统一风格，结尾不要分隔符
    if (s.endsWith(FILE_SEPARATOR)) {
      s = s.substring(0, s.length() - 1);
    }
    // With "/" as separator, a PERL_HOME of "/opt/perl/" yields "/opt/perl/bin".
    return s + FILE_SEPARATOR + "bin";
  }

  public static void main(String[] args) throws Exception {
    System.out.println(perlbin());
  }
}
