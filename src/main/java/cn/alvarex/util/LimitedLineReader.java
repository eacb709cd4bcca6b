/*
 * Reads text lines from a servlet request stream without reading past a set content length. The
 * string readLine calls the byte readLine, which caps each read at the bytes still allowed and
 * adds what it got to totalRead. Pieces are joined until a read returns less than the 8 KB buffer.
 * The bytes are then decoded and the line ending is cut off.
 */
package cn.alvarex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/* 
 * 从请求流中读取数据，以行为单位，直到到达请求数据的底部
 *   
 */
class LimitedLineReader
{
	ServletInputStream in;

	int contentLength;

	int totalRead = 0;

	byte[] buf = new byte[8 * 1024];

	/*
	 *  创建新的流
	 */
	public LimitedLineReader(ServletInputStream in2, int len)
	{
		in = in2;
		contentLength = len;
	}

	//  读取下一行的字符串
	public String readLine() throws IOException
	{
		StringBuffer txtBuf = new StringBuffer();
		ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();

		int len;
		// 按缓冲区大小分段读取当前行
		do
		{
			len = readLine(buf, 0, buf.length);
			if (len != -1)
			{
				lineBytes.write(buf, 0, len);
			}
			// 判断buf是否满了，如果满了就继续读当前行
			//如果没有满，就跳出。
		} while (len == buf.length);
		txtBuf.append(new String(lineBytes.toByteArray(), SysConts.New_InCharSet));

		// Once the limit is reached the byte readLine returns -1 and nothing is added, so an empty
		// result is returned as null to mark the end.
		if (txtBuf.length() == 0)
		{
			return null;
		}
		else
		{
			// 截去最后的回车换行。
			int end = txtBuf.length();
			if (end > 0 && txtBuf.charAt(end - 1) == '\n')
			{
				end--;
			}
			if (end > 0 && txtBuf.charAt(end - 1) == '\r')
			{
				end--;
			}
			txtBuf.setLength(end);
			return txtBuf.toString();
		}
	}
	/*
	 * 基本 readLine 起作用边界限制 长度
	 */
	public int readLine(byte b[], int off, int len) throws IOException
	{
		if (totalRead >= contentLength)
		{
			return -1;
		}

		if (len > contentLength - totalRead)
		{

			len = contentLength - totalRead;
		}

		int i = in.readLine(b, off, len);

		if (i > 0)
		{
			totalRead += i;
		}
		return i;
	}
}
