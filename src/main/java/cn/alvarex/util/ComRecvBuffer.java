/*
 * Accumulates received bytes in a growable array and hands them back from the front, either as
 * index ranges or as lines split at CR or LF. append grows the array when needed, copyBuffer and
 * cutHead read and drop bytes from the start, and popLineBytes and popLineString combine
 * firstLineEnd with those two to consume one line per call.
 */
package cn.alvarex.util;

import java.io.UnsupportedEncodingException;

public class ComRecvBuffer
{
    private byte[] data = null;
    private int capacity = 0;
    private int size = 0;

    private boolean allocate(int capa)
    {
        if (capa < 1)
        {
            return false;
        }

        // The array has 10 bytes beyond capacity, but left() and the growth checks use capacity
        // only.
        data = new byte[capa + 10];
        capacity = capa;
        return true;
    }

    public int length()
    {
        return size;
    }

    public int left()
    {
        return capacity - size;
    }

    public byte[] buffer()
    {
        return data;
    }

    public void reset()
    {
        size = 0;
    }

    public boolean append(byte[] buf, int fromIndex, int bufLen)
    {
        if (buf == null)
        {
            return false;
        }

        if (buf.length < 1)
        {
            return false;
        }

        if (fromIndex < 0)
        {
            return false;
        }

        if (bufLen < 1)
        {
            return false;
        }

        if ((fromIndex + bufLen) > buf.length)
        {
            return false;
        }

        if (data == null)
        {
            // The first append sizes the buffer to the chunk plus 5000, e.g. 100 bytes gives
            // capacity 5100.
            allocate(bufLen + 5000);
            size = 0;
        } else
        {
            if (bufLen > left())
            {
                byte[] saver = data;
                // Growth replaces data, so the old bytes are copied back from the saved reference;
                // e.g. capacity 5100 with size 5000 plus 200 more gives capacity 10300.
                allocate(capacity + bufLen + 5000);
                if (size > 0)
                {
                    System.arraycopy(saver, 0, data, 0, size);
                }
            }
        }

        System.arraycopy(buf, fromIndex, data, size, bufLen);
        size += bufLen;
        return true;
    }

    public boolean append(byte[] buf)
    {
        if (buf == null)
        {
            return false;
        }

        if (buf.length < 1)
        {
            return false;
        }

        if (data == null)
        {
            allocate(buf.length + 5000);
            size = 0;
        } else
        {
            if (buf.length > left())
            {
                byte[] saver = data;
                allocate(capacity + buf.length + 5000);
                if (size > 0)
                {
                    System.arraycopy(saver, 0, data, 0, size);
                }
            }
        }

        System.arraycopy(buf, 0, data, size, buf.length);
        size += buf.length;
        return true;
    }

    public void cutHead(int count)
    {
        if (count < 1 || count > size)
        {
            return;
        }

        if (count == size)
        {
            size = 0;
            return;
        }

        // Shifts the remaining bytes to the front in place; System.arraycopy handles the
        // overlapping ranges.
        System.arraycopy(data, count, data, 0, size - count);
        size -= count;
    }

    public byte[] closeBuffer()
    {
        return copyBuffer(0, size);
    }

    public byte[] copyBuffer(int from_index, int buf_len)
    {
        if (from_index < 0)
        {
            return null;
        }

        // A non-positive length gives an empty array before the range checks, so this holds even
        // when the buffer is empty.
        if (buf_len < 1)
        {
            return new byte[0];
        }

        if (from_index >= size)
        {
            return null;
        }

        if ((from_index + buf_len) > size)
        {
            return null;
        }

        byte[] buf = new byte[buf_len];
        System.arraycopy(data, from_index, buf, 0, buf_len);
        return buf;
    }

    public int firstLineEnd()
    {
        int fle = -1;

        // Finds the first CR or LF, or -1; for a CRLF pair this is the CR.
        for (int i = 0; i < size; i++)
        {
            if (data[i] == '\r' || data[i] == '\n')
            {
                fle = i;
                break;
            }
        }

        return fle;
    }

    public byte[] popLineBytes(boolean with_last_r_n)
    {
        int fle = firstLineEnd();
        if (fle < 0)
        {
            return null;
        }

        // True leaves the terminator out and false keeps it; either way only one byte is cut. For
        // "ab\r\n" this yields "ab" and leaves "\n".
        byte[] result = copyBuffer(0, with_last_r_n ? fle : fle + 1);
        cutHead(fle + 1);
        return result;
    }

    public String popLineString()
    {
        byte[] result = popLineBytes(true);
        if (null == result)
        {
            return null;
        }

        if (result.length == 0)
        {
            // Empty lines, such as that leftover LF, are skipped by recursion; each call consumes
            // one byte, so it ends.
            return popLineString();
        }

        String s = "";
        try
        {
            s = new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return s;
    }
}
