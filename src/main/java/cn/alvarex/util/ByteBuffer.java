/*
 * Keeps bytes in an array that grows on demand, with count marking how many of them are valid.
 * Reads, removal and copies all check against count, not against the array length.
 */
package cn.alvarex.util;

/**
 * Growable byte array used to collect the bytes of a line.
 */
public class ByteBuffer {

	private byte[] data;

	private int count = 0;

	public ByteBuffer() {
		data = new byte[256];
	}

	/**
	 * Appends len bytes of b starting at off.
	 */
	public void add(byte[] b, int off, int len) {
		if (count + len > data.length) {
			// Grows to double the size or to exactly what is needed, whichever is larger. Adding
			// 100 bytes at count 200 to a 256 array gives 512; adding 600 bytes to an empty 256
			// array gives 600.
			byte[] tmp = new byte[Math.max(data.length * 2, count + len)];
			System.arraycopy(data, 0, tmp, 0, count);
			data = tmp;
		}
		System.arraycopy(b, off, data, count, len);
		count += len;
	}

	public void clear() {
		// The array is kept, so its grown capacity is not released.
		count = 0;
	}

	public byte get(int index) {
		if (index < 0 || index >= count)
			throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	/**
	 * Returns a copy of exactly the bytes held.
	 */
	public byte[] getBuffer() {
		byte[] b = new byte[count];
		System.arraycopy(data, 0, b, 0, count);
		return b;
	}

	/**
	 * Removes len bytes starting at off; the bytes after them move up.
	 */
	public void remove(int off, int len) {
		if (off < 0 || len < 0 || off + len > count)
			throw new ArrayIndexOutOfBoundsException(off + len);
		// Example: at count 10, remove(2, 3) moves bytes 5..9 to 2..6 and leaves count at 7.
		System.arraycopy(data, off + len, data, off, count - off - len);
		count -= len;
	}

	public int size() {
		return count;
	}

	/**
	 * Returns the same value as size.
	 */
	public int length() {
		return count;
	}
}
