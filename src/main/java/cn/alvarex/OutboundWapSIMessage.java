/*
 * Builds a WAP Service Indication push as the binary payload. encodeSI writes a WSP push header, a
 * WBXML preamble, and the indication element with its href, action and optional expiry, then the
 * inline text and closing tokens. The constructor hands those bytes to OutboundBinaryMessage, then
 * sets the WAPSI type, the text and the ports.
 */
package cn.alvarex;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * WAP推送（Service Indication）短信：WSP推送头加WBXML编码的SI正文，8位编码，发往端口2948。
 */
public class OutboundWapSIMessage extends OutboundBinaryMessage {

	private static final long serialVersionUID = 1L;

	public enum WapSISignals {
		NONE, LOW, MEDIUM, HIGH, DELETE
	}

	private URL url;
	private Date expireDate;
	private WapSISignals signal;

	public OutboundWapSIMessage(String recipient, URL url, String text, Date expireDate, WapSISignals signal) {
		// encodeSI is static because it runs before this object's fields exist.
		super(recipient, encodeSI(url, text, expireDate, signal));
		setType(MessageTypes.WAPSI);
		// setText changes only the text; the encoding stays ENC8BIT, and the payload already holds
		// the text.
		setText(text);
		this.url = url;
		this.expireDate = expireDate;
		this.signal = signal;
		setSrcPort(9200);
		setDstPort(2948);
	}

	/**
	 * WSP Push PDU（WAP-230）与SI 1.0的WBXML令牌（WAP-167）。
	 */
	static byte[] encodeSI(URL url, String text, Date expireDate, WapSISignals signal) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// TID, PDU类型Push, 头长度, Content-Type: application/vnd.wap.sic; charset=utf-8
		out.write(0x01);
		out.write(0x06);
		out.write(0x03);
		out.write(0xAE);
		out.write(0x81);
		out.write(0xEA);
		// WBXML 1.2, SI 1.0, UTF-8, 空字符串表
		out.write(0x02);
		out.write(0x05);
		out.write(0x6A);
		out.write(0x00);
		// <si><indication ...>
		out.write(0x45);
		out.write(0xC6);
		String href = url.toString();
		// A matching scheme prefix is stripped and replaced by one token byte; any other URL is
		// written whole after 0x0B.
		if (href.startsWith("https://")) {
			out.write(0x0E);
			href = href.substring(8);
		} else if (href.startsWith("http://")) {
			out.write(0x0C);
			href = href.substring(7);
		} else
			out.write(0x0B);
		writeInline(out, href);
		// A null signal is treated as NONE and takes the default byte 0x05.
		switch (signal == null ? WapSISignals.NONE : signal) {
		case LOW:
			out.write(0x06);
			break;
		case MEDIUM:
			out.write(0x07);
			break;
		case HIGH:
			out.write(0x08);
			break;
		case DELETE:
			out.write(0x09);
			break;
		default:
			out.write(0x05);
			break;
		}
		// The expiry attribute is written only when a date is given.
		if (expireDate != null) {
			out.write(0x10);
			writeDate(out, expireDate);
		}
		out.write(0x01);
		writeInline(out, text == null ? "" : text);
		out.write(0x01);
		out.write(0x01);
		return out.toByteArray();
	}

	private static void writeInline(ByteArrayOutputStream out, String s) {
		// An inline string is 0x03, then the UTF-8 bytes, then a 0x00 terminator.
		out.write(0x03);
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
		out.write(0x00);
	}

	/**
	 * 日期写成OPAQUE：yyyyMMddHHmmss的BCD，去掉末尾为0的字节。
	 */
	private static void writeDate(ByteArrayOutputStream out, Date date) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String s = fmt.format(date);
		byte[] b = new byte[7];
		for (int i = 0; i < 7; i++)
			b[i] = (byte) (((s.charAt(i * 2) - '0') << 4) | (s.charAt(i * 2 + 1) - '0'));
		int len = 7;
		// Trailing zero bytes are dropped, but at least 4 are kept: zero seconds alone leave 6
		// bytes, and zero minutes and seconds leave 5.
		while (len > 4 && b[len - 1] == 0)
			len--;
		out.write(0xC3);
		out.write(len);
		out.write(b, 0, len);
	}

	public URL getUrl() {
		return url;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public WapSISignals getSignal() {
		return signal;
	}
}
