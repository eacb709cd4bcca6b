package cn.ajwcc.pduUtils.gsm3040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The PDU stand-in against hand-checked hex (GSM 03.40 / 03.38) and the modem sample of the AT handlers.
 */
public class PduTest
{
	// the +CMGR sample in the main() of the AT handlers: part 3 of 4, UCS2, from 10086, SCTS 19-02-27 10:17:03 +08:00
	static final String SAMPLE = "0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD"
			+ "8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F"
			+ "7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C00"
			+ "3100300030007300" + "6D3002\r";

	@Test
	public void parsesModemSample()
	{
		Pdu pdu = new PduParser().parsePdu(SAMPLE);
		assertTrue(pdu instanceof SmsDeliveryPdu);
		assertEquals("10086", pdu.getAddress());
		assertEquals(PduUtils.DCS_ENCODING_UCS2, pdu.getDataCodingScheme());
		assertEquals("239/4/3", pdu.getMpRefNo() + "/" + pdu.getMpMaxNo() + "/" + pdu.getMpSeqNo());
		assertEquals(1551233823000L, ((SmsDeliveryPdu) pdu).getTimestamp().getTime()); // 2019-02-27T02:17:03Z
		assertTrue(pdu.getDecodedText().startsWith("\u67e5\u6d41\u91cf"));
		assertTrue(pdu.getDecodedText().endsWith("DL100sm\u3002"));
	}

	@Test
	public void parsesAlphanumericSevenBitDelivery()
	{
		// originator "Test" (7 semi-octets, type D0), text "Test" in 4 septets
		Pdu pdu = new PduParser().parsePdu("00" + "04" + "07D0D4F29C0E" + "0000" + "91207201713023" + "04D4F29C0E");
		assertEquals("Test", pdu.getAddress());
		assertEquals("Test", pdu.getDecodedText());
	}

	@Test
	public void parsesStatusReport()
	{
		// reference 42 for +8613800138000, discharged 19-02-27 10:17:13 at -06:00 (TZ 4A), status 0
		SmsStatusReportPdu pdu = (SmsStatusReportPdu) new PduParser().parsePdu("00" + "06" + "2A" + "0D91683108108300F0" + "91207201713023" + "9120720171314A" + "00");
		assertEquals(42, pdu.getMessageReference());
		assertEquals("8613800138000", pdu.getAddress());
		assertEquals(0, pdu.getStatus());
		assertEquals(1551233823000L + 10000L + 14L * 3600000L, pdu.getDischargeTime().getTime());
	}

	@Test
	public void generatesSevenBitSubmit()
	{
		assertEquals("0001000D91683108108300F000000AE8329BFD4697D9EC37", PduGenerator.generateSubmitPdus("+8613800138000", "hellohello", null, PduUtils.DCS_ENCODING_7BIT, false, -1, -1, -1, 0).get(0));
		// flash (class 0), status report asked, valid 24 h (TP-VP A7)
		assertEquals("00310005810180F60010A702C834", PduGenerator.generateSubmitPdus("10086", "Hi", null, PduUtils.DCS_MESSAGE_CLASS_FLASH, true, 24, -1, -1, 0).get(0));
	}

	@Test
	public void splitsSevenBitWithoutCuttingEscapes()
	{
		String first = "a".repeat(152);
		List<String> pdus = PduGenerator.generateSubmitPdus("10086", first + "\u20acbbbbbbbb", null, 0, false, -1, -1, -1, 7);
		assertEquals(2, pdus.size());
		// UDL 9F = 7 header septets + 152, header 05 00 03 07 02 01, first septet after one fill bit
		assertTrue(pdus.get(0).startsWith("00410005810180F600009F050003070201C2"));
		Pdu second = new PduParser().parsePdu(pdus.get(1));
		assertEquals(first, new PduParser().parsePdu(pdus.get(0)).getDecodedText());
		assertEquals("\u20acbbbbbbbb", second.getDecodedText());
		assertEquals(2, second.getMpSeqNo());
	}

	@Test
	public void generatesUcs2AndPortAddressedBinary()
	{
		assertEquals("00010005810180F60008044F60597D", PduGenerator.generateSubmitPdus("10086", "\u4f60\u597d", null, PduUtils.DCS_ENCODING_UCS2, false, -1, -1, -1, 0).get(0));
		List<String> parts = PduGenerator.generateSubmitPdus("10086", "\u4f60".repeat(71), null, PduUtils.DCS_ENCODING_UCS2, false, -1, -1, -1, 300);
		assertEquals(2, parts.size());
		assertTrue(parts.get(0).startsWith("00410005810180F600088B060804012C02014F60")); // 16-bit ref 012C: 7 header octets + 66 chars
		assertEquals("00410005810180F60004090605040B8423F00102", PduGenerator.generateSubmitPdus("10086", null, new byte[] { 1, 2 }, 0, false, -1, 9200, 2948, 0).get(0));
	}

	@Test
	public void loraSevenBitHelpersMirror()
	{
		// 7 septets fill 7 octets with a zero septet of padding; 8 septets fill them exactly
		assertEquals("1234567", PduUtils.decode7bitEncoding(PduUtils.encode7bitUserData(null, "1234567".getBytes())));
		assertEquals("12345678", PduUtils.decode7bitEncoding(PduUtils.encode7bitUserData(null, "12345678".getBytes())));
		assertEquals("a$b", PduUtils.decode8bitEncoding(null, PduUtils.encode8bitUserData("a$b")));
	}
}
