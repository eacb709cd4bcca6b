// Stand-in for the third-party PDU library (package cn.ajwcc.pduUtils.gsm3040), for tests and tries.
// Written from the callers in this tree and from 3GPP TS 23.040 (GSM 03.40).
package cn.ajwcc.pduUtils.gsm3040;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds SMS-SUBMIT PDUs for AT+CMGS in PDU mode.
 */
public class PduGenerator
{
	/**
	 * One hex PDU per part, each beginning with the SMSC field "00" (the modem's own centre); the
	 * AT+CMGS length of a part is hex.length() / 2 - 1.
	 *
	 * @param recipient   number, international when it starts with '+'
	 * @param text        the text (ignored when data is given)
	 * @param data        8-bit binary data, or null for text
	 * @param dcs         data coding scheme (encoding DCS_ENCODING_*, DCS_MESSAGE_CLASS_FLASH for class 0)
	 * @param statusReport ask for a status report (TP-SRR)
	 * @param validityHours relative validity in hours, -1 for none
	 * @param srcPort     source port, -1 for none
	 * @param dstPort     destination port, -1 for none
	 * @param mpRefNo     reference of a concatenated message: 8-bit when below 256, else 16-bit
	 */
	public static List<String> generateSubmitPdus(String recipient, String text, byte[] data, int dcs, boolean statusReport, int validityHours, int srcPort, int dstPort, int mpRefNo)
	{
		if (data != null && (dcs & 0xC0) == 0) dcs = (dcs & 0xF3) | PduUtils.DCS_ENCODING_8BIT;
		int encoding = PduUtils.extractEncoding(dcs);
		// units: septets (7-bit), octets (8-bit) or UTF-16 code units (UCS2)
		byte[] units;
		if (encoding == PduUtils.DCS_ENCODING_7BIT) units = PduUtils.textToSeptets(text);
		else if (encoding == PduUtils.DCS_ENCODING_UCS2) units = text.getBytes(StandardCharsets.UTF_16BE);
		else units = data;
		int unitSize = (encoding == PduUtils.DCS_ENCODING_UCS2 ? 2 : 1);
		ByteArrayOutputStream ports = new ByteArrayOutputStream();
		if (srcPort >= 0 || dstPort >= 0)
		{
			int dst = Math.max(dstPort, 0);
			int src = Math.max(srcPort, 0);
			ports.write(0x05);
			ports.write(0x04);
			ports.write(dst >> 8);
			ports.write(dst);
			ports.write(src >> 8);
			ports.write(src);
		}
		int concatLength = (mpRefNo > 255 ? 6 : 5);
		int single = capacity(encoding, ports.size());
		List<byte[]> parts = new ArrayList<byte[]>();
		if (units.length / unitSize <= single) parts.add(units);
		else
		{
			int each = capacity(encoding, ports.size() + concatLength);
			int start = 0;
			while (start < units.length)
			{
				int end = Math.min(units.length, start + each * unitSize);
				// an escape pair or a surrogate pair is not cut in two
				if (end < units.length && encoding == PduUtils.DCS_ENCODING_7BIT && units[end - 1] == PduUtils.GSM_ESCAPE) end--;
				if (end < units.length && encoding == PduUtils.DCS_ENCODING_UCS2 && Character.isHighSurrogate((char) (((units[end - 2] & 0xFF) << 8) | (units[end - 1] & 0xFF)))) end -= 2;
				parts.add(Arrays.copyOfRange(units, start, end));
				start = end;
			}
		}
		List<String> pdus = new ArrayList<String>();
		for (int i = 0; i < parts.size(); i++)
		{
			ByteArrayOutputStream udh = new ByteArrayOutputStream();
			if (parts.size() > 1)
			{
				if (mpRefNo > 255)
				{
					udh.write(0x08);
					udh.write(0x04);
					udh.write((mpRefNo >> 8) & 0xFF);
				}
				else
				{
					udh.write(0x00);
					udh.write(0x03);
				}
				udh.write(mpRefNo & 0xFF);
				udh.write(parts.size());
				udh.write(i + 1);
			}
			udh.write(ports.toByteArray(), 0, ports.size());
			pdus.add(buildSubmit(recipient, dcs, encoding, statusReport, validityHours, udh.toByteArray(), parts.get(i)));
		}
		return pdus;
	}

	// units (septets, octets or UCS2 chars) that fit in 140 octets next to a header of the given information elements
	private static int capacity(int encoding, int ieOctets)
	{
		int udhOctets = (ieOctets == 0 ? 0 : ieOctets + 1);
		if (encoding == PduUtils.DCS_ENCODING_7BIT) return 160 - PduUtils.udhSeptets(udhOctets);
		if (encoding == PduUtils.DCS_ENCODING_UCS2) return (140 - udhOctets) / 2;
		return 140 - udhOctets;
	}

	private static String buildSubmit(String recipient, int dcs, int encoding, boolean statusReport, int validityHours, byte[] ies, byte[] part)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // SMSC: the one stored in the modem
		int firstOctet = 0x01; // SMS-SUBMIT
		if (validityHours >= 0) firstOctet |= 0x10; // relative validity period
		if (statusReport) firstOctet |= 0x20;
		if (ies.length > 0) firstOctet |= 0x40;
		out.write(firstOctet);
		out.write(0x00); // message reference: set by the modem
		String number = recipient.trim();
		boolean international = number.startsWith("+");
		if (international) number = number.substring(1);
		out.write(number.length());
		out.write(international ? 0x91 : 0x81);
		byte[] digits = PduUtils.digitsToSemiOctets(number);
		out.write(digits, 0, digits.length);
		out.write(0x00); // protocol identifier
		out.write(dcs);
		if (validityHours >= 0) out.write(relativeValidity(validityHours));
		byte[] udh = new byte[0];
		if (ies.length > 0)
		{
			udh = new byte[ies.length + 1];
			udh[0] = (byte) ies.length;
			System.arraycopy(ies, 0, udh, 1, ies.length);
		}
		byte[] ud;
		if (encoding == PduUtils.DCS_ENCODING_7BIT)
		{
			out.write(PduUtils.udhSeptets(udh.length) + part.length);
			ud = PduUtils.encode7bitUserData(udh.length > 0 ? udh : null, part);
		}
		else
		{
			out.write(udh.length + part.length);
			ud = new byte[udh.length + part.length];
			System.arraycopy(udh, 0, ud, 0, udh.length);
			System.arraycopy(part, 0, ud, udh.length, part.length);
		}
		out.write(ud, 0, ud.length);
		return PduUtils.bytesToHex(out.toByteArray());
	}

	// TP-VP relative format: 5-minute steps to 12 h, 30-minute steps to 24 h, days to 30, then weeks
	static int relativeValidity(int hours)
	{
		if (hours <= 12) return Math.max(hours * 12 - 1, 0);
		if (hours <= 24) return 143 + (hours - 12) * 2;
		if (hours <= 30 * 24) return 166 + (hours + 23) / 24;
		return Math.min(192 + (hours + 167) / 168, 255);
	}
}
