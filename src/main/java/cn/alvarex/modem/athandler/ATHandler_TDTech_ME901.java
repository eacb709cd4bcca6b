/*
 * Drives a TD Tech ME901 modem with SIM message storage. init sets, in order, caller-ID
 * presentation, message service, new-message indications, registration reporting and SIM storage,
 * reading the reply to each command. reset brings the radio to full function and clears the buffer
 * after the post-reset wait. deleteMessage sends AT+CMGD without reading its reply.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

/**
 * specific for TD Tech ME901 modem
 */
public class ATHandler_TDTech_ME901 extends ATHandler
{
	public ATHandler_TDTech_ME901(ModemGateway gateway)
	{
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public void init() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// The first two replies are read without the AT_WAIT pause that the later commands use.
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CSMS=1\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CREG=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
	}

	@Override
	public void keepLinkOpen() throws TimeoutException,
			GatewayException, IOException, InterruptedException {
		// Nothing to do
	}

	@Override
	public void reset() throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// The AT+CFUN=1 reply is never read; clearBuffer after the wait discards it along with
		// anything else the modem sent.
		getModemDriver().write("AT+CFUN=1\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
		getModemDriver().clearBuffer();
	}

	@Override
	public int findMatchingTerminator(String terminatorBuffer)
	{
		// Any reply containing OK counts as the first terminator
		if (terminatorBuffer.indexOf("OK") != -1)
			return 0;
		for (int i = 0; i < terminators.length; i++)
			if (terminatorBuffer.matches(terminators[i]))
				return i;
		return -1;
	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
	{
		threadWait(2000);
		// Returns the raw reply to the registration-status query AT+CREG? after a two-second
		// pause.
		getModemDriver().write("AT+CREG?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	/*
	 * The reply to the CMGD command is not read
	 */
	@Override
	public boolean deleteMessage(int messageIndex, String memLocation) throws TimeoutException,
			GatewayException, IOException, InterruptedException
	{
		// The index replaces the _1_ placeholder, e.g. 5 gives "AT+CMGD=5\r"; the result is true
		// whether or not anything was deleted.
		getModemDriver().write("AT+CMGD=_1_\r".replaceAll("_1_", "" + messageIndex));
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return true;
	}
}
