package cn.alvarex.cache;

/**
 * Shared caches of the program.
 */
public class CachePool {

	/**
	 * Public address books, keyed by the path of their address.xml.
	 */
	public static CacheManager m_cmPublicAddrBook = new CacheManager();
}
