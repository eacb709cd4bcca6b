/*
 * Base handler with SIM-only storage and its own storage switch: echo is turned off, then all
 * three preferred storages are set to the given location, and the isOk check on the reply is
 * returned.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

public class ATHandler_Ubinetics_GDC201 extends ATHandler
{
	public ATHandler_Ubinetics_GDC201(ModemGateway gateway)
	{
		super(gateway);
		setStorageLocations("SM");
	}

	@Override
	public boolean switchStorageLocation(String location) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);		
		getModemDriver().getResponse();
		getModemDriver().write("AT+CPMS=\"" + location + "\",\"" + location + "\",\"" + location + "\"\r");
		// Unlike the ATE0 step, no AT_WAIT pause comes before this reply is read.
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

}
