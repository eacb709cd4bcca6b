/*
 * Drives a modem over AT commands on top of the inherited handler. It lists and reads stored
 * messages with ^HCMGL and then ^HCMGR for each index, sends text with ^HCMGS, and reads a serial
 * from phonebook entry 1. Outgoing text is turned into two bytes per char by ascii2UnicodeBytes,
 * and incoming two-byte text is turned back by unicode2Ascii, so the send and read paths share
 * that format. Each exchange writes to getModemDriver() and then reads its reply, so every reply
 * is read out before the next command is written. sendMessage also holds lock across each part's
 * exchange.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.ModemGateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATHandler_Huawei_MC323 extends ATHandler_Huawei {
	public ATHandler_Huawei_MC323(ModemGateway gateway) {
		super(gateway);
		setStorageLocations("ME");
	}
	
	/**
	 * Returns the raw reply to +CREG? with no parsing.
	 */
	public String getNetworkOperator() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CREG?\r");
		return getModemDriver().getResponse();
	}
	
	@Override
	public String getSerialNo() 
			throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Selects the ME phonebook so that ^CPBR=1 reads entry 1 of it; the reply to the selection
		// is read and dropped so it does not mix into the next reply.
		getModemDriver().write("AT+CPBS=\"ME\"\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT^CPBR=1\r");
		String result = getModemDriver().getResponse();
		result = result.replaceAll("AT^CPBR=1\r", "");
		result = result.replaceAll("\\s+OK\\s+", "");
		// After whitespace is removed and only the text after the first colon is kept, a reply
		// like ^CPBR: 1,"ABC",129,"WMSN",0 becomes 1,"ABC",129,"WMSN",0.
		result = result.replaceAll("\\s+", "");
		result = result.substring(result.indexOf(':') + 1);
		if(result.indexOf("ERROR")!=-1) return "N/A";
		if(result.trim().equals("")) return "N/A";
		// Takes the field between the comma found searching back from length-3 and the last comma;
		// in the example that is indexes 11 to 18, giving "WMSN" with its quotes, so only an entry
		// tagged that way is accepted.
		String third = result.substring(result.lastIndexOf(',',result.length()-3) + 1, result.lastIndexOf(","));
		if(!third.equals("\"WMSN\""))
			return "N/A";
		// The second comma field holds the value; its surrounding quotes are cut off, giving ABC
		// in the example.
		String str = result.split(",")[1];
		return str.substring(1, str.length()-1);
	}

	/**
	 * Runs the same phonebook selection, read and checks as getSerialNo, so the same reply gives
	 * the same result.
	 */
	@Override
	public String getSerialNumber() 
			throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT+CPBS=\"ME\"\r");
		String read = getModemDriver().getResponse();
		getModemDriver().write("AT^CPBR=1\r");
		read = getModemDriver().getResponse();
		read = read.replaceAll("AT^CPBR=1\r", "");
		read = read.replaceAll("\\s+OK\\s+", "");
		read = read.replaceAll("\\s+", "");
		read = read.substring(read.indexOf(':') + 1);
		if(read.indexOf("ERROR")!=-1) return "N/A";
		if(read.trim().equals("")) return "N/A";
		String third = read.substring(read.lastIndexOf(',',read.length()-3) + 1, read.lastIndexOf(","));
		if(!third.equals("\"WMSN\""))
			return "N/A";
		String str = read.split(",")[1];
		return str.substring(1, str.length()-1);
	}
	
	@Override
	public void reset()
			throws TimeoutException, GatewayException, IOException, InterruptedException
			{
			// Drops pending output before sending ^CURC=0, and reads that reply so it does not
			// show up in the next command's reply.
			getModemDriver().clearBuffer();

			getModemDriver().write("AT^CURC=0\r");
			getModemDriver().getResponse();
			}
	
	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass)
			throws TimeoutException, GatewayException, IOException, InterruptedException
			{
			StringBuffer retVal = new StringBuffer();
			
			// Clearing first keeps earlier output out of the list reply that is parsed below.
			getModemDriver().clearBuffer();
			
			// ALL, UNREAD and READ map to ^HCMGL 4, 0 and 1; for any other class no list command
			// is written, and the read below parses whatever reply arrives.
			if (messageClass == InboundMessage.MessageClasses.ALL)
				{
				getModemDriver().write("AT^HCMGL=4\r");
				}
			else if (messageClass == InboundMessage.MessageClasses.UNREAD)
				{
				getModemDriver().write("AT^HCMGL=0\r");
				}
			else if (messageClass == InboundMessage.MessageClasses.READ)
				{
				getModemDriver().write("AT^HCMGL=1\r");
				}

			byte[] response = null;
			// Indexes come from the list reply; each one is then read singly with ^HCMGR, in list
			// order.
			ArrayList<Integer> messageIndexes = parseMessageIndexes(getModemDriver().getResponse());
			for (int i = 0; i < messageIndexes.size(); i++)
				{
				int messageIndex = messageIndexes.get(i);
				String messageMetaData = "";
				String messageText = "";
				getModemDriver().write("AT^HCMGR=" + messageIndex + "\r");
				response = getModemDriver().getResponseByteArray();
				// Bytes up to the first CR form the metadata line; pos then steps past that CR so
				// it points at the first text byte.
				int pos = 0;
				for (; pos < response.length; pos++) {
					if(response[pos] == '\r'){
						break;
					}else{
						messageMetaData += (char) response[pos];
					}
				}
				pos += 1;
				
				// Matches eight comma-separated digit groups of 4,2,2,2,2,2,1,1 digits; the final
				// single digit is taken as the text coding. A reply whose metadata lacks this run
				// is left out of the result entirely.
				Pattern p = Pattern.compile("(\\d{4},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d,)(\\d)");
				Matcher matcher = p.matcher(messageMetaData);
				if(matcher.find()){
					String meta_date = matcher.group();
					char coding = matcher.group().substring(meta_date.lastIndexOf(",")+1, meta_date.length()).trim().charAt(0);
					if(coding == '6')
					{
						// With coding 6, the text is the bytes after the metadata line minus the
						// final four bytes, decoded two bytes per char; e.g. 0x00 0x41 gives 'A'.
						byte[] bytetext = new byte[response.length - pos -4];
						for(int i2=0;i2<bytetext.length;i2++){
							bytetext[i2]=response[pos+i2];
						}
						messageText = unicode2Ascii(bytetext);
					}
					else
					{
						// With any other coding, every remaining byte becomes one char, except
						// 0x1A bytes, which are skipped.
						for(;pos < response.length;pos++){
							if(response[pos] == 0x1A ){
								continue;
							}else{
								messageText += (char) response[pos];
							}
						}
					}
					
					// A text that starts with U+0500 loses its first three chars.
					if(messageText.length() > 0 && messageText.charAt(0) == '\u0500'){
						messageText = messageText.substring(3);
					}
		
					// Each entry is the metadata, then #index#, then CR, the text and CR, so the
					// storage index can be recovered from between the # signs; the whole result
					// ends with OK and CR.
					retVal.append(messageMetaData + "#" + messageIndex + "#\r" + messageText + "\r");
				}
				
				}
			retVal.append("OK\r");
			return retVal.toString();
			}
	
	/**
	 * Collects the number after ^HCMGL: on each listing line, e.g. "^HCMGL: 3,..." yields 3, until
	 * an OK line or the end of input. Other lines, such as message bodies, have no effect, and
	 * empty data gives an empty list.
	 */
	private ArrayList<Integer> parseMessageIndexes(String data) throws IOException
	{
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		BufferedReader reader = new BufferedReader(new StringReader(data));
		String line;
		// skip leading blank lines
		do
		{
			line = reader.readLine();
			if (line == null)
			{
				break;
			}
			line = line.trim();
		} while (line.length() <= 0);

		while (line != null)
		{
			line = line.trim();

			if (line.length() <= 0 || line.equalsIgnoreCase("OK"))
			{
				break;
			}
			if (line.matches("^\\^HCMGL:\\s*\\d+,.*"))
			{
				int commaPos = line.indexOf(',');
				int colonPos = line.indexOf(':');
				retVal.add(Integer.parseInt(line.substring(colonPos + 1, commaPos).trim()));
			}
			line = reader.readLine();
			// Skips whitespace-only lines, so the next pass sees either the next non-blank line or
			// null at the end of input.
			while (line != null)
			{
				if (line.trim().length() == 0) {
					line = reader.readLine();
				}
				else if (line.length() != 0)
				{
					break;
				}
			}
		}
		reader.close();
		return retVal;
	}
	
	@Override
	public boolean setTextProtocol()
			throws TimeoutException, GatewayException, IOException, InterruptedException{
			// Switches to text mode with +CMGF=1 and sends ^HSMSSS=0,0,6,0 only if that reply is
			// OK; the result is true only if both replies were OK.
			getModemDriver().write("AT+CMGF=1\r");
			getModemDriver().getResponse();
			if (getModemDriver().isOk())
				{
				getModemDriver().write("AT^HSMSSS=0,0,6,0\r");
				getModemDriver().getResponse();
				return getModemDriver().isOk();
				}
			else
				return false;
			}
	
	@Override
	public int getTextSplitNum(String text)
	{
		// Counts 130-byte parts of the two-byte-per-char text: 70 chars = 140 bytes gives
		// 139/130+1 = 2. Empty text gives (-1)/130+1 = 1, because integer division truncates
		// toward zero.
		int textlength = ascii2UnicodeBytes(text, false).length;
				return (textlength-1)/130 + 1;
	}
	
	/**
	 * Splits by chars, not bytes. Up to 70 chars gives one part with no header. Up to 585 chars
	 * gives 65-char parts headed "(i/n)", with i counting from 0 and n = length/65. Up to 6237
	 * chars gives 63-char parts, with i padded to two digits below 10. Anything longer yields an
	 * empty list.
	 */
	private ArrayList<String> splitMessage(String text){
		ArrayList<String> messages = new ArrayList<String> ();
		int total_len = text.length();
		if(total_len <= 70)
		{
			messages.add(text);
		}
		else if (total_len > 70)
		{
			if(total_len <= 65*9)
			{
				int split_unit = 65;
				int partial_num = total_len / split_unit; 
				for(int i=0;i<=partial_num;i++)
				{
					String split_text;
					int start = i*split_unit;
					int end = start + split_unit;
					if(end > total_len)
					{
						// The last part takes the remainder: 100 chars gives n = 1, so part 0 is
						// chars 0-64 headed "(0/1)". For part 1 the end of 130 is past 100, so it
						// shrinks to 100 % 65 = 35 chars, 65-99, headed "(1/1)".
						split_unit = total_len%split_unit;
					}
					split_text = text.substring(start, start+split_unit);
					String head = "("+String.valueOf(i)+"/"+String.valueOf(partial_num)+")";
					split_text = head + split_text;
					messages.add(split_text);
				}
			}
			else if (total_len > 65*9 && total_len <= 63*99)
			{
				int split_unit = 63;
				int partial_num = total_len / split_unit; 
				for(int i=0;i<=partial_num;i++)
				{
					String split_text;
					int start = i*split_unit;
					int end = start + split_unit;
					if(end > total_len)
					{
						split_unit = total_len%split_unit;
					}
					split_text = text.substring(start, start+split_unit);
					String head = "";
					if(i<10){
						head = "(0"+String.valueOf(i)+"/"+String.valueOf(partial_num)+")";
					}else{
						head = "("+String.valueOf(i)+"/"+String.valueOf(partial_num)+")";
					}
					split_text = head + split_text;
					messages.add(split_text);
				}
			}
		}
		return messages;
	}

	/**
	 * Returns the number after "^HCMGSS:", or -1 for a rejected recipient, an "^HCMGSF" reply or
	 * no final reply within 60 s; a part that fails so ends the send. Example: 100 chars = 200
	 * bytes, so sn_sum = 199/130+1 = 2, sent as "(1/2)" + bytes 0-129 and "(2/2)" + bytes 130-199.
	 */
	@Override
	public int sendMessage(int messageType, String messageMetaData, String recipient, String text)
    throws GatewayException, IOException, InterruptedException
    {
		// The recipient is checked before anything is written, so the modem sees no command for a
		// rejected recipient.
		if (!isValidRecipient(recipient)) return -1;
		threadWait(Service.getInstance().getSettings().AT_WAIT_CGMS);
		String response = "";
		int responseCode = -1;
		boolean isDone = true;
		Logger.getInstance().logDebug("wait...", null, getGateway().getGatewayId());
		byte[] unicodesms = ascii2UnicodeBytes(text, false);
		
		// Part indexes run from 0 to (bytes-1)/120, while each part holds up to 130 bytes from
		// offset 130*i. For 260 bytes that gives i = 0..2, and i = 2 has cnt 0, so it is skipped
		// below.
		int sms_split_cnt = (unicodesms.length-1)/120;
		for(int i=0;i<=sms_split_cnt;i++){
			int cnt = unicodesms.length >= 130*(i+1) ? 130:(unicodesms.length-130*i);
			if(cnt <=0 ) continue;
			byte[] current97sms = new byte[cnt];
			try {
				System.arraycopy(unicodesms, 130*i, current97sms, 0, cnt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.getInstance().logDebug(text+" : 的unicode bytes are: "+new String(unicodesms), null, getGateway().getGatewayId());
			// Holding lock keeps the command, payload, terminator and reply of one part from
			// interleaving with another send on this handler.
			synchronized (lock) {
				getModemDriver().clearBuffer();
				
					// Text of up to 140 bytes (70 chars) goes as one ^HCMGS with a 0 argument
					// carrying the whole byte array. isDone=false makes the loop return after this
					// first pass.
					if (unicodesms.length <= 140)
					{
						getModemDriver().write("AT^HCMGS=\"_1_\",_2_\r".replace("_1_", recipient).replace("_2_", "0"));
						threadWait(200);
						Logger.getInstance().logDebug("开始发短信:"+"AT^HCMGS=\"_1_\"\r".replace("_1_", recipient), null, getGateway().getGatewayId());
						getModemDriver().write(unicodesms);
						isDone = false;
					}
					else
					{
						// For longer text, part k of n gets the header "(k/n)", encoded two bytes
						// per char and put in front of its chunk of at most 130 bytes, with n =
						// (bytes-1)/130+1.
						int partial_num = i + 1;
						int sn_sum = (unicodesms.length-1)/130+1;
						
						String sn_sum_str = "("+String.valueOf(partial_num)+"/"+(sn_sum)+")";
						byte[] sn_sum_bytes = ascii2UnicodeBytes(sn_sum_str,false);
						byte[] mix_sms = new byte[sn_sum_bytes.length+current97sms.length];
						System.arraycopy(sn_sum_bytes, 0, mix_sms, 0, sn_sum_bytes.length);
						System.arraycopy(current97sms, 0, mix_sms, sn_sum_bytes.length, current97sms.length);
						getModemDriver().write("AT^HCMGS=\"_1_\"\r".replace("_1_", recipient));
						threadWait(200);
						Logger.getInstance().logDebug("开始发短信:"+"AT^HCMGS=\"_1_\"\r".replace("_1_", recipient), null, getGateway().getGatewayId());
						getModemDriver().write(mix_sms);
					}
					Logger.getInstance().logDebug("短信内容: " + text, null, getGateway().getGatewayId());
					// The bytes 0x00 0x1A end the payload, and the reply is then awaited.
					byte[] ctrlz = new byte[] { 00, 0x1a };
					getModemDriver().write(ctrlz);
					boolean isWaiting = true;
					long startTime = 0;
					boolean isFirstread = true;
					threadWait(1000);
					// Polls for at most 60 s from here; running out of time leaves responseCode at
					// -1.
					startTime = System.currentTimeMillis();
					while (isWaiting)
					{
						if( (System.currentTimeMillis() - startTime)/1000 >= 60L){
							responseCode = -1;
							break;
						}
						Logger.getInstance().logDebug("response 开始响应...", null, getGateway().getGatewayId());
						try
						{
							// The first read uses getResponse after a 100 ms pause and later reads
							// use getResponseString. A TimeoutException is printed, and the loop
							// tests the previous response value again.
							if(isFirstread) {
								threadWait(100);
								response = getModemDriver().getResponse();
								System.out.println("发短信响应1: "+response);
							}else {
								response = getModemDriver().getResponseString();
								System.out.println("发短信响应2: "+response);
							}
							
						} catch (TimeoutException e)
						{
							e.printStackTrace();
						}
				
						Logger.getInstance().logDebug("response 已经响应,返回的响应: " + response, null, getGateway().getGatewayId());
			
						// A reply with neither ^HCMGSS: nor ^HCMGSF: is treated as intermediate,
						// and the wait goes on.
						if (response.indexOf("^HCMGSS:") == -1 && response.indexOf("^HCMGSF:") == -1)
						{
							isFirstread = false;
							continue;
						}
						
						if (response.substring(0, response.length()).indexOf("^HCMGSS") != -1)
						{
							// Reads the first run of digits after the first colon in the reply,
							// e.g. "^HCMGSS: 12" gives 12.
							StringBuilder digits = new StringBuilder();
							int pos = response.indexOf(":");
							while (!Character.isDigit(response.charAt(pos)))
								pos++;
							while (Character.isDigit(response.charAt(pos)))
								digits.append(response.charAt(pos++));
							responseCode = Integer.parseInt(digits.toString());
						}
						else
							responseCode = -1;
				
						Logger.getInstance().logDebug("返回响应: " + response, null, getGateway().getGatewayId());
						break;
					}
				}
			// Stops after a single-part send or a failed part; otherwise the next part is sent,
			// and the last part's code is returned.
			if(!isDone || responseCode == -1) return responseCode;
		}

		return responseCode;
    }
	
	/**
	 * Per-handler monitor taken only by sendMessage; the other commands here do not take it.
	 */
	private Object lock = new Object();

	/**
	 * The recipient is placed inside the double quotes of the AT command, so a quote or a control
	 * char such as CR would end the field or the command early. Null is rejected; an empty string
	 * passes.
	 */
	private static boolean isValidRecipient(String recipient)
	{
		if (recipient == null) return false;
		for (int i = 0; i < recipient.length(); i++)
		{
			char c = recipient.charAt(i);
			if (c == '"' || c < 0x20 || c == 0x7F) return false;
		}
		return true;
	}
	/**
	 * Writes each char as its high byte and then its low byte, so the length is twice the char
	 * count; 'A' (0x0041) becomes 0x00 0x41. The shift pair keeps the char's value, and the byte
	 * cast takes its low 8 bits.
	 */
	public static byte[] ascii2UnicodeBytes(String string,boolean uncheck)
    {
        int len = string.length() * 2;
        if (len < 0)
            len = Integer.MAX_VALUE;
 
        byte[] buf = new byte[len];
        for (int i = 0; i < string.length(); i++)
        {
            char ch = string.charAt(i);
            buf[2 * i] = (byte) (ch >> 8);
            buf[2 * i + 1] = (byte) ((ch << 8) >> 8);
        }
        return buf;
    }

	/**
	 * Rebuilds chars from big-endian byte pairs, masking the low byte so it is not sign-extended;
	 * an odd trailing byte is ignored.
	 */
	public static String unicode2Ascii(byte[] buf)
    {
		char[] carr = new char[buf.length / 2];
		for (int i = 0; i < carr.length; i++) {
			carr[i] = (char) (buf[2 * i] << 8 | (buf[2 * i + 1] & 0xff));
		}
		return new String(carr);
    }
}
