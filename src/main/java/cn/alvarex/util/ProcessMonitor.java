package cn.alvarex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 进程
 * 使用方式:
 *          Process process;
 *          Thread ie, oe;
 *          try {
 *          process = Runtime.getRuntime().exec(cmdline);
 *          ie = new Thread(new ProcessMonitor(process.getInputStream(), cmdline, "IE"));
 *          oe = new Thread(new ProcessMonitor(process.getErrorStream(), cmdline, "OE"));
 *          ie.start();
 *          oe.start();
 *          process.waitFor();
 *          } catch (Exception e) {
 *         }
 */
public class ProcessMonitor implements Runnable {
  InputStream stream;
  String processName;
  String label;

  /**
   * Drains one stream of a child process line by line. Each stream needs its own thread, or a full
   * pipe can block the process.
   */
  ProcessMonitor(InputStream streamToWatch, String name, String base) {
    stream = streamToWatch;
    processName = name;
    label = base;
  }

  public void run() {
    try {
      InputStreamReader sr = new InputStreamReader(stream);
      BufferedReader br = new BufferedReader(sr);
      String line = null;
      while ((line = br.readLine()) != null) {
        // Each line is prefixed label:processName> so output from both streams can be told apart.
        System.out.println(label + ":" + processName + ">" + line);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
}
