/*
 * Base for object pools. The constructor fills objects from the subclass's createObject and sets
 * each flags slot to false, while getObject builds a fresh object on each call.
 */
package cn.alvarex.jdsmsserver;

public abstract class PoolManager
{
	Object[] objects;
	boolean[] flags;

	public PoolManager(int siz)
	{
		objects = new Object[siz];
		flags = new boolean[siz];

		for (int i = objects.length - 1; i >= 0; i--)
		{
			objects[i] = createObject();
			flags[i] = false;
		}
	}

	protected abstract Object createObject();

	protected abstract void setClearObject(Object o);

	public Object getObject()
	{
		return createObject();

	}

	public void returnObject(Object obj)
	{
	}
}
