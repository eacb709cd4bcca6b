/*
 * Builds a tree of contact folders in which each node holds its Address objects and its child
 * folders in two untyped lists, plus a back-link to its parent. Lookups walk the tree by
 * slash-separated paths of either ids or names, and their matching starts at the children of the
 * folder they are called on; getFullId and getFullName build such paths upward through the parent
 * links. addAdress merges a detached folder into a tree reached from another root, and findAddr
 * searches contacts recursively. getFolderXML and the outputOutlook methods serialise a subtree to
 * nested XML or to comma-separated lines.
 */
package cn.alvarex.addressbook;

import cn.alvarex.util.ConfParam;
import cn.alvarex.util.Util;

import java.util.ArrayList;

public class AddressFolder 
{
	// 文件夹名称
	public String m_FolderName = "";  
	// 文件夹id
	public String m_id = "" ;  
	// 文件夹类型  private or public
	public String m_foldertype = ""; 
	
	// 文件夹内的地址对象
	public ArrayList alAddress = new ArrayList(); 	// AddressObject
	// 子文件夹的地址对象
	public ArrayList alAddressFolder = new ArrayList();	// AddressFolder
	// 父文件夹对象
	public AddressFolder m_parentFolder = null;
	
	/**
	 * Shared by all folders; createId increments it so that ids made within the same millisecond
	 * still differ.
	 */
	private static int m_iSNo = 0;
	
