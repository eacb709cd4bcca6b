/*
 * Probes a serial modem for its identity and fills in the shared serialmodem record. handler opens
 * the port, then tries each rate in botelvs, or the single rate from the "baudrate" option. At
 * each rate it queries signal, manufacturer and model, and branches on the reported manufacturer
 * and model strings to pick the AT commands for serial and card number. athandle is the low-level
 * path: it writes a raw AT command to serialPort and returns the reply with its echo, OK and all
 * whitespace stripped. init must run before any branch that touches gateway, because it creates
 * gateway for the rate being tried.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.SerialModemDriver;
import cn.alvarex.modem.SerialModemGateway;
import cn.alvarex.modem.athandler.ATHandler_Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Random;

import jssc.SerialPortException;

public class GetSerialPortInfoByGateway extends GetSerialPortInfo
{
  /**
   * Null until init runs; a new instance is built on every init call and is used to reach the AT
   * handler and, in close, the driver port.
   */
  private SerialModemGateway gateway;
  
  public GetSerialPortInfoByGateway(Properties options) {
    super(options);
  }

  protected void open() throws Exception
  {
    super.open();
  }

  protected void init(int baudrate)
    throws Exception
  {
    // The parent's testOK is called explicitly here because this class overrides testOK with an
    // empty body, so the check runs once per rate during init.
    super.init(baudrate);

    super.testOK();
    this.gateway = new SerialModemGateway("jdsms", this.options
      .getProperty("portname"), baudrate, "Test", null);
  }

  /**
   * Empty on purpose so the testOK() call in handler does nothing; the real check already ran
   * inside init.
   */
  protected void testOK()
    throws Exception
  {
  }

  protected String athandle(String atlsh)
    throws Exception
  {
    // Returns "" when nothing arrives within the polling window. Otherwise the cleaned reply: for
    // "AT+CGSN\r" answered by "AT+CGSN\r\r\n123456789012345\r\n\r\nOK\r\n", removing the echo,
    // then "\s+OK\s+", then the remaining whitespace leaves "123456789012345".
    String recv = null;

    this.serialPort.writeBytes(atlsh.getBytes());

    // Phonebook reads get one extra second before polling starts.
    if (atlsh.indexOf("AT^CPBR") != -1) {
      Thread.sleep(1000L);
    }
    Thread.sleep(200L);
    int timer = 0;
    // Up to three 2 s polls after the 200 ms wait, so the wait is about 6.2 s in total, or 7.2 s
    // for AT^CPBR; timer reaching 3 means every poll found an empty buffer.
    while ((this.serialPort.getInputBufferBytesCount() <= 0) && (timer < 3)) {
      Thread.sleep(2000L);
      timer++;
    }

    if (timer >= 3) {
      Logger.getInstance().logError("超过6s发送" + atlsh + "指令没有得到返回数据", null, null);
      return "";
    }
    recv = this.serialPort.readString();
    Logger.getInstance().logDebug("at指令" + atlsh + "返回" + recv, null, null);
    // The echo must be removed before whitespace is stripped, because the echo ends in "\r" and
    // would no longer match afterwards.
    recv = recv.replace(atlsh, "");
    recv = recv.replaceAll("\\s+OK\\s+", "");
    // Line breaks go too, so a multi-line reply comes back as one unbroken string.
    recv = recv.replaceAll("\\s+", "");
    return recv;
  }

  protected void close()
  {
    // Does nothing if init never ran. The finally block closes the driver's port even when
    // stopGateway throws; the cast requires the gateway's driver to be a SerialModemDriver.
    if (this.gateway != null) {
      try {
        this.gateway.stopGateway();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally
      {
        SerialModemDriver driver = (SerialModemDriver)this.gateway.getDriver();
        if ((driver.getSerialPort() != null) && (driver.getSerialPort().isOpened())) {
          try {
            driver.getSerialPort().closePort();
          }
          catch (SerialPortException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * If open fails, no probing happens: the status is set from the message text and the baud rate
   * is set to the last botelvs entry.
   */
  public void handler() {
    try {
      long d1 = System.currentTimeMillis();
      open();
      Logger.getInstance().logInfo("打开端口耗时" + (System.currentTimeMillis() - d1) + "毫秒", null, null);
    }
    catch (Exception e)
    {
      // Only "Port busy." (OCCUPY) and "Port not found." (NOPORT) change the status; any other
      // message leaves it unchanged.
      if (e.getMessage().indexOf("Port busy.") != -1)
        this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
      else if (e.getMessage().indexOf("Port not found.") != -1) {
        this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
      }
      this.serialmodem.setBaudrate(this.botelvs[(this.botelvs.length - 1)]);
      return;
    }
    try {
      for (int i = 0; i < this.botelvs.length; i++) {
        // A value of "0", which is also the default, means auto-detect across botelvs; a nonzero
        // value is used on every pass, but the break below ends the loop after the first one.
        int lockbaudrate = Integer.parseInt(this.options.getProperty("baudrate", "0"));
        try {
          if (lockbaudrate == 0)
            init(this.botelvs[i]);
          else {
            init(lockbaudrate);
          }

          // Set once init has succeeded. It overwrites a FAILURE left by an earlier rate, and the
          // catch below can turn it back to FAILURE.
          this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
          testOK();
          getSignal();
          getManufacturer();
          // A manufacturer matching no branch gets only the signal and manufacturer queries. Each
          // branch uses its own model query variant (getModel, getModel1 or getModel2).
          if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("Siemens")) {
            getModel2();
            getCardNumber1();
            getSerialNumber1();
          } else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("huawei")) {
            getModel2();
            if (this.serialmodem.getModel().equalsIgnoreCase("MC323")) {
              // For this model the gateway's AT handler is cast to ATHandler_Test and
              // settest(true) is called, so the handler must be of that type.
              this.serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
              ((ATHandler_Test)this.gateway.getATHandler()).settest(true);
              readSerialFromPhonebook();
            }
            if (this.serialmodem.getModel().equalsIgnoreCase("MG301")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
            }
            // For these models the serial number comes from AT+CGSN; one model's reply is passed
            // through parseSerialNumber, and the card number query differs by model.
            if ((this.serialmodem.getModel().equalsIgnoreCase("ME909")) || 
              (this.serialmodem.getModel()
              .equalsIgnoreCase("MH5000-31")) || 
              (this.serialmodem.getModel()
              .equalsIgnoreCase("MH5000-82M")))
            {
              String rsn = athandle("AT+CGSN\r");
              if (this.serialmodem.getModel()
                .equalsIgnoreCase("MH5000-31")) {
                rsn = parseSerialNumber(rsn);
              }
              this.serialmodem.setSerialnum(rsn);
              if (this.serialmodem.getModel()
                .equalsIgnoreCase("MH5000-31"))
                getCardNumber3();
              else
                getCardNumber2();
            }
            else {
              // Reached by every model outside the three-model group, including the two models
              // handled just above.
              getCardNumber();
            }
          }
          else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("WAVECOM")) {
            getModel1();
            if (this.serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA"))
            {
              // getVersion is queried again below for the non-WISMOQCDMA case; "WQ2" in the
              // version selects the phonebook-stored serial.
              if (getVersion().indexOf("WQ2") != -1)
                readWmsnSerial();
              else {
                getSerialNumber();
              }
              this.serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
              ((ATHandler_Test)this.gateway.getATHandler()).settest(true);
            } else if (getVersion().indexOf("Q2406B") != -1) {
              getSerialNumber1();
            } else {
              getSerialNumber();
            }
            getCardNumber();
          }
          else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("Quectel_Ltd")) {
            getModel();
            if ((this.serialmodem.getModel()
              .equalsIgnoreCase("Quectel_M35")) || 
              (this.serialmodem.getModel()
              .equalsIgnoreCase("Quectel_M26"))) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
            }
            getCardNumber();
          }
          else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("Quectel")) {
            getModel();
            if (this.serialmodem.getModel().equalsIgnoreCase("EC20F")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
            }
            getCardNumber();
          }
          else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("Yuga")) {
            getModel();
            String rsn = athandle("AT+CGSN\r");
            this.serialmodem.setSerialnum(rsn);
            if (this.serialmodem.getModel()
              .equalsIgnoreCase("CLM920_RC3")) {
              getCardNumber4();
            } else if (this.serialmodem.getModel()
              .equalsIgnoreCase("CLM920_RV3")) {
              getCardNumber4();
            } else if (this.serialmodem.getModel()
              .equalsIgnoreCase("CLM920_NC5")) {
              getCardNumber();
            } else {
              // An unrecognised model is queried a second time before the card number.
              getModel();
              getCardNumber();
            }
          }
          else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("INCORPORATED")) {
            getModel();
            if (this.serialmodem.getModel()
              .equalsIgnoreCase("A7600C1_SE")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
              getCardNumberForINCORPORATED();
            } else if (this.serialmodem.getModel()
              .equalsIgnoreCase("SIMCOM_SIM7600CE_L")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
              getCardNumberForINCORPORATED();
            }
          } else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("TDTech"))
          {
            getModel();
            if (this.serialmodem.getModel().equalsIgnoreCase("ME909")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
              getCardNumber2();
            } else if (this.serialmodem.getModel()
              .equalsIgnoreCase("MH5000-82M")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
              getCardNumber2();
            } else if (this.serialmodem.getModel()
              .equalsIgnoreCase("ME901")) {
              String rsn = athandle("AT+CGSN\r");
              this.serialmodem.setSerialnum(rsn);
              getCardNumber();
            }
          } else if (this.serialmodem.getManufacturer()
            .equalsIgnoreCase("MEIG"))
          {
            getModel();
            String rsn = athandle("AT+CGSN\r");
            this.serialmodem.setSerialnum(rsn);
            if (this.serialmodem.getModel()
              .equalsIgnoreCase("SLM750_V"))
              getCardNumber4();
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          // FAILURE is set only when the AT flag is not "OK"; otherwise the status stays STOPPED
          // and the loop stops at this rate.
          if (!this.serialmodem.getAtFlag().equals("OK"))
            this.serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
        }
        // The loop ends at the first rate that did not end in FAILURE, or after a single pass when
        // the rate is locked. If botelvs were {9600, 115200} and 9600 failed, 115200 would be
        // tried next.
        if ((this.serialmodem.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE) || 
          (lockbaudrate != 0)) break;
      }

    }
    finally
    {
      // Closes the port opened by open/init on every exit path, logging close errors with the port
      // and gateway id.
      if ((this.serialPort != null) && (this.serialPort.isOpened())) {
        try {
          this.serialPort.closePort();
        }
        catch (SerialPortException ex) {
          Logger.getInstance().logError("检测端口" + this.serialmodem.getPort() + "时关闭端口出现错误", ex, this.serialmodem.getGatewayID());
        }
      }
    }
  }

  // Returns the first line that consists of exactly 15 digits, or "" if none
  private String parseSerialNumber(String rsn) {
    StringReader sR = new StringReader(rsn);
    BufferedReader br = new BufferedReader(sR);
    String str = null;
    while (true) {
      try {
        str = br.readLine();
      } catch (IOException e) {
        Logger.getInstance().logError(rsn + "解析异常!", null, null);
      }
      // str is reset to null after each non-matching line, so a readLine failure is treated as end
      // of input and yields "". The readers are closed only on this path.
      if (str == null)
      {
        try {
          br.close();
          sR.close();
        } catch (IOException e) {
          Logger.getInstance().logError("数据流关闭异常!", null, null);
        }
        return "";
      }
      if (str.matches("[0-9]{15}")) return str; str = null;
    }
  }

  // Reads the serial stored as phonebook entry 1 ("WMSN"); writes a random one first if missing
  private void readWmsnSerial()
    throws Exception
  {
    // A configured "serialnumber" option skips the phonebook lookup entirely.
    if (this.options.getProperty("serialnumber") != null) {
      return;
    }
    String b = athandle("AT+WAIP=0\r");
    b = athandle("AT+CPBS=\"ME\"\r");
    b = athandle("AT+CPBR=1\r");
    // key is the text after the last comma. For the cleaned reply +CPBR:1,"123",129,"WMSN" this is
    // "WMSN" with its quotes.
    String key = b.substring(b.lastIndexOf(',') + 1);
    System.out.println("key:" + key);
    // A random 17-digit number is written as entry 1 tagged WMSN when the read is empty or carries
    // another tag, unless the reply contains ERROR; the entry is then read back.
    if ((b.equals("") || !key.equals("\"WMSN\"")) && 
      (b.indexOf("ERROR") == -1)) {
      String wmsn = generateRandomDigits();
      b = athandle("AT+CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
      b = athandle("AT+CPBR=1\r");
    }

    // Drops everything up to the first colon, so 1,"123",129,"WMSN" remains; split(",")[1] is
    // "123" in quotes, and the quotes are stripped before storing. Each early return leaves
    // serialnum unchanged.
    b = b.substring(b.indexOf(':') + 1);
    key = b.substring(b.lastIndexOf(',') + 1);
    if (b.indexOf("ERROR") != -1)
      return;
    if (b.trim().equals(""))
      return;
    if (!key.equals("\"WMSN\""))
      return;
    String wmsn = b.split(",")[1];
    this.serialmodem.setSerialnum(wmsn.substring(1, wmsn.length() - 1));
  }

  // Same as readWmsnSerial, using the AT^CPBR/AT^CPBW commands
  private void readSerialFromPhonebook()
    throws Exception
  {
    if (this.options.getProperty("serialnumber") != null) {
      return;
    }
    String b = athandle("AT+CPBS=\"ME\"\r");
    b = athandle("AT^CPBR=1\r");
    String key = "";
    // Unlike readWmsnSerial, an ERROR on the first read triggers the write here.
    if (b.indexOf("ERROR") != -1)
    {
      String wmsn = generateRandomDigits();
      b = athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
      b = athandle("AT^CPBR=1\r");
    } else {
      // The key is taken from the field before a one-character trailing field: in
      // ^CPBR:1,"123",129,"WMSN",0 the search starting at length-3 skips the final comma and
      // yields "WMSN" with its quotes. A longer trailing field gives an empty key.
      key = b.indexOf(',') == -1 ? "" : b.substring(b.lastIndexOf(',', b.length() - 3) + 1, b
        .lastIndexOf(","));
      if (((b.equals("")) || (!key.equals("\"WMSN\""))) && 
        (b.indexOf("ERROR") == -1))
      {
        String wmsn = generateRandomDigits();
        b = athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
        b = athandle("AT^CPBR=1\r");
      }
    }
    b = b.substring(b.indexOf(':') + 1);
    key = b.indexOf(',') == -1 ? "" : b.substring(b.lastIndexOf(',', b.length() - 3) + 1, b
      .lastIndexOf(","));
    if (b.indexOf("ERROR") != -1)
      return;
    if (b.trim().equals(""))
      return;
    if (!key.equals("\"WMSN\""))
      return;
    String wmsn = b.split(",")[1];
    this.serialmodem.setSerialnum(wmsn.substring(1, wmsn.length() - 1));
  }

  /**
   * Produces 17 characters, each picked uniformly from the ten digits, so a leading zero is
   * possible; a new Random is created on every call.
   */
  private static String generateRandomDigits()
  {
    char[] a = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
    String tempNO = "";
    Random r = new Random();
    for (int i = 0; i < 17; i++) {
      int num = r.nextInt(10);
      char temp = a[num];
      tempNO = tempNO + temp;
    }
    return tempNO;
  }

  public static void main(String[] args)
  {
  }
}
