/*
 * Pool manager for the project's ByteBuffer type, reached only through getInstance because the
 * constructor is private; clearing a buffer calls its clear method.
 */
package cn.alvarex.util.cache;

import cn.alvarex.util.ByteBuffer;

public class ByteBufferPoolManager extends PoolManager {
	private static final ByteBufferPoolManager INSTANCE = new ByteBufferPoolManager(
			30);

	private ByteBufferPoolManager(int initialSize) {
		super(initialSize);
	}

	public static ByteBufferPoolManager getInstance() {
		return INSTANCE;
	}

	@Override
	protected Object createObject() {
		return new ByteBuffer();
	}

	@Override
	protected void setClearObject(Object obj) {
		((ByteBuffer) obj).clear();
	}

}
