/*
 * Pool of ByteBuffer objects with a shared SINGLETON of thirty; setClearObject empties a buffer
 * through its clear method.
 */
package cn.alvarex.jdsmsserver;

public class ByteBufferPoolManager extends PoolManager
{
	protected Object createObject()
	{
		return new ByteBuffer();
	}

	public static final ByteBufferPoolManager SINGLETON =
		new ByteBufferPoolManager(30);

	public ByteBufferPoolManager(int PoolSize)
	{
		super(PoolSize);
	}

	protected void setClearObject(Object o)
	{
		((ByteBuffer) o).clear();

	}

}
