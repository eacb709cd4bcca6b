/*
 * Models one contact as a set of text fields plus an id and a link to the AddressFolder that holds
 * it. A contact moves between three forms: parseXml reads one from an address XML element through
 * ConfParam, getXml writes the same element back with its text escaped, and outputFormatAddress
 * writes one comma-separated line whose columns follow a list of FormatPair keys. getFullId joins
 * the folder chain's path with this id. compareTo orders contacts numerically by Orderrule.
 */
package cn.alvarex.addressbook;

import cn.alvarex.helper.Logger;
import cn.alvarex.util.ConfParam;
import cn.alvarex.util.StringUtil;
import cn.alvarex.util.Util;

import java.util.ArrayList;

public class Address implements Comparable<Address>
{
	/**
	 * Last segment of the path built by getFullId; AddressFolder.addAdress replaces it with a
	 * createId value when it merges this contact into an existing folder.
	 */
	public String m_id = "";
	
	public String Name;
	public String EmailAddress = "";
	public String Organization;
	public String Department;
	public String Address;
	public String Postalcode;
	public String Telephone;
	public String Employment;
	public String username = null; //地址簿private的地址簿该处不用填
	public String m_foldertype = ""; // private or public
	
	//排序规则
	public String Orderrule = "";
	
	//所处的文件夹
	public AddressFolder m_parentFolder = null;
	
	/**
	 * Every text field starts as an empty string, so compareTo's trim and AddressFolder.findAddr's
	 * toLowerCase can run on a fresh contact without a null check; username stays null.
	 */
	public Address()
	{
		Name = "";
		Organization = "";
		Department = "";
		Address = "";
		Postalcode="";
		Telephone="";
		Employment="";
		username = null;
		m_foldertype = "";
		
		Orderrule = "";
		
		m_parentFolder = null;
	}
	
	/**
	 * 获取全路径的id(包括所有上级的id)
	 * @return
	 */
	public String getFullId()
	{
		String id = "";
		String strReturn = "";
		
		// With no folder the path is "/" plus the id, e.g. "/7"; under a folder whose full id is
		// "/r" it becomes "/r/7". The "/" test keeps a parent path of exactly "/" from yielding
		// "//7".
		if (m_parentFolder==null)
		{
			id = "/";
		}
		else
		{
			id = m_parentFolder.getFullId();
		}
		
		if (id.equals("/"))
		{
			strReturn = id + m_id;
		}
		else
		{
			strReturn = id + "/" + m_id;
		}
		
		return strReturn;
	}
	
	// Formate地址
	public String outputFormatAddress(ArrayList alFormat) {
		FormatPair pair = null;
		String strFieldName = null;

		StringBuffer texport = new StringBuffer();
		for (int n = 0; n < alFormat.size(); n++) {
			pair = (FormatPair) alFormat.get(n);
			strFieldName = pair.m_FieldName;
			if (strFieldName.equals("name")) {
				// Every column is written as a comma followed by the quoted value, so keys name
				// and email with values Bob and b@x give ,"Bob","b@x" before supertrim is applied
				// with ",".
				texport.append( "," + "\"" + quoteField(Name) + "\""); // 姓名
			} else if (strFieldName.equals("email")) {
				texport.append( "," + "\"" + quoteField(EmailAddress) + "\""); // 邮件地址
			} else if (strFieldName.equals("telephone")) {
				texport.append( "," + "\"" + quoteField(Telephone) + "\"");// 电话号码
			} else if (strFieldName.equals("postalcode")) {
				texport.append( "," + "\"" + quoteField(Postalcode) + "\"");// 邮编
			} else if (strFieldName.equals("address")) {
				texport.append( "," + "\"" + quoteField(Address) + "\"");// 地址
			} else if (strFieldName.equals("employment")) {
				texport.append( "," + "\"" + quoteField(Employment) + "\"");// 职位名称
			} else if (strFieldName.equals("organization")) {
				texport.append( "," + "\"" + quoteField(Organization) + "\"");// 公司名称
			} else if (strFieldName.equals("department")) {
				texport.append( "," + "\"" + quoteField(Department) + "\"");// 部门名称
			}  else if (strFieldName.equals("orderrule")) {
				texport.append( "," + "\"" + quoteField(Orderrule) + "\"");// 排序规则
			}
		}
		
		String str = StringUtil.supertrim(texport.toString(), ",");
		return str;
	}
	
