/*
 * Pairs a string, null by default, with an int index, 0 by default.
 */
package cn.alvarex.addressbook;

public class AddrPageCacheItem
{
	//缓存的XML
	public String m_String = null;
	
	//页面索引
	public int m_iIndex = 0;
}
