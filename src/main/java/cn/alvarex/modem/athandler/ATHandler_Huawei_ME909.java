/*
 * Drives a modem that keeps messages in "SM" storage and returns them as PDUs. listMessages asks
 * +CMGD=? for the used indexes, reads each with +CMGR, reshapes the reply to look like a +CMGL
 * entry and deletes the message at once with +CMGD. deleteMessage therefore sends nothing. Each
 * command's reply is read before the next is written, and findMatchingTerminator decides when a
 * reply is complete.
 */
package cn.alvarex.modem.athandler;

import cn.ajwcc.pduUtils.gsm3040.Pdu;
import cn.ajwcc.pduUtils.gsm3040.PduParser;
import cn.ajwcc.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATHandler_Huawei_ME909 extends ATHandler
{

	public ATHandler_Huawei_ME909(ModemGateway gateway)
	{
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException{
		// Sends ^CURC=0 and then +CLIP=1, reading each reply so it stays out of the next one.
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
		
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
	}

	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().clearBuffer();

		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
	}

	@Override
	public int findMatchingTerminator(String buffer)
	{
		// Any buffer containing OK anywhere counts as complete with terminator 0. Otherwise the
		// first terminator regex that matches the whole buffer wins, and -1 means keep reading.
		if (buffer.indexOf("OK") != -1) {
			return 0;
		} else {
			for (int i = 0; i < terminators.length; i++) {
				if (buffer.matches(terminators[i]))
					return i;
			}
		}
		return -1;
	}
	
	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// Returns the raw ^ICCID? reply, unparsed.
		getModemDriver().write("AT^ICCID?\r");
		return getModemDriver().getResponse();
	}

	@Override
	public String readTextMode()
    		throws GatewayException, TimeoutException, IOException, InterruptedException
	{
	 	// Waits 2 s, sends +CREG? and returns its raw reply; no message text is read here.
	 	threadWait(2000);
		getModemDriver().write("AT+CREG?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass)
			throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		StringBuilder retVal = new StringBuilder();
		 
		// The reply to +CMGD=? lists the used indexes in its first parentheses, so (0,1,3) gives
		// 0, 1 and 3. Empty parentheses skip the loop, and only OK is returned.
		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		int index1 = indexstr.indexOf("(");
		int index2 = indexstr.indexOf(")");
		String pduString = "";
		if (index1+1 < index2) 
		{
			String[] sms = indexstr.substring(index1+1, index2).split(","); 
			long start = System.currentTimeMillis();
			PduParser pduParser = new PduParser();
			for (int i = 0; sms != null && i < sms.length; i++) 
			{  
				String locationIndex = sms[i]; 
				try {
					getModemDriver().write("AT+CMGR=" + locationIndex + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();
					String cmgr = indexstr.substring(indexstr.indexOf("+CMGR"));
					// Collapses the line breaks after the +CMGR header into one CR, so the first
					// LF, or failing that the first CR, marks where the PDU starts.
					Matcher m = delLineSeparatorAfterCMGR.matcher(cmgr);
					if (m.find()) {
						cmgr = cmgr.replace(m.group(), m.group(1) + "\r");
					}
					String index = cmgr.trim();
					Logger.getInstance().logInfo("收到短信:" + index, null, null);
					int pduStart = index.indexOf("\n");
					if (pduStart == -1) {
						pduStart = index.indexOf("\r");
					}
					// The PDU ends before the last line break followed by OK. An exception from
					// extracting or parsing it lands in the catch below before anything is
					// appended, so that message is neither listed nor deleted.
					int pduEnd = index.lastIndexOf("\nOK");
					if (pduEnd == -1) {
						pduEnd = index.lastIndexOf("\rOK");
					}
					String pdu = index.substring(pduStart + 1, pduEnd);
					pduString = pdu;
					Pdu parsedPdu = pduParser.parsePdu(pdu);
					String time = "";
					if(parsedPdu instanceof SmsDeliveryPdu){
						time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) parsedPdu).getTimestamp());
					}
					// "+CMGR:" becomes "+CMGL: <index>," and the OK tail is removed, so callers
					// get list-style entries.
					retVal.append(cmgr.replace("CMGR:", "CMGL: "+locationIndex+",")
							.replaceFirst("\n*OK.*", ""));
					// Deletion comes after appending, so a failed delete still leaves the message
					// in the result, while the thrown error is only logged.
					getModemDriver().write("AT+CMGD="+locationIndex+"\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					if(!getModemDriver().isOk())
					{
						throw new RuntimeException("删除短信 " + cmgr + " : 位置" + locationIndex + "出错");
					}
				} catch (Exception e) {
					// An error on one index is logged with that index, and the loop goes on with
					// the next one.
					Logger.getInstance().logError("读取"+ locationIndex + "位置的短信" + pduString + "时出错", e, getGateway().getGatewayId());
				}
			}
	    	
			long end = System.currentTimeMillis();
	    	System.out.println("时间历时"+(end-start));
		}
		retVal.append("\nOK");
		return retVal.toString();
	}
	
	@Override
    public boolean deleteMessage(int index, String memLocation)
	    		throws TimeoutException, GatewayException, IOException, InterruptedException
    {
	    // Returns true without sending anything, because listMessages deletes each message right
	    // after reading it.
	    return true;
    }
	
	/**
	 * Runs the +CMGR reshaping, PDU extraction and parsing on a fixed sample reply, printing each
	 * step.
	 */
	public static void main(String[] args) {
		Pattern p = Pattern.compile("(\\+CMGR:.*?)[\r|\n]+"); 
		StringBuilder retVal = new StringBuilder();
		retVal.append("^SRVST: 1\n" + 
				"+CREG: 2\n" + 
				"+CMGR: 0,\"\",26\n" + 
				"\n");
		retVal.append("0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002\n");
		retVal.append("OK");
		String indexstr =  retVal.toString();
		indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
		Matcher m = p.matcher(indexstr); 
		if(m.find()){
			indexstr = indexstr.replace(m.group(), m.group(1)+"\r");
		}
		System.out.println("indexstr="+indexstr);
		indexstr = indexstr.trim();
		System.out.println(indexstr);
		String pduString = indexstr.substring(indexstr.indexOf("\n")+1,indexstr.lastIndexOf("\nOK")).replaceFirst("[\r|\n]+", "");
		System.out.println("pduString="+pduString);
		Logger.getInstance().logInfo("收到短信:"+pduString, null, null);
		PduParser pduParser = new PduParser();
		Pdu pdu = pduParser.parsePdu(pduString);
		String time = "";
		if(pdu instanceof SmsDeliveryPdu){
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
		}
    }
}