	// Doubles any double-quote inside a quoted field value.
	private static String quoteField(String s)
	{
		// Doubling keeps the closing quote of the field unambiguous, e.g. the value 5" tall is
		// written as 5"" tall inside the quotes.
		return s == null ? null : s.replace("\"", "\"\"");
	}
	
	/**
	 * 
	  *<p>Description:</p>
	  * parseXml                        解析字符串，转换为地址对象
	  * @param strData                  地址字符串 xml
	  * @return                         地址对象
	 */
	public static Address parseXml(String strData)
	{
		ConfParam cp = new ConfParam();
		// A return of 1 from OpenString is treated as failure and yields null; otherwise each
		// field is read with the dotted key address.<field>.
		if (cp.OpenString(strData)==1)
		{
			return null;
		}
		
		// The parsed contact has no folder and an empty folder type.
		Address cont = new Address();
		cont.Name = cp.GetParamString("address.name"); 
		cont.EmailAddress = cp.GetParamString("address.email");
		cont.Organization = cp.GetParamString("address.organization");
		cont.Department = cp.GetParamString("address.department");
		cont.Address = cp.GetParamString("address.address");
		cont.Postalcode = cp.GetParamString("address.postalcode");
		cont.Telephone = cp.GetParamString("address.telephone");
		cont.Employment = cp.GetParamString("address.employment");
		cont.Orderrule = cp.GetParamString("address.orderrule");
		cont.m_id = cp.GetParamString("address.id");
			
		return cont;
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * getXml          地址对象转换为XML字符串
	  * @return
	 */
	public String getXml()
	{
		// Produces the element layout parseXml reads: the id as stored, every text field passed
		// through Util.htmlspecialchars, and each line ended with CRLF.
		// AddressFolder.getAddressXML writes the same layout for each contact in a folder.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("   <address>\r\n");
		buffer.append("        <id>" + m_id + "</id>\r\n");
		buffer.append("        <name>" + Util.htmlspecialchars(this.Name,false,false) + "</name>\r\n");
		buffer.append("        <telephone>" + Util.htmlspecialchars(this.Telephone,false,false) + "</telephone>\r\n");
		buffer.append("        <email>" + Util.htmlspecialchars(this.EmailAddress,false,false) + "</email>\r\n");
		buffer.append("        <organization>" + Util.htmlspecialchars(this.Organization,false,false) + "</organization>\r\n");
		buffer.append("        <department>" + Util.htmlspecialchars(this.Department,false,false) + "</department>\r\n");
		buffer.append("        <employment>" + Util.htmlspecialchars(this.Employment,false,false) + "</employment>\r\n");
		buffer.append("        <orderrule>" + Util.htmlspecialchars(this.Orderrule,false,false) + "</orderrule>\r\n");
		buffer.append("        <address>" + Util.htmlspecialchars(this.Address,false,false) + "</address>\r\n");
		buffer.append("        <postalcode>" + Util.htmlspecialchars(this.Postalcode,false,false) + "</postalcode>\r\n");
		buffer.append("   </address>\r\n");
		
		return buffer.toString(); 
	}
	
	public String toString()
	{
		String bResult ="ID: " + m_id + " 姓名: " + Name + " 电话号码: " +  Telephone +" 邮件地址: " + EmailAddress + " 公司名称 : "+ Organization + "\n" + " 部门名称: " + Department + 
		" 职位名称: " + Employment + "  地址: " + Address + " 邮编: " + Postalcode + " 排序规则： " + Orderrule;
		
		return bResult;
	}
	
	/**
	 * Orders by Orderrule read as a number, not as text, so "10" sorts after "9", and a blank or
	 * whitespace-only rule counts as 0. If parsing throws, the error is logged and any value
	 * already parsed is kept: "2" against "abc" compares 2 with 0 and returns 1, while "abc"
	 * against "2" compares 0 with 0 and returns 0.
	 */
	public int compareTo(Address p)
	{
		double dParam1 = 0;
		double dParam2 = 0;
		
		try {
			if(!this.Orderrule.trim().isEmpty())
			{
				dParam1 = Double.parseDouble(this.Orderrule.trim());
			}
			
			if(!p.Orderrule.trim().isEmpty())
			{
				dParam2 = Double.parseDouble(p.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError(" Number format error.",e,null);
		}
		
		if(dParam1 > dParam2)
		{
			return 1;
		}
		else if(dParam1 == dParam2)
		{
			return 0;
		}
		else
		{
			return -1;
		}	
	}
}
