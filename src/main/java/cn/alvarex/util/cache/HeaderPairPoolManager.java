/*
 * Pool manager for HeaderPair objects that starts with room for 100 of them; each pair is cleared
 * through its own clear method.
 */
package cn.alvarex.util.cache;

import cn.alvarex.mime.HeaderPair;

public class HeaderPairPoolManager extends PoolManager
{

	public static final HeaderPairPoolManager SINGLETON = new HeaderPairPoolManager(100);


	public HeaderPairPoolManager(int initialSize)
	{
		super(initialSize);    
	}

	protected Object createObject()
	{
		return new HeaderPair();
	}

	protected void setClearObject(Object obj)
	{
		((HeaderPair) obj).clear();
	}
}
