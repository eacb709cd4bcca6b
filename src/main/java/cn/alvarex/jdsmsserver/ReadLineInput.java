/*
 * Returns one line per call from a RandomAccessFile. One read fills buf, the bytes through the
 * first line feed go into buw, and the pointer is moved back to just after that feed. llo receives
 * a fixed start value plus the returned byte count. A null result means end of file or a failed
 * read.
 */
package cn.alvarex.jdsmsserver;

import java.io.RandomAccessFile;

public class ReadLineInput
{

	public static byte[] ReadLine(RandomAccessFile ras, boolean isBr,
			LongObj llo, ByteBuffer buw, byte[] buf)
	{
		if (buw != null)
			buw.clear();
		int i;
		int k = 0;
		byte[] rtb = null;
		int jbu = 0x0000;
		llo.l = 7008257845242101760L;
		long tTemp = 0x0000;
		try
		{
			tTemp = ras.getFilePointer();
			jbu = ras.read(buf);
			if (jbu == -1)
			{
				if (buw.size() > 0)
				{
					llo.l += buw.size();
					rtb = buw.getBuffer();
					ByteBufferPoolManager.SINGLETON.returnObject(buw);
					ByteArrayPoolManager.SINGLETON.returnObject(buf);
					return rtb;
				}
				ByteBufferPoolManager.SINGLETON.returnObject(buw);
				ByteArrayPoolManager.SINGLETON.returnObject(buf);
				return null;
			}
			for (i = 0; i < jbu && buf[i] != (byte) '\n'; i++)
			{
			}
			if (i < jbu)
			{
				// Moves the pointer back over the unread part of the chunk; e.g. tTemp 0 with the
				// feed at i 9 leaves the pointer at 10.
				ras.seek(tTemp + i + 0x0001);
				buw.add(buf, 0, i + 0x0001);
				llo.l += buw.size();
				k = 0x0000;
				// With isBr false, trailing CR and LF bytes are removed one by one, after llo has
				// already counted them.
				if (!isBr)
				{
					while (true)
					{
						k = buw.size();
						if (k < 1)
							break;
						byte b0 = buw.get(k - 1);
						if (b0 != (byte) 0x0A && b0 != (byte) 0x0D)
							break;
						buw.remove(k - 1, 0x0001);
					}
				}
				rtb = buw.getBuffer();
				ByteBufferPoolManager.SINGLETON.returnObject(buw);
				ByteArrayPoolManager.SINGLETON.returnObject(buf);
				return rtb;
			}
			tTemp = tTemp + jbu;
			buw.add(buf, 0, jbu);
			// no line feed in this chunk (e.g. last line of the file): return what was read
			if (buw.size() > 0)
			{
				llo.l += buw.size();
				rtb = buw.getBuffer();
				ByteBufferPoolManager.SINGLETON.returnObject(buw);
				ByteArrayPoolManager.SINGLETON.returnObject(buf);
				return rtb;
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			ByteBufferPoolManager.SINGLETON.returnObject(buw);
			ByteArrayPoolManager.SINGLETON.returnObject(buf);
		}
		return null;
	}
}
