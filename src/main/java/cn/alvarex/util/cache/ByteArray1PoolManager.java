/*
 * Pool manager whose objects are one-byte arrays; nothing is reset when an array is cleared.
 */
package cn.alvarex.util.cache;

public class ByteArray1PoolManager extends PoolManager
{

	public static final ByteArray1PoolManager SINGLETON = new ByteArray1PoolManager(30);


	public ByteArray1PoolManager(int initialSize)
	{
		super(initialSize);    
	}

	protected Object createObject()
	{
		return new byte[1];
	}

	protected void setClearObject(Object obj)
	{
	}
}
