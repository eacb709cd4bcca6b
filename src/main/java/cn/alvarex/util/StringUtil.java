package cn.alvarex.util;

public class StringUtil {
  /*
     for each character of supertrim in turn, strips it once from the end and once
     from the start of beforeTrim; on error the original string is returned
   */
  public static String supertrim(String beforeTrim, String supertrim) {
    String temp1 = new String(beforeTrim);
    int iteamAt=0;
    try {
      for (int j = 0; j < supertrim.length(); j++) {
        // For each character, at most one strip from the end, then one from the start. For example
        // ("xabx", "x") gives "ab".
        if (temp1.charAt(temp1.length() - 1) == supertrim.charAt(j)) {
          temp1 = temp1.substring(0, temp1.length() - 1);
        }
        iteamAt = temp1.length();
        if (iteamAt == 0)
          return "";
        if (temp1.charAt(0) == supertrim.charAt(j)) {
          if (iteamAt <= 1)
            return "";
          else {
            temp1 = temp1.substring(1, temp1.length());
          }
        }
      } //end of for
    } catch (Exception ex) {
      // An empty beforeTrim makes charAt throw, so the original string is returned.
      temp1 = beforeTrim;
    }

    return temp1;
  }

}
