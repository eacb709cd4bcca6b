/*
 * Base for the pool managers, where subclasses define how an object is created and cleared. The
 * constructor fills the arrays, but getObject makes a new object on each call and returnObject
 * keeps nothing.
 */
package cn.alvarex.util.cache;

public abstract class PoolManager
{

	Object[] objects;

	boolean[] inUse;

	public PoolManager(int size)
	{
		objects = new Object[size];
		inUse = new boolean[size];
		for (int i = objects.length - 1; i >= 0; i--)
		{
			objects[i] = createObject();
			inUse[i] = false;
		}
	}

	protected abstract Object createObject();

	protected abstract void setClearObject(Object obj);

	// 不使用池，每次都创建新对象
	public Object getObject()
	{
		return createObject();
	}

	public void returnObject(Object obj)
	{
	}
}
