/*
 * Pool of 1024-byte arrays with a shared SINGLETON of thirty; setClearObject leaves a returned
 * array as it is.
 */
package cn.alvarex.jdsmsserver;

public class ByteArrayPoolManager extends PoolManager
{
	protected Object createObject()
	{
		return new byte[1024];
	}

	public static final ByteArrayPoolManager SINGLETON =
		new ByteArrayPoolManager(30);

	public ByteArrayPoolManager(int PoolSize)
	{
		super(PoolSize);
	}

	protected void setClearObject(Object o)
	{
		return;

	}

}
