/*
 * Pool manager for 4 KB heap java.nio buffers; clearing resets position and limit so a buffer can
 * be filled again, without erasing its bytes.
 */
package cn.alvarex.util.cache;

import java.nio.ByteBuffer;

public class NioByteBufferPoolManager extends PoolManager
{

	public static final NioByteBufferPoolManager SINGLETON = new NioByteBufferPoolManager(30);


	public NioByteBufferPoolManager(int initialSize)
	{
		super(initialSize);    
	}

	protected Object createObject()
	{
		return ByteBuffer.allocate(1024 * 4);
	}

	protected void setClearObject(Object obj)
	{
		((ByteBuffer) obj).clear();
	}
}
