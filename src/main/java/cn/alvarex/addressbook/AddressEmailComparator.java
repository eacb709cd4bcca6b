package cn.alvarex.addressbook;

import java.util.Comparator;

/**
 * Orders addresses by plain String order of EmailAddress, so case matters.
 */
public class AddressEmailComparator implements Comparator{
    /**
     * 按邮件地址比较的比较器。
     */
	/**
	  *<p>Description:</p> 
	  * compare
	  * @param arg0
	  * @param arg1
	  * @return
	 */
	public int compare(Object arg0, Object arg1) 
	{
        Address p1 = (Address) arg0;
        Address p2 = (Address) arg1;
        return p1.EmailAddress.compareTo(p2.EmailAddress);
    }
}
