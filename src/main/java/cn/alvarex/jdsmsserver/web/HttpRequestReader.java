/*
 * Collects request parameters into a map from each name to its list of values, in order of
 * appearance: the query string first, then the first line of the body. decode first turns each
 * percent escape into one char in the range 0–255, then rebuilds the bytes and reinterprets them
 * in the requested charset. This lets multibyte text encoded in any charset come out as correct
 * characters.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 函数说明
 * 用来读取HTTP请求多值的内容
 */

public class HttpRequestReader {
  /**
   * Maps each parameter name to an ArrayList of String values; a repeated name appends to its
   * existing list.
   */
  Hashtable params = new Hashtable();

  // 初始化
  public HttpRequestReader(HttpServletRequest httpservletrequest, String charest) throws IOException {
    // 调用parseParams()获取URL请求参数的内容
    parseParams(httpservletrequest.getQueryString(), charest);
    // 调用parseParams()获取POST请求参数的内容
    parseParams(httpservletrequest.getReader().readLine(), charest);
  }

  // 用来保证以默认编码URL编码解码出来的字符序列也可以以任何编码解码出来正确的字符序列
  public static String decode(String s, String enc) throws Exception {
    StringBuffer tmp = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
        switch (c)
        {
        case '+':
            tmp.append(' ');
            break;
        case '%':
            try {
                // The two hex digits after '%' become one char in the range 0–255, and i skips
                // past them. Non-hex digits raise IllegalArgumentException, which parseParams
                // rethrows as IOException.
                tmp.append((char)Integer.parseInt(s.substring(i+1,i+3),16));
                i+=2;
            } catch (NumberFormatException e) {
                 throw new IllegalArgumentException();
            } 
            break;
        default:
            tmp.append(c);
            break;
        }
    }
    // tmp是经URL编码解码后的字符串, 用从中取得每一个字节, 以新编码串方式猜测编码出来的字符
    byte bt[] = tmp.toString().getBytes("ISO-8859-1");
    return new String(bt, enc);
  }

  // 用来返回一个参数名所对应的第一个参数值
  // 当指定的参数名无与之对应的参数值时,返回null
  public String getParameter(String s) {
    // For "a=1&a=2", getParameter("a") returns "1".
    if (params != null && params.containsKey(s))
      return (String) ((ArrayList) params.get(s)).get(0);
    else
      return null;
  }

  // 用来返回所有的参数名
  // 如果没有参数,返回null对象
  public Enumeration getParameterNames() {
    if (params == null)
      return null;
    else
      return params.keys();
  }

  // 用来返回一个所有参数值
  public String[] getParameterValues(String s) {
    if (params != null && params.containsKey(s)) {
      ArrayList arraylist = (ArrayList) params.get(s);
      String as[] = new String[arraylist.size()];
      for (int i = 0; i < as.length; i++) {
        as[i] = (String) arraylist.get(i);
      }
      return as;
    }
    return null;
  }

  /**
   * 解析请求的参数
   * @param s (请求的参数)
   * @throws IOException
   */
  private void parseParams(String s, String charest) throws IOException {
    if (s == null)
      return;
    // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs.
    StringTokenizer stringtokenizer = new StringTokenizer(s, "&");
    try {
      do {
        if (!stringtokenizer.hasMoreTokens())
          break;
        String s2 = (String) stringtokenizer.nextToken();
        int i = s2.indexOf("=");
        String s3 = null;
        String s4 = null;
        if (i != -1) {
          s3 = decode(s2.substring(0, i), charest);
          s4 = decode(s2.substring(i + 1), charest);
        } else {
          // A token without '=' is stored undecoded as the name, with "" as its value. "x=" is
          // decoded to the name x with an empty value.
          s3 = s2;
          s4 = "";
        }
        if (params.containsKey(s3)) {
          ((ArrayList) params.get(s3)).add(s4);
          continue;
        }
        ArrayList arraylist = new ArrayList();
        arraylist.add(s4);
        params.put(s3, arraylist);
      } while (true);
    } catch (Exception exception) {
      // Only the message survives the rethrow; pairs parsed before the failure remain in params.
      throw new IOException(exception.getMessage());
    }
  }
}
