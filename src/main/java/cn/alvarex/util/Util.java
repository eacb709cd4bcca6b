/*
 * Static helpers with no shared state: escaping and trimming text for web output, reading and
 * writing whole files under file locks, reading lines from a stream byte by byte, and small tests
 * on address and URL strings.
 */
package cn.alvarex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Small helpers of the address book and the web console.
 */
public class Util {

	/**
	 * Escapes &amp;, &lt;, &gt;, &quot; and ' for XML/HTML text and attribute values; null gives "".
	 * The two flags are not used: every caller passes false, and nothing in the program says what
	 * true should do.
	 */
	public static String htmlspecialchars(String s, boolean flag1, boolean flag2) {
		if (s == null)
			return "";
		// Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. The 16 extra characters only
		// pre-size the builder for a few escapes.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A request value as stored: null gives "", otherwise the value trimmed.
	 */
	public static String formatRequest(String s) {
		if (s == null)
			return "";
		return s.trim();
	}

	/**
	 * Replaces the whole file by data while holding an exclusive lock on it.
	 */
	public static void lockWrite(String fileName, byte[] data) throws IOException {
		File file = new File(fileName);
		// Parent directories are made first so that a new path can be written.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			FileChannel channel = raf.getChannel();
			FileLock lock = channel.lock();
			try {
				// The exclusive lock is taken before truncating, so emptying and rewriting the
				// file happen as one locked step.
				channel.truncate(0);
				ByteBuffer bb = ByteBuffer.wrap(data);
				// write may take only part of the buffer, hence the loop.
				while (bb.hasRemaining())
					channel.write(bb);
				// force(true) pushes both the content and the metadata to the device before the
				// lock is released.
				channel.force(true);
			} finally {
				lock.release();
			}
		} finally {
			raf.close();
		}
	}

	/**
	 * Reads the whole file while holding a shared lock on it; null when it cannot be read.
	 */
	public static byte[] lockRead(String fileName) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileName, "r");
			FileChannel channel = raf.getChannel();
			// A shared lock over the whole possible range lets several readers in at once but
			// cannot coexist with a writer's exclusive lock.
			FileLock lock = channel.lock(0L, Long.MAX_VALUE, true);
			try {
				// The size is taken under the lock and cast to int, so the file must be smaller
				// than 2 GB.
				byte[] data = new byte[(int) channel.size()];
				ByteBuffer bb = ByteBuffer.wrap(data);
				// Reading stops when the buffer is full or at end of file.
				while (bb.hasRemaining() && channel.read(bb) >= 0) {
				}
				return data;
			} finally {
				lock.release();
			}
		} catch (IOException e) {
			// A missing file, a failed lock and a failed read all give null, so callers cannot
			// tell them apart.
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads byte by byte up to and including the next line feed; null at the end of the stream.
	 */
	public static byte[] Slow_readNewLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bos.write(b);
			if (b == '\n')
				break;
		}
		// A last line without a line feed is still returned; null comes only when nothing at all
		// was read.
		if (b == -1 && bos.size() == 0)
			return null;
		return bos.toByteArray();
	}

	/**
	 * The next line without its CR/LF; null at the end of the stream.
	 */
	public static byte[] readLine(InputStream in) throws IOException {
		byte[] line = Slow_readNewLine(in);
		if (line == null)
			return null;
		int len = line.length;
		// Every trailing CR and LF byte is removed: "ab\r\n" gives "ab", and a bare "\r\n" gives
		// an empty array, not null.
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
			len--;
		byte[] b = new byte[len];
		System.arraycopy(line, 0, b, 0, len);
		return b;
	}

	/**
	 * True when c separates addresses, that is when it is neither a letter, a digit, nor one of @ . - _.
	 */
	public static boolean isEmailAddressSplit(char c) {
		// Example: ',' and ' ' split addresses; 'a', '7', '@' and '_' do not. Letters outside
		// ASCII also count as letters.
		return !Character.isLetterOrDigit(c) && c != '@' && c != '.' && c != '-' && c != '_';
	}

	/**
	 * The part of a URL or URI after its last '/'.
	 */
	public static String getURLLastName(String url) {
		if (url == null)
			return "";
		// With no '/', lastIndexOf is -1 and the whole string comes back; a trailing '/' gives "".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String encodeURL(String s, String enc) throws UnsupportedEncodingException {
		// Uses form encoding: a space becomes '+', not %20.
		return URLEncoder.encode(s, enc);
	}
}
