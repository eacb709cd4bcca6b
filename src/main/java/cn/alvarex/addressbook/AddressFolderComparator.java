package cn.alvarex.addressbook;

import java.util.Comparator;

/**
 * Orders folders by plain String order of m_FolderName, so case matters.
 */
public class AddressFolderComparator implements Comparator{
	/**
     * 按文件夹名称比较的比较器。
     */
	/**
	  *<p>Description:</p> 
	  * 文件夹 比较器
	  * @param arg0
	  * @param arg1
	  * @return
	 */
	public int compare(Object arg0, Object arg1) 
	{
        AddressFolder p1 = (AddressFolder) arg0;
        AddressFolder p2 = (AddressFolder) arg1;
        return p1.m_FolderName.compareTo(p2.m_FolderName);
    }
}
