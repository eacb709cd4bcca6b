package cn.alvarex.addressbook;

import java.util.Comparator;

/**
 * Orders addresses by plain String order of Name, so case matters.
 */
public class AddressNameComparator implements Comparator{
    /**
     * 按地址名称比较的比较器。
     */
	/**
	  *<p>Description:</p> 
	  * 地址 比较器
	  * @param arg0
	  * @param arg1
	  * @return
	 */
	public int compare(Object arg0, Object arg1) 
	{
        Address p1 = (Address) arg0;
        Address p2 = (Address) arg1;
        return p1.Name.compareTo(p2.Name);
    }
}
