// Stand-in for the third-party PDU library (package cn.ajwcc.pduUtils.gsm3040), for tests and tries.
// Written from the callers in this tree and from 3GPP TS 23.040 / 23.038 (GSM 03.40 / 03.38).
package cn.ajwcc.pduUtils.gsm3040;

/**
 * A parsed TPDU: the fields shared by SMS-DELIVER and SMS-STATUS-REPORT.
 */
public class Pdu
{
	String address;

	int dataCodingScheme;

	// user data without the header: septets (7-bit, one GSM code per byte) or octets (8-bit, UCS2)
	byte[] userData;

	String decodedText;

	int mpRefNo = 0;

	int mpMaxNo = 0;

	int mpSeqNo = 0;

	public String getAddress()
	{
		return this.address;
	}

	public int getDataCodingScheme()
	{
		return this.dataCodingScheme;
	}

	/** The text of the user data; null for 8-bit data. */
	public String getDecodedText()
	{
		return this.decodedText;
	}

	/** User data without the header: the octets for 8-bit and UCS2, the septets (GSM codes) for 7-bit. */
	public byte[] getUserDataAsBytes()
	{
		return this.userData;
	}

	public boolean isConcatMessage()
	{
		return this.mpMaxNo > 0;
	}

	public int getMpRefNo()
	{
		return this.mpRefNo;
	}

	public int getMpMaxNo()
	{
		return this.mpMaxNo;
	}

	public int getMpSeqNo()
	{
		return this.mpSeqNo;
	}
}