	/**
	 * 
	  *<p>Description:</p> 
	  * createId                              生成文件夹Id
	  * @return
	 */
	public static String createId()
	{
		// Post-increment returns the old count, so the first id starts with 0, e.g. "0_" followed
		// by the current time in milliseconds; past Integer.MAX_VALUE the counter wraps to
		// negative values.
		int nNo = m_iSNo++;
		return "" + nNo + "_"+String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * getAddress
	  * @param bRecursive                是否递归
	  * @param aladdr                    ArrayList
	 */
	public void getAddress(boolean bRecursive, ArrayList aladdr)
	{
		// Fills aladdr with lists, not contacts: subfolders are visited first, depth first, and
		// this folder's own alAddress list is added last as the same list object.
		// outputOutlookFolder(alFormat, alAddrSet) reads this list-of-lists shape.
		if (bRecursive)
		{
			int nsize = alAddressFolder.size();
			AddressFolder fd = null;
			for (int i = 0; i < nsize; i++)
			{
				fd = (AddressFolder)alAddressFolder.get(i);
				fd.getAddress(bRecursive, aladdr);
			}
		}
		
		aladdr.add(this.alAddress);
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * addAdress                       增加文件夹
	  * @param root                     该文件夹的父文件夹
	 */
	public void addAdress(AddressFolder root)
	{
		//如果有同样id的文件夹，那么把本文件夹内的地址
		//都添加到另外的文件夹内
		AddressFolder fdFind = root.findAddressFolder_id(getFullId());
		// The merge needs m_parentFolder to be set, since both getFullId and the parent lookup go
		// through it. When root has no folder at this path, this folder is hung under the folder
		// that matches its parent's path and keeps its own contacts and subfolders; if that parent
		// path is not found either, nothing is added.
		if (fdFind==null)
		{
			//如果没有同样id的文件夹，那么把本地址簿放入该目录
			AddressFolder fdPrarent = root.findAddressFolder_id(this.m_parentFolder.getFullId());
			if (fdPrarent!=null)
			{
				//如果上级目录存在，则放入该目录
				fdPrarent.alAddressFolder.add(this);
				// The parent link is repointed to the instance inside the tree, so that later
				// getFullId calls on this folder and its children resolve within root's tree.
				this.m_parentFolder = fdPrarent;
			}
		}
		else
		{
			//如果有同样的目录，则为地址重新生成id。
			Address ca = null;
			// Each contact gets a new createId value and is re-parented to the existing folder,
			// then appended after the contacts already there.
			for (int i=0; i<this.alAddress.size(); i++)
			{
				ca = (Address)alAddress.get(i);
				ca.m_id = AddressFolder.createId();
				ca.m_parentFolder = fdFind;
				fdFind.alAddress.add(ca);
			}
			//把子目录内的数据复制到合成后的此目录
			AddressFolder afd = null;
			// Subfolders are merged after the contacts. Each one still has this folder as its
			// parent, and this folder's full id equals fdFind's path, so for a child with id "c"
			// under path "/a" the lookup of "/a/c" either finds a folder to merge into or attaches
			// the child under fdFind.
			for (int i=0; i<alAddressFolder.size(); i++)
			{
				afd = (AddressFolder)alAddressFolder.get(i);
				afd.addAdress(root);
			}
		}
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * findAddressFolder               根据名字查找文件夹
	  * @param strFolder                文件夹名字
	  * @return                         文件夹
	 */
	public AddressFolder findAddressFolder(String strFolder)
	{
		// Null, empty and "/" all return this folder. Otherwise the path is split at its first
		// slash, and the head is matched against child names in list order, with the first match
		// winning; e.g. "/Work/Team" finds child Work and then asks it for "Team". A trailing
		// slash, as in "Work/", leaves an empty remainder, which returns Work itself. A segment
		// with no matching child yields null.
		if (strFolder == null)
		{
			return this;
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}

		if (strFolder.startsWith("/"))
		{
			strFolder = strFolder.substring(1);
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}
		
		int nIndex = strFolder.indexOf("/");
		String strLevFd = "";
		String strNext = null;
		if (nIndex==-1)
		{
			strLevFd = strFolder;
		}
		else
		{
			strLevFd = strFolder.substring(0, nIndex);
			try
			{
				strNext = strFolder.substring(nIndex+1);
			}
			catch (Exception e)
			{}
		}
		
		//在子目录里查看。
		int nsize = 0;
		AddressFolder fd = null;
		nsize = alAddressFolder.size();
		fd = null;
		for (int i=0; i<nsize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			if (fd.m_FolderName.equals(strLevFd))
			{
				if (strNext==null)
				{
					return fd;
				}
				else
				{
					//在下级文件夹内查找
					return fd.findAddressFolder(strNext);
				}
			}
		}
				
		return null;
	}

	
	/**
	 * 
	  *<p>Description:</p> 
	  * findCurAddressFolder            寻找地址文件夹
	  * @param strFolder                文件夹名字
	  * @return                         文件夹
	 */
	public AddressFolder findCurAddressFolder(String strFolder)
	{		
		// Checks only direct children, by exact name and without splitting the path, so "A/B"
		// matches only a child literally named "A/B"; the first match in list order wins.
		AddressFolder fd = null;
		int nsize = alAddressFolder.size();
		for (int i=0; i<nsize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			if (fd.m_FolderName.equals(strFolder))
			{
				return fd;
			}
		}
				
		return null;
	}

	/**
	 * 
	  *<p>Description:</p> 
	  * deleteCurAddress_id             删除地址
	  * @param strId                    地址id
	 */
	public void deleteCurAddress_id(String strId)
	{	
		// Only the first contact with this id is removed, and only from this folder. The loop
		// stops at once after the removal, so it never reads past the shortened list. An unknown
		// id changes nothing.
		Address ao = null;
		int nSize = alAddress.size();
		for (int i=0; i<nSize; i++)
		{
			ao = (Address)alAddress.get(i);
			if (ao.m_id.equals(strId))
			{
				alAddress.remove(ao);
				return;
			}
		}
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * deleteCurAddressFolder_id       删除文件夹
	  * @param strId                    文件夹id
	 */
	public void deleteCurAddressFolder_id(String strId)
	{	
		// Same rule for child folders: the first child with this id is dropped from this folder's
		// list along with everything under it, and deeper levels are not searched.
		AddressFolder fd = null;
		int nSize = alAddressFolder.size();
		for (int i=0; i<nSize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			if (fd.m_id.equals(strId))
			{
				alAddressFolder.remove(fd);
				return;
			}
		}
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * findCurAddress                  查找地址
	  * @param strName                  地址姓名
	  * @return                         地址
	 */
	public Address findCurAddress(String strName)
	{
		// Exact, case-sensitive match on Name among this folder's own contacts; the first match
		// wins, and null means none matched.
		Address ao = null;		
		int nSize = alAddress.size();
		for (int i=0; i<nSize; i++)
		{
			ao = (Address)alAddress.get(i);
			if (ao.Name.equals(strName))
			{
				return ao;
			}
		}
		
		return null;
	}
	
	/**
	 * 
	  *<p>Description:</p>
	  *通过目录id去寻找到目录
	  * @param strFolder                目录id
	  * @return                         地址目录
	 */
	public AddressFolder findAddressFolder_id(String strFolder)
	{
		// Walks the path the same way findAddressFolder does, but matches each segment against
		// child ids; e.g. on a folder whose child "a" holds child "b", both "/a/b" and "a/b"
		// return b.
		if (strFolder == null)
		{
			return this;
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}

		if (strFolder.startsWith("/"))
		{
			strFolder = strFolder.substring(1);
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}
		
		int nIndex = strFolder.indexOf("/");
		String strLevFd = "";
		String strNext = null;
		if (nIndex==-1)
		{
			strLevFd = strFolder;
		}
		else
		{
			strLevFd = strFolder.substring(0, nIndex);
			try
			{
				strNext = strFolder.substring(nIndex+1);
			}
			catch (Exception e)
			{}
		}
		
		//在子目录里查看。
		int nsize = 0;
		AddressFolder fd = null;
		nsize = alAddressFolder.size();
		fd = null;
		for (int i=0; i<nsize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			if (fd.m_id.equals(strLevFd))
			{
				if (strNext==null)
				{
					return fd;
				}
				else
				{
					//在下级文件夹内查找
					return fd.findAddressFolder_id(strNext);
				}
			}
		}
				
		return null;
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * findAddressFolder_fullname      通过文件夹全名去寻找文件夹
	  * @param strFolder                文件夹全名
	  * @return                         文件夹
	 */
	public AddressFolder findAddressFolder_fullname(String strFolder)
	{
		// Matches segments against folder names exactly as findAddressFolder does, and the first
		// segment has to name a child of this folder.
		if (strFolder == null)
		{
			return this;
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}

		if (strFolder.startsWith("/"))
		{
			strFolder = strFolder.substring(1);
		}
		
		if (strFolder.length() == 0)
		{
			return this;
		}
		
		int nIndex = strFolder.indexOf("/");
		String strLevFd = "";
		String strNext = null;
		if (nIndex==-1)
		{
			strLevFd = strFolder;
		}
		else
		{
			strLevFd = strFolder.substring(0, nIndex);
			try
			{
				strNext = strFolder.substring(nIndex+1);
			}
			catch (Exception e)
			{}
		}
		
		//在子目录里查看。
		int nsize = 0;
		AddressFolder fd = null;
		nsize = alAddressFolder.size();
		fd = null;
		for (int i=0; i<nsize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			if (fd.m_FolderName.equals(strLevFd))
			{
				if (strNext==null)
				{
					return fd;
				}
				else
				{
					//在下级文件夹内查找
					return fd.findAddressFolder_fullname(strNext);
				}
			}
		}
				
		return null;
	}

	
	/**
	 * 
	  *<p>Description:</p> 
	  * getFullId                      获取文件夹全路径（包括父文件夹）
	  * @return                        返回全路径
	 */
	public String getFullId()
	{
		// A folder with no parent gives "/" plus its own id, e.g. "/r", and a child with id "a"
		// then gives "/r/a". The "/" test avoids a double slash when the parent's path is exactly
		// "/".
		String fn = "";
		String strReturn = "";
		
		if (m_parentFolder!=null)
		{
			fn = m_parentFolder.getFullId();
		}

		if (fn.equals("/"))
		{
			strReturn = fn + m_id;
		}
		else
		{
			strReturn = fn + "/" + m_id;
		}
		
		return strReturn;
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * getFullName                     获取文件夹全名
	  * @return
	 */
	public String getFullName()
	{
		// Builds the name path the same way; e.g. a top folder named Contacts with a child named
		// Work gives "/Contacts/Work".
		String fn = "";
		String strReturn = "";
		
		if (m_parentFolder!=null)
		{
			fn = m_parentFolder.getFullName();
		}

		if (fn.equals("/"))
		{
			strReturn = fn + m_FolderName;
		}
		else
		{
			strReturn = fn + "/" + m_FolderName;
		}
		
		return strReturn;
	}
	
	
	/**
	 * 
	  *<p>Description:</p> 
	  * getAddressXML
	  * @return                         地址目录的XML
	 */
	public StringBuffer getAddressXML()
	{
		// Writes each contact held directly in this folder, leaving subfolders out, in the same
		// element layout as Address.getXml; an empty folder yields an empty buffer.
		Address ao = null;
		ArrayList array = this.alAddress;
		int asize = array.size();
		
		StringBuffer result = new StringBuffer();
		result.append("");
		for (int i=0; i<asize; i++)
		{
			ao = (Address)array.get(i);
			result.append("   <address>\r\n");
			result.append("        <id>" + ao.m_id + "</id>\r\n");
			result.append("        <name>" + Util.htmlspecialchars(ao.Name,false,false) + "</name>\r\n");
			result.append("        <telephone>" + Util.htmlspecialchars(ao.Telephone,false,false) + "</telephone>\r\n");
			result.append("        <email>" + Util.htmlspecialchars(ao.EmailAddress,false,false) + "</email>\r\n");
			result.append("        <organization>" + Util.htmlspecialchars(ao.Organization,false,false) + "</organization>\r\n");
			result.append("        <department>" + Util.htmlspecialchars(ao.Department,false,false) + "</department>\r\n");
			result.append("        <employment>" + Util.htmlspecialchars(ao.Employment,false,false) + "</employment>\r\n");
			result.append("        <orderrule>" + Util.htmlspecialchars(ao.Orderrule,false,false) + "</orderrule>\r\n");
			result.append("        <address>" + Util.htmlspecialchars(ao.Address,false,false) + "</address>\r\n");
			result.append("        <postalcode>" + Util.htmlspecialchars(ao.Postalcode,false,false) + "</postalcode>\r\n");
			result.append("   </address>\r\n");
		}
		
		return result; 
	}
	
	/**
	 * 
	  *<p>Description:</p> 
	  * parseXml                           根据文件夹名称和文件夹类型转换为文件夹对象
	  * @param strData                     文件夹数据
	  * @param strFolderType               文件夹类型
	  * @return                            文件夹对象
	 */
	public static AddressFolder parseXml(String strData,String strFolderType)
	{
		// A return of 1 from OpenString yields null. Only the name attribute of the folder element
		// is read, and the type comes from the caller; the id, the contacts and the subfolders
		// stay empty.
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strData)==1)
		{
			return null;
		}
		
		AddressFolder Folder = new AddressFolder();
		Folder.m_FolderName = cp.GetParam("folder").getAttribte("name");
		Folder.m_foldertype = strFolderType;
		
		return Folder;
	}
	
	/**
	  *<p>Description:</p> 
	  * getFolderXML                   获得文件夹内地址的XML
	  * @return
	 */
	public StringBuffer getFolderXML()
	{
		StringBuffer strData = new StringBuffer();
		
		// Opens this folder's element, adds its own contacts, then adds each subfolder's complete
		// element, and closes the tag last, so the nesting of the XML mirrors the tree. The name
		// goes through Util.htmlspecialchars; the id is written as stored.
		strData.append("<folder name=\"" + Util.htmlspecialchars(this.m_FolderName,false,false) + "\" id=\""+ this.m_id + "\" >\r\n");
		//包含的联系人
		strData.append(this.getAddressXML());
		AddressFolder fd = null;
		//递归子文件夹
		int nSize = alAddressFolder.size();
		for (int i=0; i<nSize; i++)
		{
			fd = (AddressFolder)alAddressFolder.get(i);
			//包含子文件夹
			strData.append(fd.getFolderXML());
		}
		
		strData.append("</folder>\r\n");
		
		return strData;
	}
		
	
	/**
	 * 
	  *<p>Description:</p> 
	  * outputOutlookAddress            按格式输出本文件夹内的地址
	  * @param alFormat                 输出格式
	  * @return                         输出文本
	 */
	public String outputOutlookAddress(ArrayList alFormat) {
		// A CRLF comes before each contact line, so a non-empty result starts with a line break
		// and an empty folder gives an empty string.
		ArrayList arr = this.alAddress; // AddressObject
		int aSize = arr.size();

		Address ao = null;
		StringBuffer texport = new StringBuffer();
		for (int i = 0; i < aSize; i++) {
			ao = (Address) arr.get(i);
			// 转换一条地址为文本。
			texport.append("\r\n"); // 增加一行。
			texport.append(ao.outputFormatAddress(alFormat));	
		}
		
		return texport.toString();

	}
	
	
	
	// 递归输出本文件夹及子文件夹内的地址
	public String outputOutlookFolder(ArrayList alFormat) {
		// Pre-order: this folder's lines come before those of its subfolders, and each subtree
		// follows list order.
		StringBuffer texport = new StringBuffer();
		
		texport.append(this.outputOutlookAddress(alFormat));
		AddressFolder fd = null;
		int nSize = alAddressFolder.size();
		for (int i = 0; i < nSize; i++) {
			fd = (AddressFolder) alAddressFolder.get(i);
			texport.append(fd.outputOutlookFolder(alFormat));
		}

		return texport.toString();
	}

	// 按格式输出给定地址集合内的地址
	public String outputOutlookFolder(ArrayList alFormat, ArrayList alAddrSet) {
		// This folder's own contents are not read; the method writes whatever contacts alAddrSet
		// holds, and each element must be a list of Address objects, such as the lists getAddress
		// collects.
		StringBuffer texport = new StringBuffer();		
		ArrayList arr = null;
		Address ao = null;	
		int nSize = 0;

		int nTotaleSize = alAddrSet.size();

		for (int i = 0; i < nTotaleSize; i++) {
			arr = (ArrayList) alAddrSet.get(i);
			nSize = arr.size();
			for (int j = 0; j < nSize; j++) {
				ao = (Address) arr.get(j);
				
				texport.append("\r\n"); // 增加一行。
				texport.append(ao.outputFormatAddress(alFormat));
			}
		}
		return texport.toString();
	}
	
	// 查找联系人信息
	/**
	  *<p>Description:</p> 
	  * findAddr
	  * @param arrGetData                 查询结果集
	  * @param Name
	  * @param Email
	  * @param Organization
	 */
	public void findAddr(ArrayList arrGetData, String Name, String Email,
			String Organization, String Telephone) {
		// Defaults to substring matching.
		this.findAddr(arrGetData, Name, Email, Organization, Telephone, false);

	}
	
	// 查找联系人信息
	/**
	  *<p>Description:</p> 
	  * findAddr
	  * @param arrGetData
	  * @param Name
	  * @param  Email
	  * @param  Organization
	  * @param  Telephone
	  * @param SearchMax
	 */
	public void findAddr(ArrayList arrGetData, String Name, String Email,
			String Organization, String Telephone, boolean SearchMax) {
		// A null criterion becomes empty, and an empty criterion is not applied. When all four are
		// empty nothing is searched, not even subfolders.
		if (Name == null)
			Name = "";
		if (Email == null)
			Email = "";
		if (Organization == null)
			Organization = "";
		if (Telephone == null)
			Telephone = "";

		// 如果都为空
		if (Name.equals("") && Email.equals("") && Organization.equals("")
				&& Telephone.equals("")) {
			return;
		}

		// 保证有效性
		if (arrGetData == null)
			return;

		boolean bCondition = true; // 初始为true
		int n = -1; // 开始位置
		int m = 0; // 字符串尺寸

		// 在本文件夹的地址中查找
		Address ao = null;
		int nSize = alAddress.size();
		// A contact is added only if it passes every non-empty criterion. Fields are lowercased
		// but the criteria are not, so a criterion containing an uppercase letter never matches;
		// e.g. the name criterion "li" matches "Li Lei" without SearchMax, while SearchMax needs
		// "li lei".
		for (int i = 0; i < nSize; i++) {
			ao = (Address) alAddress.get(i);
			bCondition = true; // 初始为true
			boolean find = false;
			// 按姓名查找
			if (!Name.equals("")) {
				find = true;
				if (SearchMax) {
					if (!ao.Name.toLowerCase().equals(Name))
						bCondition = false;
				} else {
					n = ao.Name.toLowerCase().indexOf(Name);
					if (n < 0) {
						bCondition = false;
					}
				}
			}

			if (!Email.equals("")) {
				find = true;
				n = ao.EmailAddress.toLowerCase().indexOf(Email); // 成功位置
				if (!SearchMax) {
					if (n < 0) {
						bCondition = false;
					}
				} else {
					// When a match is found and the lengths are equal, the whole lowercased
					// address equals the criterion, which always passes.
					m = Email.length(); // 查询字符串长度
					int eSize = ao.EmailAddress.length(); // 地址长度
					// 成功的地址前面和后面必须是分隔符
					if (n < 0) {
						bCondition = false;
					} else if (0 <= n && m == eSize) {
						// 正好是同一个地址则满足
					} else if (n == 0) {
						// 是0和后面不是数字或者字母
						if (!Util.isEmailAddressSplit(ao.EmailAddress
								.charAt(m))) {
							// Here n is 0 and the criterion is shorter than the address, so
							// charAt(m) is the character right after the match and is always in
							// range.
							bCondition = false;
						}
					} else if (Util
							.isEmailAddressSplit(ao.EmailAddress.charAt(n - 1))) {
						// When the match reaches the end of the address there is no following
						// character to check.
						if (n + m < eSize) {
							if (!Util.isEmailAddressSplit(ao.EmailAddress
									.charAt(n + m))) {
								bCondition = false;
							}
						}
					} else {
						bCondition = false;
					}
				}
			}

			if (!Organization.equals("")) {
				find = true;
				if (SearchMax) {
					if (!ao.Organization.toLowerCase().equals(Organization))
						bCondition = false;
				} else {
					n = ao.Organization.toLowerCase().indexOf(Organization);
					if (n < 0) {
						bCondition = false;
					}
				}
			}

			if (!Telephone.equals("")) {
				find = true;
				if (SearchMax) {
					if (!ao.Telephone.toLowerCase().equals(Telephone))
						bCondition = false;
				} else {
					n = ao.Telephone.toLowerCase().indexOf(Telephone);
					if (n < 0) {
						bCondition = false;
					}
				}
			}

			//如果没有参数则表示该地址不符合要求
			if (find==false)
			{
				bCondition = false;
			}
			
			if (bCondition == true) {
				arrGetData.add(ao);
			}

		}

		// 递归搜索子目录
		AddressFolder fd = null;
		// Results from subfolders are appended after this folder's, depth first, using the
		// criteria already converted from null.
		int nsize = alAddressFolder.size();
		for (int i = 0; i < nsize; i++) {
			fd = (AddressFolder) alAddressFolder.get(i);
			fd.findAddr(arrGetData, Name, Email, Organization, Telephone,
					SearchMax);
		}

		return;
	}
}
