/*
 * Orders Address objects by Orderrule read as a number, the same rule Address.compareTo uses, for
 * sorting with a Comparator.
 */
package cn.alvarex.addressbook;

import cn.alvarex.helper.Logger;

import java.util.Comparator;

public class AddressRuleComparator implements Comparator{
    /**
     * 按排序规则比较的比较器。
     */
	/**
	  *<p>Description:</p> 
	  * 排序规则不按字符比较，而按数字的大小来排序。
	  * @param arg0
	  * @param arg1
	  * @return
	 */
	public int compare(Object arg0, Object arg1) 
	{
		
		double dParam0=0;
		double dParam1=0;
		
		// The casts sit inside the try, so a non-Address argument is logged like a number error
		// and leaves both values at 0, and compare returns 0.
		try {
			Address p0 = (Address) arg0;
			Address p1 = (Address) arg1;
			if(!p0.Orderrule.trim().isEmpty())
			{
				dParam0 = Double.parseDouble(p0.Orderrule.trim());
			}
			
			if(!p1.Orderrule.trim().isEmpty())
			{
				dParam1 = Double.parseDouble(p1.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError(AddressRuleComparator.class+" Number format error.",e,null);
		}
	
        
		if(dParam0 > dParam1)
		{
			return 1;
		}
		else if(dParam0 == dParam1)
		{
			return 0;
		}
		else
		{
			return -1;
		}	
    }
}
