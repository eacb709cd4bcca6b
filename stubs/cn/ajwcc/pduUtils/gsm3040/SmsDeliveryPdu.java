// Stand-in for the third-party PDU library (package cn.ajwcc.pduUtils.gsm3040), for tests and tries.
package cn.ajwcc.pduUtils.gsm3040;

import java.util.Date;

/**
 * SMS-DELIVER (TP-MTI 00), as read from the modem.
 */
public class SmsDeliveryPdu extends Pdu
{
	Date timestamp;

	public Date getTimestamp()
	{
		return this.timestamp;
	}
}
