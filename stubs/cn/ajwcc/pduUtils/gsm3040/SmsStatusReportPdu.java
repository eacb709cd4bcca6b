// Stand-in for the third-party PDU library (package cn.ajwcc.pduUtils.gsm3040), for tests and tries.
package cn.ajwcc.pduUtils.gsm3040;

import java.util.Date;

/**
 * SMS-STATUS-REPORT (TP-MTI 10); getAddress() is the recipient of the reported message.
 */
public class SmsStatusReportPdu extends Pdu
{
	int messageReference;

	Date timestamp;

	Date dischargeTime;

	int status;

	public int getMessageReference()
	{
		return this.messageReference;
	}

	public Date getTimestamp()
	{
		return this.timestamp;
	}

	public Date getDischargeTime()
	{
		return this.dischargeTime;
	}

	/** TP-ST: 0x00-0x1F delivered, 0x20-0x3F still trying, 0x40 and above failed. */
	public int getStatus()
	{
		return this.status;
	}
}
