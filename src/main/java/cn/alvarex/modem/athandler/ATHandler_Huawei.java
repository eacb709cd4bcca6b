/*
 * Adds one command to the inherited modem start-up: after the base init has run, it writes
 * AT^CURC=0 to the modem driver, waits AT_WAIT and then reads the reply.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

/**
 * 华为模块通用处理：关闭周期性的主动上报 (AT^CURC=0)。
 */
public class ATHandler_Huawei extends ATHandler {

	public ATHandler_Huawei(ModemGateway gateway) {
		super(gateway);
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.init();
		getModemDriver().write("AT^CURC=0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		// The reply is read but not checked, so init finishes even when the modem rejects the
		// command.
		getModemDriver().getResponse();
	}
}
