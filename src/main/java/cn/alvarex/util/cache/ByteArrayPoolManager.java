/*
 * Pool manager that creates 1024-byte arrays and leaves a returned array as it is, since clearing
 * does nothing.
 */
package cn.alvarex.util.cache;

public class ByteArrayPoolManager extends PoolManager
{

	public static final ByteArrayPoolManager SINGLETON = new ByteArrayPoolManager(30);


	public ByteArrayPoolManager(int initialSize)
	{
		super(initialSize);    
	}

	protected Object createObject()
	{
		return new byte[1024];
	}

	protected void setClearObject(Object obj)
	{
	}
}
