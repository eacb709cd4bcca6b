/*
 * Gives one user a view of two address books. The public book is shared and cached in CachePool,
 * keyed by its index file path and modification time; the personal book is loaded per user. init
 * must run before the lookups, which read both books. Most lookups search the public book first,
 * while find checks the personal one first. flag is static, so setFlag and isFlag act on one value
 * for every instance.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.Address;
import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;
import cn.alvarex.cache.CachePool;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.File;
import java.util.ArrayList;

public class UserAddrBook {


  /**
   * 公共通讯录本
   */
  public AddressList m_PublicAddress = null;
  /**
   * 个人通讯录本
   */
  public AddressList m_PersonalAddress = null;
  public static long m_lUserGroupModified = 0;
  /**
   * Static, so it is shared by every UserAddrBook; init clears it whenever it has to rebuild the
   * public book.
   */
  public static boolean flag = false;

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    UserAddrBook.flag = flag;
  }

  /**
	 * public address list container
	 */
	public static AddressList getPublicAddresslist() {
    AddressList ret;
    File fileDInfo;
    String sPublicIndex = "" + SysConts.FILE_SEPARATOR;
    String sPublicIndexFile = sPublicIndex + "address.xml";
    ret = null;
    fileDInfo = new File(sPublicIndexFile);
    // The cache lookup is given the file's current modification time; if the file is missing, its
    // entry is removed instead.
    if (fileDInfo.exists()) {
      ret = (AddressList) CachePool.m_cmPublicAddrBook.getCacheObj(
          sPublicIndexFile, fileDInfo.lastModified());
    } else {
      CachePool.m_cmPublicAddrBook.removeCacheObj(sPublicIndexFile);
    }
    // On a miss a fresh public list is built. It is cached only when the index file exists, under
    // its current modification time, after any old entry is removed.
    if (ret == null) {
      ret = new AddressList();
      ret.init(null, null, "public");
      if (fileDInfo.exists()) {
        CachePool.m_cmPublicAddrBook.removeCacheObj(sPublicIndexFile);
        CachePool.m_cmPublicAddrBook.setCacheObj(sPublicIndexFile,
            fileDInfo.lastModified(), ret);
      }
    }
    return ret;
  }

  /**
   * 装载通讯录本
   */
  public void init(String sAqgId, String sUserId) {
		File fileDInfo;
		String sPublicIndex = "";
		String sPublicIndexFile ;
		sPublicIndex = JDSMSServer.getInstance().getAddressBookPath()+SysConts.FILE_SEPARATOR;
    sPublicIndexFile = sPublicIndex + "address.xml";
    fileDInfo = new File(sPublicIndexFile);

		if(fileDInfo.exists()){
			m_PublicAddress=(AddressList)CachePool.m_cmPublicAddrBook.getCacheObj(sPublicIndexFile,fileDInfo.lastModified());
		}else{
			CachePool.m_cmPublicAddrBook.removeCacheObj(sPublicIndexFile);
		}

    if (m_PublicAddress == null) {
      m_PublicAddress = new AddressList();
      m_PublicAddress.init(null, null, "public");
      if (fileDInfo.exists()) {
		CachePool.m_cmPublicAddrBook.removeCacheObj(sPublicIndexFile);
        CachePool.m_cmPublicAddrBook.setCacheObj(sPublicIndexFile,fileDInfo.lastModified(), m_PublicAddress);
      }
      this.setFlag(false);
    }
    // Without a user id no personal book is loaded, and m_PersonalAddress keeps its earlier value.
    if (sUserId != null) {
      m_PersonalAddress = new AddressList();
      m_PersonalAddress.init(sAqgId, sUserId, "personal");
    }
  }

  /**
   * 通过名称查找联系人，个人通讯录优先
   */
  public Address find(String sName) {
    // A blank or all-space name returns null at once; otherwise the first exact Name match wins,
    // personal entries before public ones.
    if (sName.trim().equals("")) {
      return null;
    }
    Address addr;
    int iCount;
    iCount = m_PersonalAddress.alAddress
        .size();
    for (int i = 0; i < iCount; i++) {
      addr = (Address) m_PersonalAddress.
          alAddress.get(i);
      if (addr.Name.equals(sName)) {
        return addr;
      }
    }
    iCount = m_PublicAddress.alAddress
        .size();
    for (int i = 0; i < iCount; i++) {
      addr = (Address) m_PublicAddress.alAddress
          .get(i);
      if (addr.Name.equals(sName)) {
        return addr;
      }
    }
    return null;
  }
  public ArrayList findAddr(String sName,String sEMail,String sCompany,String sTelephone){
  	ArrayList result = new ArrayList();
  	m_PublicAddress.findAddr(result,sName,sEMail,sCompany,sTelephone);
  	m_PersonalAddress.findAddr(result,sName,sEMail,sCompany,sTelephone);
  	return result;
  }
  public ArrayList findAddr(String sName,String sEMail,String sCompany,String sTelephone,boolean bExactMatch){
  	ArrayList result = new ArrayList();
  	m_PublicAddress.findAddr(result,sName,sEMail,sCompany,sTelephone,bExactMatch);
  	m_PersonalAddress.findAddr(result,sName,sEMail,sCompany,sTelephone,bExactMatch);
  	return result;
  }
  /**
   * Both searches use exact matching and share one result list, so the personal book is searched
   * only when the public one found nothing.
   */
  public Address findFirstAddr(String sName,String sEMail,String sCompany,String sTelephone){
  	Address address = null;
  	ArrayList result = new ArrayList();
  	m_PublicAddress.findAddr(result,sName,sEMail,sCompany,sTelephone,true);
  	if(result.size()>0) return (Address)result.get(0);
  	m_PersonalAddress.findAddr(result,sName,sEMail,sCompany,sTelephone,true);
  	if(result.size()>0) return (Address)result.get(0);
  	return address;
  }
	/**
	 * Both prefixes are tested, but at most one can match. "/public/a/b" becomes "/a/b" before the
	 * lookup, and a path with neither prefix gives null.
	 */
	public AddressFolder findAddressFolder_fullid(String sFullId){
		AddressFolder result = null;
		// the leading "/" of the remaining path is kept
		if(sFullId.startsWith("/public/")) result = m_PublicAddress.findAddressFolder_id(sFullId.substring("/public".length()));
		if(sFullId.startsWith("/personal/")) result = m_PersonalAddress.findAddressFolder_id(sFullId.substring("/personal".length()));
		return result;
	}
	public AddressFolder findAddressFolder_fullname(String sFullname){
		AddressFolder result = null;
		if(sFullname.startsWith("/public/")) result = m_PublicAddress.findAddressFolder_fullname(sFullname.substring("/public".length()));
		if(sFullname.startsWith("/personal/")) result = m_PersonalAddress.findAddressFolder_fullname(sFullname.substring("/personal".length()));
		return result;
	}
	/**
	 * Searches by telephone only, with exact matching, in the passed book rather than this one.
	 * The public book wins, and an empty string comes back when neither book matches.
	 */
	public String findAddrName(String sTelephone,UserAddrBook userAddrBook){
		String sName="";
		ArrayList result = new ArrayList();
  	userAddrBook.m_PublicAddress.findAddr(result,"","","",sTelephone,true);
  	if(result.size()>0) sName=((Address)result.get(0)).Name;
  	else{
  		userAddrBook.m_PersonalAddress.findAddr(result,"","","",sTelephone,true);
  		if(result.size()>0) sName=((Address)result.get(0)).Name;
  	}
		return sName;
	}
	/**
	 * Collects name matches from both books, public first. With hits, the result is a quoted list
	 * starting with '@', such as '@','123','456'; with none, it is sName itself.
	 */
	public String findAddrTel(String sName,UserAddrBook addrBook){
		String sMobile = "";
  	ArrayList result = new ArrayList();
  	addrBook.m_PublicAddress.findAddr(result,sName,"","","");
  	addrBook.m_PersonalAddress.findAddr(result,sName,"","","");
  	if(result.size()>0){
      Address adr=null;
      StringBuffer sbMobile = new StringBuffer();
      sbMobile.append("'@'");
      for(int k=0;k<result.size();k++){
      	adr = (Address)result.get(k);
        sbMobile.append(",'"+adr.Telephone+"'");
      }
      sMobile = sbMobile.toString();
    }else sMobile = sName;
    return sMobile;
	}
}
