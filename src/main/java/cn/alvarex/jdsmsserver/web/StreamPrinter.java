/*
 * A thread that copies an input stream to standard output line by line, prefixing each line with
 * type and ">". It ends at end of stream, or prints the stack trace when a read error occurs.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 函数说明
 * 逐行读取输入流并打印到标准输出
 */
class StreamPrinter extends Thread {
  // 输入流
  InputStream is;
  // 每行输出的前缀
  String type;

  StreamPrinter(InputStream is, String type) {
    this.is = is;
    this.type = type;
  }

  public void run() {
    try {
      // With no charset argument, the stream is decoded with the platform default encoding.
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null)
        System.out.println(type + ">" + line);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
}
