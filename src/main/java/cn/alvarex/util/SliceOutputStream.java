/*
 * Passes on only one slice of the bytes written to it. Positions 83 to 86 give a length, and only
 * positions from 128 up to 128 plus that length reach the wrapped stream. All other bytes are
 * counted and dropped.
 */
package cn.alvarex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 规定OutputStream可以写到的范围
 *   
 */
class SliceOutputStream extends FilterOutputStream
{

	int count = 0;

	int packed = 0;

	public SliceOutputStream(OutputStream outputstream)
	{
		super(outputstream);
	}

	public void write(int i) throws IOException
	{

		if (count > 86 || count < 83)
		{
			if (count >= 128 + packed || count < 128)
			{
				// off slice
			}
			else
			{
				out.write(i);
			}
		}
		else
		{
			// Byte 83 shifts by 24 and byte 86 by 0, so packed is built most significant byte
			// first.
			packed = packed | (i & 255) << (86 - count) * 8;
		}

		count++;
	}

	public void write(byte abyte0[]) throws IOException
	{
		write(abyte0, 0, abyte0.length);
	}

	public void write(byte abyte0[], int i, int j) throws IOException
	{

		if (count >= 128 + packed)
		{
			count += j;
		}
		else if (count < 128 || count + j > 128 + packed)
		{
			for (int k = 0; k < j; k++)
			{
				write(abyte0[i + k]);
			}
		}
		else
		{
			out.write(abyte0, i, j);
			count += j;
		}

	}
}
