/*
 * Keeps one address book in memory as a tree: this list is the root folder, holding loose Address
 * entries in alAddress and AddressFolder subtrees in alAddressFolder. init works out the book's
 * file path and initfromfile parses it through ConfParam. The recursive parseFolder and
 * parseAddress give a new id to any entry that lacks one and set m_needUpdate, which makes
 * initfromfile save the book again. The add, find and delete methods work on folders by path or by
 * id and on addresses by name or by id, and some of them clear the page cache. save rebuilds the
 * whole file from getXML, and other methods import delimited text or another XML layout and export
 * delimited text or XML.
 */
package cn.alvarex.addressbook;

import cn.alvarex.cache.CachePool;
import cn.alvarex.io.ReadLineInput;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.util.ByteBuffer;
import cn.alvarex.util.ConfParam;
import cn.alvarex.util.LongObj;
import cn.alvarex.util.Param;
import cn.alvarex.util.StringUtil;
import cn.alvarex.util.SysConts;
import cn.alvarex.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AddressList extends AddressFolder {
	/**
	 * Scratch lists that only the XML import uses: readNode fills them with flat users, flat
	 * folders and one-entry user-id-to-dept-id maps, and initfromRTXFile links them into a tree
	 * and clears them when it is done.
	 */
	public ArrayList addrlist = new ArrayList();
	public ArrayList folderlist = new ArrayList();
	public ArrayList rallist = new ArrayList();	
	public String m_File; // 联系人所在的文件名(全路径)
	public String m_FilePath; // 联系人所在的文件所在的路径
	public String m_ShortFileName; // 联系人所在的文件名
	/**
	 * save treats the book as the public one, and refreshes the public cache timestamp, only when
	 * both of these are null.
	 */
	public String  m_domain = null;
	public String  m_username = null;
	/**
	 * Cached pages keyed by id. addAddressFolder, delAddressFolder and delAddressFolder_id clear
	 * it, so a cached page does not outlive a change to the folder tree.
	 */
	private Hashtable m_hsCachePage = new Hashtable();
	/**
	 * Set while parsing when an address or folder had no id and got a generated one. initfromfile
	 * then saves so the new ids are kept; otherwise each load would produce different ids.
	 */
	private boolean m_needUpdate = false;
	
	/**
	 * Hashtable.put replaces any item already stored under the same id, and it throws
	 * NullPointerException for a null id or a null item.
	 */
	public void putCachePage(String id,AddrPageCacheItem cacheitem){
		m_hsCachePage.put(id,cacheitem);
	}
	
	/**
	 * Returns null when nothing is cached under the id.
	 */
	public AddrPageCacheItem getCachePage(String id){
		AddrPageCacheItem cacheitem = (AddrPageCacheItem)m_hsCachePage.get(id);
		return cacheitem;
	}
	
	public void cleanCachePage(){
		m_hsCachePage.clear();
	}
	/**
	 * The path fields start as empty strings, not null, so string work on them before init does
	 * not fail.
	 */
	public AddressList() {
		m_File = "";
		m_FilePath = "";
		m_ShortFileName = "";
	}

	/**
	 * Loads the public book (null username), appends 1000 identical entries with fresh ids, and
	 * saves once at the end, because addAddress_id itself never writes the file.
	 */
	public static void main(String[] args) {
		try {
			AddressList list = new AddressList();
			list.init(null,null,"public");
			for(int i=0;i<1000;i++){
				Address addr = new Address();
				addr.m_id = createId();
				addr.Name = "a1";
				addr.username = "a1";
				addr.EmailAddress = "a1@a.com";
				addr.Organization = "";
				addr.Department = "";
				addr.Address = "";
				addr.Postalcode = "";
				addr.Telephone = "";
				addr.Employment ="";
				addr.Orderrule = "";
				list.addAddress_id(addr,"/");	
			}
			list.save();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bulk import from a fixed text file read line by line as GBK. It writes to a fixed
	 * address.xml because m_File is overwritten after init. Each email is built as the second
	 * column plus "@" plus domain.
	 */
	private static void inputFromFile(String domain) {
		try {
			FileInputStream fs = new FileInputStream(
					"e:\\temp\\henan.txt");
			AddressList list = new AddressList();
			list.init(null,null,"public");
			list.m_File = "e:\\temp\\address.xml";

			byte[] b = null;
			String str = null;
			while ((b = Util.readLine(fs)) != null) {
				str = new String(b, "GBK");
				// The split needs six whitespace characters and then at least one more, so seven
				// or more. For example "Alice" + 8 spaces + "alice" + 9 spaces + "Sales" gives
				// three parts, while a single space inside a name does not split it.
				String[] datapart = str.split("\\s\\s\\s\\s\\s\\s(\\s)+");
				if (datapart == null) break;
				// A line with fewer than two columns is skipped, and a line with exactly two
				// columns goes to the root list through the "/" group id.
				if (datapart.length < 2) {
					continue;
				}
				else if (datapart.length < 3) {
					
					Address addr = new Address();
					addr.m_id = createId();
					addr.Name = datapart[0];
					addr.username = datapart[1];
					addr.EmailAddress = datapart[1] + "@" + domain;
					addr.Organization = "";
					addr.Department = "";
					addr.Address = "";
					addr.Postalcode = "";
					addr.Telephone = "";
					addr.Employment ="";
					addr.Orderrule = "";
					list.addAddress_id(addr,"/");
				}
				else {
					// A third column names a folder directly under the root. The folder is looked
					// up by path and, when it is missing, created under group id "/" and then
					// looked up again.
					String folderpath ="/"+ datapart[2];
					AddressFolder addrfolder = list.findAddressFolder(folderpath);
					if(addrfolder==null){
					   list.addAddressFolder("/",datapart[2]);
					   addrfolder = list.findAddressFolder(folderpath);
					}					
					
					// addAddress_id finds its folder by id, so the folder's full id is passed, not
					// its path.
					String id = addrfolder.getFullId(); 
					Address addr = new Address();
					addr.m_id = createId();
					addr.Name = datapart[0];
					addr.username = datapart[1];
					addr.EmailAddress = datapart[1] + "@" + domain;
					addr.Organization = "";
					addr.Department = "";
					addr.Address = "";
					addr.Postalcode = "";
					addr.Telephone = "";
					addr.Employment ="";
					addr.Orderrule = "";
					list.addAddress_id(addr,id);					
				}
			}
			list.save();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * With a null username the book sits directly in the address book directory; otherwise it sits
	 * in a subdirectory named after the user. For example, root "/data/ab" with user "bob" gives
	 * abspath "/data/ab/bob/", m_FilePath "/data/ab/bob" and file "/data/ab/bob/address.xml".
	 */
	public void init(String domain, String username,String foldertype) {

		String abspath = "";
		String addressbookpath = JDSMSServer.getInstance().getAddressBookPath()+SysConts.FILE_SEPARATOR;
		m_foldertype = foldertype;
		if (username == null) {//public
			abspath = addressbookpath;
		}
		else {
			String strabspath = addressbookpath + username;
			abspath = strabspath+SysConts.FILE_SEPARATOR;
		}
		// Removes exactly one trailing character, the separator appended above.
		m_FilePath = abspath.substring(0,abspath.length()-1);
		m_ShortFileName = "address.xml";		
		initfromfile(domain, username, abspath + m_ShortFileName,foldertype);
	}



	/**
	 * Linear search over the FormatPair list that maps a column header back to an internal field
	 * name. It returns null for an unmapped header, and the caller then skips that column.
	 */
	private String findFieldnameFromOutputname(ArrayList alformat,
			String outputname) {

		FormatPair formatp = null;
		for (int i = 0; i < alformat.size(); i++) {
			formatp = (FormatPair) alformat.get(i);
			if (formatp.m_OutputName.equals(outputname)) return formatp.m_FieldName;
		}
		return null;
	}

	/**
	 * Here alformat holds internal field name strings by column position, not FormatPair objects,
	 * and a null entry skips its column. Rows go to the root alAddress with no id, parent or
	 * folder type set. An I/O error is printed, and rows read before it stay in the list.
	 */
	public void initfromNormalfile(String domain, String username, String file,
			ArrayList alformat, int columnnameline, String filecharset) {
		if (alformat == null) return;
		try {
			RandomAccessFile rf = new RandomAccessFile(file, "r");

 
			LongObj loffset = new LongObj();
			byte[] bdata = null;
			int linecount = 1;
			ArrayList alfieldv = new ArrayList();
			String fieldname = null;
			ByteBuffer cache = new ByteBuffer();
			byte[] buf = new byte[1024];
			while ((bdata = ReadLineInput.ReadLine(rf, false, loffset, cache,
					buf)) != null) {
				// linecount starts at 1, so columnnameline 1 skips exactly the first line and 0
				// skips none.
				if (linecount <= columnnameline) {// 跳过前面的表头行
					linecount++;
					continue;
				}
				else {
					String[] fieldv1 = new String(bdata, filecharset)
							.split("[,;]");
					alfieldv.clear();
					for (int i = 0; i < fieldv1.length; i++) {
						// The cells are stripped of surrounding double quotes before they are
						// mapped.
						alfieldv.add(StringUtil.supertrim(fieldv1[i], "\""));
					}

					Address addr = new Address();
					// The loop stops at the shorter of the format and the row. Extra cells are
					// ignored, and fields with no cell keep the Address defaults.
					for (int i = 0; i < alformat.size()
							&& i < alfieldv.size(); i++) {
						fieldname = (String) alformat.get(i);
						if (fieldname == null) continue;
						if (fieldname.equals("name"))
							addr.Name = (String) alfieldv.get(i);
						else if (fieldname.equals("email"))
							addr.EmailAddress = (String) alfieldv.get(i);
						else if (fieldname.equals("telephone"))
							addr.Telephone = (String) alfieldv.get(i);
						else if (fieldname.equals("postalcode"))
							addr.Postalcode = (String) alfieldv.get(i);
						else if (fieldname.equals("address"))
							addr.Address = (String) alfieldv.get(i);
						else if (fieldname.equals("employment"))
							addr.Employment = (String) alfieldv.get(i);
						else if (fieldname.equals("organization"))
							addr.Organization = (String) alfieldv.get(i);
						else if (fieldname.equals("department"))
							addr.Department = (String) alfieldv.get(i);
						else if (fieldname.equals("orderrule"))
							addr.Orderrule = (String) alfieldv.get(i);						
					}
					this.alAddress.add(addr);

				}

			}
			rf.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first line gives the column headers, which the FormatPair list from parseMap translates
	 * to internal names. For example, initstr "name|Name|email|E-mail" with a header "E-mail" puts
	 * that column into EmailAddress. A null initstr would fail in parseMap before the null check
	 * on its result.
	 */
	public void initfromOutlookfile(String domain, String username,
			String file, String initstr, String filecharset) {
		ArrayList alformat = parseMap(initstr);
		if (alformat == null) return;
		try {
			RandomAccessFile rf = new RandomAccessFile(file, "r");

 
			LongObj loffset = new LongObj();
			byte[] bdata = null;
			int linecount = 1;
			ArrayList alfieldname = new ArrayList();
			ArrayList alfieldv = new ArrayList();
			String fieldname = null;
			ByteBuffer cache = new ByteBuffer();
			byte[] buf = new byte[1024];
			while ((bdata = ReadLineInput.ReadLine(rf, false, loffset, cache,
					buf)) != null) {

				// The split happens before the header check, so the header line uses the same
				// comma and semicolon delimiters as the data lines.
				String[] fieldv1 = new String(bdata, filecharset).split("[,;]");//字段以,或;分隔
				if (linecount == 1) {// 第一行为字段名称,通过format映射到字段
					for (int i = 0; i < fieldv1.length; i++) {
						alfieldname.add(StringUtil.supertrim(fieldv1[i], "\""));
					}
					linecount++;
					continue;
				}
				else {

					alfieldv.clear();
					for (int i = 0; i < fieldv1.length; i++) {
						alfieldv.add(StringUtil.supertrim(fieldv1[i], "\""));
					}

					Address addr = new Address();
					for (int i = 0; i < alfieldname.size()
							&& i < alfieldv.size(); i++) {
						// Each cell's header is translated again on every row, one linear search
						// per cell.
						fieldname = (String) alfieldname.get(i);
						fieldname = findFieldnameFromOutputname(alformat,
								fieldname);
						if (fieldname == null) continue;
						if (fieldname.equals("name"))
							addr.Name = (String) alfieldv.get(i);
						else if (fieldname.equals("email"))
							addr.EmailAddress = (String) alfieldv.get(i);
						else if (fieldname.equals("telephone"))
							addr.Telephone = (String) alfieldv.get(i);
						else if (fieldname.equals("postalcode"))
							addr.Postalcode = (String) alfieldv.get(i);
						else if (fieldname.equals("address"))
							addr.Address = (String) alfieldv.get(i);
						else if (fieldname.equals("employment"))
							addr.Employment = (String) alfieldv.get(i);
						else if (fieldname.equals("organization"))
							addr.Organization = (String) alfieldv.get(i);
						else if (fieldname.equals("department"))
							addr.Department = (String) alfieldv.get(i);
						else if (fieldname.equals("orderrule"))
							addr.Orderrule = (String) alfieldv.get(i);						
					}
					// Unlike initfromNormalfile, rows imported here take this list's folder type.
					addr.m_foldertype  = this.m_foldertype ;
					this.alAddress.add(addr);
				}

			}
			rf.close();
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the book from an XML document: readNode collects flat lists, the loop below links
	 * folders and users, and getrtxXML writes the result to m_File. Parse and write exceptions
	 * propagate to the caller, and the scratch lists are cleared only when every step succeeds.
	 */
	public void initfromRTXFile(String domain, String username, String file,String filecharset) throws Exception {
		SAXReader sr = new SAXReader();
		// These three features stop the parser from resolving external entities or loading an
		// external DTD while it reads the file.
		sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = sr.read(new File(file));
		Element element = document.getRootElement();
		String space = "";
		readNode(element,space);
		
		AddressFolder mfdAddrFolder;
		AddressFolder mfdMidAddrFolder;
		// Quadratic linking: folder i gets as children every other folder whose parent id equals
		// i's id. Every folder's m_parentFolder is read here, so each department element must
		// carry a PDeptID attribute.
		for(int i = 0 ; i < folderlist.size(); i++){
			mfdAddrFolder = (AddressFolder)folderlist.get(i);
			for(int k = 0; k < folderlist.size();k++){
				if(k != i){
					mfdMidAddrFolder = (AddressFolder)folderlist.get(k);
					if(mfdMidAddrFolder.m_parentFolder.m_id.equals(mfdAddrFolder.m_id)){
						mfdAddrFolder.alAddressFolder.add(mfdMidAddrFolder);
					}
				}
			}
			//遍历用户
			ArrayList addlistMid=new ArrayList();
			// A user joins this folder when any relation map gives that user's id this folder's
			// id. The break stops the same user from being added twice to one folder, but a user
			// mapped to several departments lands in each of them.
			for(int x = 0; x < addrlist.size(); x++){
				Address addMid = (Address)addrlist.get(x);
				for(int g = 0; g < rallist.size(); g++){
					Map miMid = (Map)rallist.get(g);
					if(mfdAddrFolder.m_id.equals(miMid.get(addMid.m_id))){
						addlistMid.add(addMid);
						break;
					}						
				}
			}
			// Replaces the folder's address list outright with the users found for it.
			mfdAddrFolder.alAddress=addlistMid;
		}		
		// getrtxXML also attaches the top-level folders to this list's alAddressFolder, so the
		// tree in memory matches what is written.
		String strTemp = getrtxXML().toString();

		// m_File must already be set, for example by init, before this write.
		Util.lockWrite(m_File, strTemp.getBytes(SysConts.New_FileCharSet));
	    addrlist.clear();
	    folderlist.clear();
	    rallist.clear();

	}
	/**
	 * Depth-first walk. An element counts only when it has attributes and its parent is named
	 * Sys_User, RTX_Dept or RTX_DeptUser (any case). The element's own name is never checked, and
	 * attribute names are matched without regard to case.
	 */
	private void readNode(Element mdElement,String mdstrSpace){
		if(mdElement==null)
	        return;
		List attrList=mdElement.attributes();
		boolean flag=false;
		Element mdParenElement=mdElement.getParent();
		if(mdParenElement!=null&&("Sys_User".equalsIgnoreCase(mdParenElement.getName())||"RTX_Dept".equalsIgnoreCase(mdParenElement.getName())||"RTX_DeptUser".equalsIgnoreCase(mdParenElement.getName())))
			flag=true;		
		//判断mdElement是属于哪一类节点,同时获取节点参数
		if(attrList!=null&&attrList.size()>0&&flag==true){			
			Attribute tempAttr;
			
			//Sys_User对应的类
			if("Sys_User".equalsIgnoreCase(mdParenElement.getName())){
				// One Address per Sys_User child. An attribute other than ID, Name, Mobile or
				// Email is ignored, and Mobile goes into Telephone.
				Address mdMaddrTemp=new Address();
				for(int i=0; i<attrList.size();i++){
					tempAttr=(Attribute)attrList.get(i);
					if("ID".equalsIgnoreCase(tempAttr.getName())){
						mdMaddrTemp.m_id=tempAttr.getValue();						
					}
					else if("Name".equalsIgnoreCase(tempAttr.getName())){
						mdMaddrTemp.Name=tempAttr.getValue();
					}
					else if("Mobile".equalsIgnoreCase(tempAttr.getName())){
						mdMaddrTemp.Telephone=tempAttr.getValue();
					}
					else if("Email".equalsIgnoreCase(tempAttr.getName())){
						mdMaddrTemp.EmailAddress=tempAttr.getValue();
					}
				}
				addrlist.add(mdMaddrTemp);				
			}
			//RTX_Dept对应的类
			else if("RTX_Dept".equalsIgnoreCase(mdParenElement.getName())){
				
				AddressFolder mfdAddressFolderTemp=new AddressFolder();
				for(int i=0;i<attrList.size();i++){
					tempAttr=(Attribute)attrList.get(i);
					if("DeptID".equalsIgnoreCase(tempAttr.getName())){
						mfdAddressFolderTemp.m_id=tempAttr.getValue();
					}
					else if("DeptName".equalsIgnoreCase(tempAttr.getName())){
						mfdAddressFolderTemp.m_FolderName=tempAttr.getValue();
					}
					else if("PDeptID".equalsIgnoreCase(tempAttr.getName())){
						// The parent is a placeholder that holds only the parent id.
						// initfromRTXFile later resolves it by comparing ids.
						mfdAddressFolderTemp.m_parentFolder=new AddressFolder();
						mfdAddressFolderTemp.m_parentFolder.m_id=tempAttr.getValue();
					}
				}					
				folderlist.add(mfdAddressFolderTemp);				
			}
			//RTX_DeptUser对应的类
			else if("RTX_DeptUser".equalsIgnoreCase(mdParenElement.getName())){
				// Each relation is stored as its own one-entry map, UserID to DeptID. A missing
				// attribute leaves "" as the key or the value.
				Map mdTemMap=new HashMap();
				String strTemp1="";
				String strtemp2="";
				for(int i=0;i<attrList.size();i++){
					tempAttr=(Attribute)attrList.get(i);
					if("DeptID".equalsIgnoreCase(tempAttr.getName())){
						strtemp2=tempAttr.getValue();
					}
					else if("UserID".equalsIgnoreCase(tempAttr.getName())){
						strTemp1=tempAttr.getValue();
					}
				}					
				mdTemMap.put(strTemp1, strtemp2);
				rallist.add(mdTemMap);
			}			
		}
		
		// The walk goes down into the children whether or not this element matched.
		List alElement=mdElement.elements();
		String strtemp=mdstrSpace+"\t";		
		for(int i=0;i<alElement.size();i++){
			readNode((Element)alElement.get(i),strtemp);			
		}
	}
	/**
	 * 生成RTX格式通讯录XML
	 */
	private StringBuffer getrtxXML(){
		// Only folders whose parent id is "0" are written at the top level, and loose users are
		// not written at all because getAddressXML is not called. Deeper folders are reached only
		// through the child lists linked in initfromRTXFile.
		AddressFolder mfdTemFolder;
		StringBuffer stbBuffer=new StringBuffer();
		stbBuffer.append("<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		stbBuffer.append("<addresslist>\r\n");
		int folderCnt=folderlist.size();
		for(int i = 0; i < folderCnt;i++){
			mfdTemFolder=(AddressFolder)folderlist.get(i);
			if("0".equals(mfdTemFolder.m_parentFolder.m_id)){
				stbBuffer.append(mfdTemFolder.getFolderXML());
				alAddressFolder.add(mfdTemFolder);

			}				
		}
		stbBuffer.append("</addresslist>");

		return stbBuffer;		
	}
	
	// 从file里面读地址列表
	public void initfromfile(String domain, String username, String file,String foldertype)
	{
		// m_File is recorded before opening, so later saves target this path even when Open fails.
		// A positive result from Open counts as failure and leaves the current lists untouched.
		m_File = file;
		ConfParam cp = new ConfParam();
		if (cp.Open(file) > 0) { return; }
		Vector alparam = cp.GetParamVt("addresslist.address");
		Param p = null;
		Enumeration e = alparam.elements();
		// Clearing first makes a second init replace the entries instead of adding to them.
		alAddress.clear();
		while (e.hasMoreElements())
		{
			p = (Param) e.nextElement();
			parseAddress(p, this.alAddress, domain, username,this);
		}
		// Top-level folders are parsed recursively, a folder with an empty name is dropped, and
		// the folders are sorted by AddressFolderComparator. Unlike in initfromString, the root
		// addresses keep their file order.
		alparam = cp.GetParamVt("addresslist.folder");
		e = alparam.elements();
		p = null;
		AddressFolder addrfolder = null;
		alAddressFolder.clear();
		while (e.hasMoreElements())
		{
			p = (Param) e.nextElement();
			addrfolder = this.parseFolder(p, domain, username,this,foldertype);
			if (!addrfolder.m_FolderName.equals("")) {
				this.alAddressFolder.add(addrfolder);
			}
		}
		AddressFolderComparator adcomparator = new AddressFolderComparator();
		Collections.sort(alAddressFolder,adcomparator);
		// Writes the file back only when parsing generated an id.
		if(m_needUpdate) 
			save();
	}
	
	
	// 从字符串里面读地址列表
	public void initfromString(String domain, String username, String value,String foldertype)
	{
		// Same parse as initfromfile, but from a string. It does not set m_File, sorts the root
		// addresses by name, and never saves, even when ids were generated.
		ConfParam cp = new ConfParam();
		if (cp.OpenString(value) > 0) { return; }
		Vector alparam = cp.GetParamVt("addresslist.address");
		Param p = null;
		Enumeration e = alparam.elements();
		alAddress.clear();
		while (e.hasMoreElements())
		{
			p = (Param) e.nextElement();
			parseAddress(p, this.alAddress, domain, username,this);
		}
		AddressNameComparator adcomparator = new AddressNameComparator();
		Collections.sort(alAddress,adcomparator);
		alparam = cp.GetParamVt("addresslist.folder");
		e = alparam.elements();
		p = null;
		AddressFolder addrfolder = null;
		alAddressFolder.clear();
		while (e.hasMoreElements())
		{
			p = (Param) e.nextElement();
			addrfolder = this.parseFolder(p, domain, username,this,foldertype);
			if (!addrfolder.m_FolderName.equals("")) {
				this.alAddressFolder.add(addrfolder);
			}
		}
		AddressFolderComparator adcomparator1 = new AddressFolderComparator();
		Collections.sort(alAddressFolder,adcomparator1);
	}
	
	// 递归解释addressfolder
	private AddressFolder parseFolder(Param p, String domain, String username,AddressFolder curfolder,String foldertype)
	{
		// Builds one folder and its subtree. Each child folder and address gets this folder as its
		// parent, so later deletes can detach them through m_parentFolder.
		int subParamNum = p.alSubParam.size();
		AddressFolder addr = new AddressFolder(); 
		addr.m_parentFolder = curfolder;
		addr.m_FolderName = (String) p.Attributes.get("name");
		addr.m_id = (String) p.Attributes.get("id");
		addr.m_foldertype = foldertype;
		// A null id first becomes "" so that the next check generates a fresh one; both paths mark
		// the book for saving.
		if (addr.m_id ==null)
		{
			m_needUpdate = true;
			addr.m_id = "";
		}		
		if (addr.m_id.equals(""))
		{
			m_needUpdate = true;
			addr.m_id = AddressFolder.createId();
		}
		Param psub = null;
		for (int i = 0; i < subParamNum; i++)
		{
			psub = (Param) p.alSubParam.get(i);
			if (psub.ElementName.equals("folder"))
			{
				AddressFolder addrfolder =  parseFolder(psub, domain, username,addr,foldertype);
				// Overwrites the type that the recursive call set from the parameter with this
				// list's own type. The two differ only if a caller passes a foldertype other than
				// m_foldertype.
				addrfolder.m_foldertype = this.m_foldertype ;
				if (addrfolder != null)
				{
					addr.alAddressFolder.add(addrfolder);
				}
			}
			else if (psub.ElementName.equals("address"))
			{				
				parseAddress(psub, addr.alAddress, domain, username,addr);				
			}
		}
		return addr;
	}
	
	// 解释地址
	private void parseAddress(Param p, ArrayList aladdr, String domain, String username,AddressFolder curfolder)
	{
		// Fills one Address from its child elements by name. An unknown element is ignored, and a
		// repeated element keeps its last value.
		String tmpString = "";
		Param psub = null;
		Address addr = null;
		int i=0;
			addr = new Address(); //address
			addr.m_parentFolder = curfolder; 
			int subParamNum = p.alSubParam.size();
			for (i = 0; i < subParamNum; i++)
			{
				psub = (Param) p.alSubParam.get(i);
				if (psub.ElementName.equals("name"))
				{
					addr.Name = psub.ParamValue;
				}
				else if (psub.ElementName.equals("email"))
				{
					addr.EmailAddress = psub.ParamValue;
				}
				else if (psub.ElementName.equals("organization"))
				{
					addr.Organization = psub.ParamValue;
				}
				else if (psub.ElementName.equals("department"))
				{
					addr.Department = psub.ParamValue;
				}
				else if (psub.ElementName.equals("address"))
				{
					addr.Address = psub.ParamValue;
				}
				else if (psub.ElementName.equals("postalcode"))
				{
					addr.Postalcode = psub.ParamValue;
				}
				else if (psub.ElementName.equals("telephone"))
				{
					addr.Telephone = psub.ParamValue;
				}
				else if (psub.ElementName.equals("employment"))
				{
					addr.Employment = psub.ParamValue;
				}
				else if (psub.ElementName.equals("id"))
				{
					addr.m_id = psub.ParamValue;
				}
				else if ( psub.ElementName.equals("orderrule"))
				{
					addr.Orderrule = psub.ParamValue;
				}	
			}
			if (addr.m_id == null)
			{
				addr.m_id = "";
			}
			// An id is generated, and a save is flagged, even for an entry that is then dropped
			// below for having an empty name.
			if (addr.m_id.equals(""))
			{
				addr.m_id = AddressFolder.createId();
				this.m_needUpdate = true;
			}

			// The username and folder type come from this list, not from the file.
			addr.username = username;
			addr.m_foldertype = m_foldertype;
			// An address with an empty name is parsed but not added.
			if (!addr.Name.equals("")) {
				aladdr.add(addr);
			}
			if (username ==null){
				tmpString = "public";
				if (domain != null) {
					tmpString = domain;
				}
			}
			else {
				tmpString = username+"@"+domain;
			}
		
	}
	
	// 往文件中写入地址列表
	public void save()
	{
		// Moves the current file to a backup and then writes the whole book. The loop body runs
		// once, because both the success path and the catch break.
		boolean needbackup = false;
		while (true) {
			try {
				long filelength = 0;
				File storefile = new File(m_File);
				if (needbackup==false ) {
					long backuplength = 0;
					if (storefile.exists()) {
						filelength = storefile.length();
					}				
					String backupfilename = m_File+".bk";
					File fi = new File(backupfilename);
					if(fi.exists()) {
						backuplength = fi.length();
					}
					// The file is renamed to ".bk" only when it is larger than the existing
					// backup, so a smaller file never replaces a bigger backup. For example, a 15
					// KB file with a 12 KB backup replaces the backup; a 10 KB file with a 12 KB
					// backup is just overwritten in place.
					if (filelength > backuplength) {
						if (fi.exists()) {fi.delete();}
						if (storefile.exists()) {
							storefile.renameTo(fi);
						}												
					}	
					needbackup = true;
				}
				
				storefile = new File(m_File);
				
				
				// For the public book the cache timestamp is set 3,600,000 ms (one hour) ahead for
				// the duration of the write, and then reset to the written file's real
				// modification time.
				if (m_domain == null && m_username == null) {
					CachePool.m_cmPublicAddrBook.setLastTime(m_File, System
							.currentTimeMillis() +
							1000 * 3600);
				}
				
				String strTemp = this.getXML().toString();
				// The bytes use the same charset that the XML header declares.
				Util.lockWrite(m_File, strTemp.getBytes(SysConts.New_FileCharSet));
				if (m_domain == null && m_username == null) {
					storefile = new File(m_File);
					CachePool.m_cmPublicAddrBook.setLastTime(m_File,
							storefile.lastModified());
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	// 产生xml符合格式的文本串
	private StringBuffer getXML()
	{
		// The root's loose addresses come first, then each top-level folder in list order, each
		// serialized by its own getFolderXML.
		int i = 0;
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		xml.append("<addresslist>\r\n");
		xml.append(this.getAddressXML());

		AddressFolder addrFolder = null;
		int c = this.alAddressFolder.size();
		for (i = 0; i < c; i++)
		{
			addrFolder = (AddressFolder) this.alAddressFolder.get(i);
			xml.append(addrFolder.getFolderXML());
		}
		xml.append("</addresslist>");
		return xml;
	}
	
	// 产生xml符合格式的文本串(不带xml头)
	public StringBuffer getXML_notXmlHeader()
	{
		// The same content as getXML without the XML declaration, so it can be embedded in a
		// larger document.
		int i = 0;
		StringBuffer xml = new StringBuffer();
		xml.append("<addresslist>\r\n");
		xml.append(this.getAddressXML());

		AddressFolder addrFolder = null;
		int c = this.alAddressFolder.size();
		for (i = 0; i < c; i++)
		{
			addrFolder = (AddressFolder) this.alAddressFolder.get(i);
			xml.append(addrFolder.getFolderXML());
		}
		xml.append("</addresslist>");
		return xml;
	}
	
	// 删除联系人,string[] data里面装的是要被删除地址的name的列表
	public void delete(String[] data, String groupName)
	{
		// Removes addresses by name from the named folder's direct list. When groupName is null or
		// names no folder, it silently uses the root list instead. Only the first match for each
		// name goes, so duplicates need the name repeated in data. It neither saves nor clears the
		// page cache.
		int i = 0;
		if (data == null) return;
		AddressFolder addrFolder = null;
		String name = "";
		ArrayList al = null;
		String tmpName = "";
		Address acaddr = null;
		if (groupName == null) {
			al = this.alAddress;
		}
		else {
			addrFolder = findAddressFolder(groupName);
			if (addrFolder == null) {
				al = this.alAddress;
			}
			else {
				al = addrFolder.alAddress;
			}
		}

		
		 for (i = 0; i < data.length; i++)
		 {
			tmpName = data[i];	
			
			acaddr  = findAddress(al,tmpName);
			
		 		name = tmpName;
			 	if (name == null) { continue; }
				if(acaddr!=null){
					al.remove(acaddr);
				}
		 }
		
		
	}
	
 
	// 根据联系人的名字找地址簿的地址节,aladdr存放的是要找的ArrayList
	private Address findAddress(ArrayList aladdr, String name)
	{
		// Returns the first address whose Name equals the given name exactly, case included, or
		// null.
		int count = 0;
		int i = 0;
		Address addr = null;
		count = aladdr.size();
		for (i = 0; i < count; i++)
		{
			addr = (Address) aladdr.get(i);
			if (addr.Name.equals(name)) { return addr; }
		}
		return null;
	}
	
	/**
	 * Resolves the folder by path and searches only its direct addresses, not its subfolders.
	 */
	public Address findAddress(String name,String groupfullname) {
		AddressFolder curfolder = this.findAddressFolder(groupfullname);
		if (curfolder == null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++)
		{
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.Name.equals(name)) { return addr; }
		}
		return null;		
	}
	
	/**
	 * Splits at the last "/": "/friends/Bob" gives folder "/friends" and name "Bob". Input without
	 * a slash makes substring(0,-1) throw, which returns null.
	 */
	public Address findAddress(String groupnameandname){
		int pos=-1;
		String groupname = null;
		String name = null;
		if (groupnameandname==null) return null;
		if(groupnameandname.equals("")) return null;
		pos = groupnameandname.lastIndexOf("/");
		AddressFolder curfolder = null;
		try{
		   groupname = groupnameandname.substring(0,pos);
		   name = groupnameandname.substring(pos+1);
		}
		catch(Exception le){
		   return null;	
		}
		curfolder =   this.findAddressFolder(groupname);
		
		if(curfolder==null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++)
		{
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.Name.equals(name)) { return addr; }
		}
		return null;
	}

	public void delAddressFolderFromABS(AddressFolder af) {
		if (af == null ) return;
		
		for (int i=0; i < af.alAddress.size(); i++)
		{
			Address addr = (Address)af.alAddress.get(i);
		}
		
		for (int i=0; i < af.alAddressFolder.size(); i++) {
			delAddressFolderFromABS((AddressFolder)af.alAddressFolder.get(i));
						
		}
	}

	/**
	 * Detaches the folder found by path from its parent and also from the root list, without
	 * saving; removing an object that is not in a list does nothing.
	 */
	public void delAddressFolder(String foldername) {
		AddressFolder af = this.findAddressFolder(foldername);
		if (af!= null)
		{
			if (af.m_parentFolder != null) {
				af.m_parentFolder.alAddressFolder.remove(af);
			}
			this.alAddressFolder.remove(af);
			m_hsCachePage.clear();			

		}
	}
	private Address findAddress_id(ArrayList aladdr, String name)
	{
		int count = 0;
		int i = 0;
		Address addr = null;
		count = aladdr.size();
		for (i = 0; i < count; i++)
		{
			addr = (Address) aladdr.get(i);
			if (addr.m_id.equals(name)) { return addr; }
		}
		return null;
	}
	/**
	 * Looks only among the direct addresses of the folder found by id.
	 */
	public Address findAddress_id(String id,String groupid) {
		AddressFolder curfolder = this.findAddressFolder_id(groupid);
		if (curfolder == null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++)
		{
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.m_id.equals(id)) { return addr; }
		}
		return null;		
	}
	
	
	//根据groupid和name获取address
	public Address findAddress_idname(String name,String groupid) {
		// Resolves the folder by id but matches the address by name.
		AddressFolder curfolder = this.findAddressFolder_id(groupid);
		if (curfolder == null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++){
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.Name.equals(name)) { return addr; }
		}
		return null;		
	}
	
	/**
	 * Rejects a null or empty id before it does any folder lookup.
	 */
	public Address findAddress_idid(String id,String groupid) {
		if (id==null) return null;
		if (id.equals("")) return null;
		AddressFolder curfolder = this.findAddressFolder_id(groupid);
		if (curfolder == null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++){
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.m_id.equals(id)) { return addr; }
		}
		return null;		
	}	
	
	
	/**
	 * The id version of findAddress(String): "f1/a9" gives folder id "f1" and address id "a9", and
	 * a string without a slash returns null.
	 */
	public Address findAddress_id(String groupidandid){
		int pos=-1;
		String groupid = null;
		String id = null;
		if (groupidandid==null) return null;
		if(groupidandid.equals("")) return null;
		pos = groupidandid.lastIndexOf("/");
		AddressFolder curfolder = null;
		try{
		   groupid = groupidandid.substring(0,pos);
		   id = groupidandid.substring(pos+1);
		}
		catch(Exception le){
		   return null;	
		}
		curfolder = this.findAddressFolder_id(groupid);
		
		if(curfolder==null) return null;
		Address addr = null;
		int count = curfolder.alAddress.size();
		for (int i = 0; i < count; i++)
		{
			addr = (Address) curfolder.alAddress.get(i);
			if (addr.m_id.equals(id)) { return addr; }
		}
		return null;		
	}

	/**
	 * A folder with no parent is emptied instead of removed. The book is saved even when the id
	 * matches nothing, and the result is always 0.
	 */
	public int delAddressFolder_id(String groupid) {
		AddressFolder af = this.findAddressFolder_id(groupid);
		if (af!= null)
		{
			if (af.m_parentFolder == null) {
				af.alAddress.clear();
				af.alAddressFolder.clear();
			}
			else {
				af.m_parentFolder.alAddressFolder.remove(af);
			}
			m_hsCachePage.clear();		
		}	
		this.save();
	 	return 0;
	}

	/**
	 * Returns the removed address, or null when it was not found. It neither saves nor clears the
	 * page cache.
	 */
	public Address delAddress_id(String groupidandid) {
		Address addr = findAddress_id(groupidandid);
		if (addr != null && addr.m_parentFolder != null) {
			addr.m_parentFolder.alAddress.remove(addr);
		}
		return addr;
		
	}
	/**
	 * Return codes: 2 means an empty name; 1 means no parent folder or a sibling folder with that
	 * name; 4 means an address with that name at the same level; 0 means the folder was added and
	 * saved. The new folder gets only an id, a name and a parent.
	 */
	public int addAddressFolder(String groupid,String groupname)
	{
		if (groupname == null ||groupname.equals("")) { return 2; }
		

		AddressFolder curfolder = this.findAddressFolder_id(groupid);
		
		if (curfolder == null) { return 1; }

		if(curfolder.findCurAddressFolder(groupname) !=null){
			return 1;
		}
		//判断同级下面是否有地址记录
		if(curfolder.findCurAddress(groupname) !=null){
			return 4;
		}
		
		m_hsCachePage.clear();

		AddressFolder tmpFolder = new AddressFolder();
		tmpFolder.m_id = AddressFolder.createId(); 
		tmpFolder.m_FolderName = groupname;
		tmpFolder.m_parentFolder = curfolder;
		curfolder.alAddressFolder.add(tmpFolder);
		this.save();
		return 0;
	}
	
	/**
	 * An unknown group id puts the address in the root list. The method does not save, so callers
	 * must call save, as main does.
	 */
	public void addAddress_id(Address addr, String groupid)
	{
		AddressFolder curfolder = this.findAddressFolder_id(groupid);
		if (curfolder == null)
		{
			addr.m_parentFolder = this;
			this.alAddress.add(addr);
		}
		else
		{
			addr.m_parentFolder = curfolder;
			curfolder.alAddress.add(addr);
		}
	}	
	
	/**
	 * Reads a "|"-separated list of internal-name and output-name pairs, so
	 * "name|Name|email|E-mail" gives two FormatPairs. Tokens are taken two at a time, so the count
	 * must be even.
	 */
	public static ArrayList parseMap(String initstr) {
		
		FormatPair fmpair = null;
		ArrayList alformat = new ArrayList();
		String[] format = initstr.split("\\|");
		if(format==null) return null;
		if(format.length==0) return null;
		int i=0;
		while( i < format.length) {			
			fmpair = new FormatPair();
			fmpair.m_FieldName = format[i];
			i++;
			fmpair.m_OutputName = format[i];	
			i++;
			alformat.add(fmpair);
		}
		return alformat;
	}
	
 

	/**
	 * Writes a delimited file: a header row of quoted output names, then rows from
	 * outputOutlookFolder. recursive must be non-null, and only the exact string "true" includes
	 * subfolders. An unknown folder id leaves only the header row.
	 */
	public void outputOutlook(String outfile, String filecharset,
			String initstr,String fullgroupname,String recursive) {
	    if (initstr == null) return;
		if (outfile ==null) return;
		ArrayList alformat = null; 
		FormatPair fmpair = null;
		StringBuffer sbhead = null;
		alformat = parseMap(initstr);			
		sbhead = new StringBuffer();
		for(int i=0; i < alformat.size(); i++){
		    fmpair = (FormatPair)alformat.get(i);
			// Only pairs with a known internal name add a header cell, each as ,"Output"; pairs
			// with other names produce no column.
			if (fmpair.m_FieldName.equals("name")) {
		        sbhead.append(",\""+fmpair.m_OutputName +"\"");
		    }
			
			else if (fmpair.m_FieldName.equals("telephone")) {
		        sbhead.append(",\""+fmpair.m_OutputName +"\"");	
		    }
			else if (fmpair.m_FieldName.equals("email")) {
			    sbhead.append(",\""+fmpair.m_OutputName +"\"");
		    }
			else if (fmpair.m_FieldName.equals("postalcode")){
                sbhead.append(",\""+fmpair.m_OutputName +"\"");
		    }
			else if (fmpair.m_FieldName.equals("address")){
			    sbhead.append(",\""+fmpair.m_OutputName +"\"");
		    }
			else if (fmpair.m_FieldName.equals("employment")){
			    sbhead.append(",\""+fmpair.m_OutputName +"\"");
		    }
			else if (fmpair.m_FieldName.equals("organization")) {
				sbhead.append(",\""+fmpair.m_OutputName +"\"");
			}
			else if (fmpair.m_FieldName.equals("department")) {
				sbhead.append(",\""+fmpair.m_OutputName +"\"");
			}		
			else if (fmpair.m_FieldName.equals("orderrule")) {
				sbhead.append(",\""+fmpair.m_OutputName +"\"");
			}				
		}
		// For example, (name,Name) and (email,E-mail) build ,"Name","E-mail", and trimming the
		// commas at the ends leaves "Name","E-mail".
		String sh = StringUtil.supertrim(sbhead.toString(),",");
		sbhead.setLength(0);
		sbhead.append(sh);
		ArrayList alAddress = new ArrayList();
		AddressFolder curFolder = findAddressFolder_id(fullgroupname);		
		if (curFolder != null) {
			
			if (recursive.equals("true") ){
				curFolder.getAddress(true,alAddress);
			} 
			else {
				curFolder.getAddress(false,alAddress);
			}
		}
		sbhead.append(outputOutlookFolder(alformat,alAddress));
	    try{
			File outf = new File(outfile);
			// Any existing output file is deleted and a new one is created before the bytes are
			// written in the requested charset.
			if (outf.exists()){
			    outf.delete();	
			}
			outf.createNewFile();
			RandomAccessFile out = new RandomAccessFile(outf,"rw");
			out.write(sbhead.toString().getBytes(filecharset));
			out.close();
		}
		catch(Exception e){
		    e.printStackTrace();	
		}
	}

	  /**
	   * Writes XML, not delimited text, through saveTempFile. With recursive "true", "/" exports
	   * this whole book, and another id exports a fresh list whose only top-level folder is the
	   * found one, or an empty list. Otherwise the folder's direct addresses are copied into the
	   * root of a fresh list; af is read directly, so the id must resolve.
	   */
	  public void outputOutlook(String outfile,String filecharset,String fullgroupname,String recursive){ 		
    	if (outfile ==null) return;
		AddressFolder af = findAddressFolder_id(fullgroupname);		
     	AddressList addrlist = new AddressList();
     	if(recursive.equals("true")){
 			if(fullgroupname.trim().equals("/")){
 				addrlist = this;
 			}
 			else if(af!=null){				
 				addrlist.alAddressFolder.add(af);
 			}
			
		}
		else {//如果为false则仅输出初始目录的地址列表，不递归到下级目录
			ArrayList al = af.alAddress;
			Address addr = null;
			int c = al.size();
			for (int i = 0; i < c; i++){
				addr = (Address)al.get(i);
				// Only references are added, so the exported list shares its Address objects with
				// this book.
				addrlist.alAddress.add(addr);
			}
		}
	    try {
			addrlist.saveTempFile(outfile,filecharset);
		}
		catch(Exception e) {
			e.printStackTrace();			
		}
	}	
	
	/**
	 * Like save, but with the given charset and no backup or cache stamp. A failed write is
	 * printed and not tried again.
	 */
	public void saveTempFile(String filename,String filecharset){
		while (true) {
			try{
				String strTemp = this.getXML().toString();
				Util.lockWrite(filename, strTemp.getBytes(filecharset));
				break;
			}catch(Exception e){
				e.printStackTrace();				
				break;
			}
		}
	}
 
	

}
