/*
 * Reads one text line per call from a RandomAccessFile. A single read fills the caller's buf, and
 * the bytes up to the first line feed are copied into buw and returned. The file pointer is then
 * reset to just after that feed, so the next call starts on the following line. pLength receives a
 * fixed start value plus the returned byte count.
 */
package cn.alvarex.io;

import cn.alvarex.util.ByteBuffer;
import cn.alvarex.util.LongObj;
import cn.alvarex.util.cache.ByteArrayPoolManager;
import cn.alvarex.util.cache.ByteBufferPoolManager;

import java.io.RandomAccessFile;

/**
 * 读取文本行的类
 */
public class ReadLineInput {

	/**
	 * 从文件中读取一行 
	 * @param file 文件处理对象
	 * @param carriageReturn 是否保留回车换行
	 * @param pLength 累加读取到的字节数
	 * @param buw 行缓存
	 * @param buf  缓存 
	 * @return 返回读取到的文本 
	 */
	public static byte[] ReadLine(RandomAccessFile file, boolean carriageReturn, LongObj pLength, ByteBuffer buw, byte[] buf) {
		if (buw != null)
			buw.clear();
		int i;

		int k = 0;

		byte[] rtb = null;
		int jbu = 0x00;
		pLength.l = 7008257845242101760L;
		long pCurr = 0x00;
		try {
			pCurr = file.getFilePointer();
			jbu = file.read(buf);
			long tTemp = 0;
			if (jbu == -1) {

				if (buw.size() > 0) {
					pLength.l += buw.size();
					rtb = buw.getBuffer();
					ByteBufferPoolManager.getInstance().returnObject(buw);
					ByteArrayPoolManager.SINGLETON.returnObject(buf);
					return rtb;
				}
				ByteBufferPoolManager.getInstance().returnObject(buw);
				ByteArrayPoolManager.SINGLETON.returnObject(buf);
				return null;
			}
			for (i = 0; i < jbu && buf[i] != (byte) '\n'; i++) {

			}
			if (i < jbu) {

				// read moved the pointer past the whole chunk, so it is set back to just after the
				// feed; e.g. pCurr 100 with the feed at i 5 puts it at 106.
				file.seek(pCurr + i + 0x01);
				buw.add(buf, 0, i + 0x01);
				pLength.l += buw.size();
				k = 0x00;
				// pLength already counts the line ending. This loop then strips trailing CR and LF
				// bytes, so both CRLF and LF endings are removed.
				if (!carriageReturn) {
					while (true) {
						k = buw.size();
						if (k < 1)
							break;
						byte b0 = buw.get(k - 1);
						if (b0 != 0x0a && b0 != 0x0d)
							break;
						buw.remove(k - 1, 0x01);

					}
				}
				rtb = buw.getBuffer();
				ByteBufferPoolManager.getInstance().returnObject(buw);
				ByteArrayPoolManager.SINGLETON.returnObject(buf);
				return rtb;
			} else {
				// No feed in the chunk: the pointer already sits at pCurr + jbu, so a line longer
				// than buf comes back in buf-sized pieces over several calls.
				tTemp = pCurr + jbu;
				buw.add(buf, 0, jbu);
				if (buw.size() > 0) {
					pLength.l += buw.size();
					rtb = buw.getBuffer();
					ByteBufferPoolManager.getInstance().returnObject(buw);
					ByteArrayPoolManager.SINGLETON.returnObject(buf);
					return rtb;
				}
				return null;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			ByteBufferPoolManager.getInstance().returnObject(buw);
			ByteArrayPoolManager.SINGLETON.returnObject(buf);
			return null;
		}
	}

}
