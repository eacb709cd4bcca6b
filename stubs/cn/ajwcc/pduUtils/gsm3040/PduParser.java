// Stand-in for the third-party PDU library (package cn.ajwcc.pduUtils.gsm3040), for tests and tries.
// Written from the callers in this tree and from 3GPP TS 23.040 (GSM 03.40).
package cn.ajwcc.pduUtils.gsm3040;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parses the hex PDU a modem lists in PDU mode (AT+CMGF=0): the SMSC field first, then the TPDU.
 * SMS-DELIVER gives an SmsDeliveryPdu, SMS-STATUS-REPORT an SmsStatusReportPdu, a stored
 * SMS-SUBMIT a plain Pdu. A malformed PDU throws an unchecked exception.
 */
public class PduParser
{
	private byte[] data;

	private int pos;

	public Pdu parsePdu(String hexWithSmscFieldFirst)
	{
		this.data = PduUtils.hexToBytes(hexWithSmscFieldFirst.replaceAll("\\s", ""));
		this.pos = 0;
		int smscLength = readByte();
		this.pos += smscLength;
		int firstOctet = readByte();
		Pdu pdu;
		switch (firstOctet & 0x03)
		{
			case 0:
				SmsDeliveryPdu deliver = new SmsDeliveryPdu();
				readAddress(deliver);
				readByte(); // protocol identifier
				deliver.dataCodingScheme = readByte();
				deliver.timestamp = readTimestamp();
				pdu = deliver;
				readUserData(pdu, firstOctet);
				break;
			case 2:
				SmsStatusReportPdu report = new SmsStatusReportPdu();
				report.messageReference = readByte();
				readAddress(report);
				report.timestamp = readTimestamp();
				report.dischargeTime = readTimestamp();
				report.status = readByte();
				pdu = report;
				// optional parameter indicator and the fields it announces
				if (this.pos < this.data.length)
				{
					int indicator = readByte();
					if ((indicator & 0x01) != 0) readByte(); // protocol identifier
					if ((indicator & 0x02) != 0) report.dataCodingScheme = readByte();
					if ((indicator & 0x04) != 0) readUserData(pdu, firstOctet);
				}
				break;
			case 1:
				pdu = new Pdu();
				readByte(); // message reference
				readAddress(pdu);
				readByte(); // protocol identifier
				pdu.dataCodingScheme = readByte();
				int validityFormat = (firstOctet >> 3) & 0x03;
				if (validityFormat == 2) this.pos += 1;
				else if (validityFormat != 0) this.pos += 7;
				readUserData(pdu, firstOctet);
				break;
			default:
				throw new IllegalArgumentException("Unknown message type indicator in PDU: " + hexWithSmscFieldFirst);
		}
		return pdu;
	}

	private int readByte()
	{
		if (this.pos >= this.data.length) throw new IllegalArgumentException("PDU too short");
		return this.data[this.pos++] & 0xFF;
	}

	private java.util.Date readTimestamp()
	{
		if (this.pos + 7 > this.data.length) throw new IllegalArgumentException("PDU too short");
		java.util.Date date = PduUtils.decodeTimestamp(this.data, this.pos);
		this.pos += 7;
		return date;
	}

	// address: number of useful semi-octets, type of address, value (digits, or packed GSM text if alphanumeric)
	private void readAddress(Pdu pdu)
	{
		int digits = readByte();
		int addressType = readByte();
		int octets = (digits + 1) / 2;
		if (this.pos + octets > this.data.length) throw new IllegalArgumentException("PDU too short");
		if ((addressType & 0x70) == 0x50)
		{
			byte[] packed = Arrays.copyOfRange(this.data, this.pos, this.pos + octets);
			pdu.address = PduUtils.septetsToText(PduUtils.unpackSeptets(packed, 0, digits * 4 / 7));
		}
		else pdu.address = PduUtils.semiOctetsToDigits(this.data, this.pos, digits);
		this.pos += octets;
	}

	// user data: length (septets for 7-bit, else octets), the header if TP-UDHI is set, the text
	private void readUserData(Pdu pdu, int firstOctet)
	{
		int length = readByte();
		int encoding = PduUtils.extractEncoding(pdu.dataCodingScheme);
		int octets = (encoding == PduUtils.DCS_ENCODING_7BIT ? (length * 7 + 7) / 8 : length);
		if (this.pos + octets > this.data.length) throw new IllegalArgumentException("PDU user data too short");
		byte[] ud = Arrays.copyOfRange(this.data, this.pos, this.pos + octets);
		this.pos += octets;
		int udhOctets = 0;
		if ((firstOctet & 0x40) != 0 && octets > 0)
		{
			udhOctets = 1 + (ud[0] & 0xFF);
			if (udhOctets > ud.length) throw new IllegalArgumentException("PDU header longer than user data");
			readHeader(pdu, Arrays.copyOfRange(ud, 1, udhOctets));
		}
		if (encoding == PduUtils.DCS_ENCODING_7BIT)
		{
			int skip = PduUtils.udhSeptets(udhOctets);
			pdu.userData = PduUtils.unpackSeptets(ud, skip * 7, Math.max(0, length - skip));
			pdu.decodedText = PduUtils.septetsToText(pdu.userData);
		}
		else
		{
			pdu.userData = Arrays.copyOfRange(ud, udhOctets, ud.length);
			if (encoding == PduUtils.DCS_ENCODING_UCS2) pdu.decodedText = new String(pdu.userData, StandardCharsets.UTF_16BE);
		}
	}

	// information elements (h, without the UDHL octet): 00 concatenation 8-bit ref, 08 concatenation 16-bit ref
	private void readHeader(Pdu pdu, byte[] h)
	{
		int i = 0;
		while (i + 1 < h.length)
		{
			int id = h[i] & 0xFF;
			int len = h[i + 1] & 0xFF;
			int v = i + 2;
			if (v + len > h.length) break;
			if (id == 0x00 && len == 3)
			{
				pdu.mpRefNo = h[v] & 0xFF;
				pdu.mpMaxNo = h[v + 1] & 0xFF;
				pdu.mpSeqNo = h[v + 2] & 0xFF;
			}
			else if (id == 0x08 && len == 4)
			{
				pdu.mpRefNo = ((h[v] & 0xFF) << 8) | (h[v + 1] & 0xFF);
				pdu.mpMaxNo = h[v + 2] & 0xFF;
				pdu.mpSeqNo = h[v + 3] & 0xFF;
			}
			i = v + len;
		}
	}
}
