/*
 * Serves the web address-book actions: listing the contacts of a public or personal folder tree or
 * a search result, editing, deleting, importing and exporting entries, and saving their sort
 * order. Listing reads the UserAddrBook held by the session user, flattens the list of address
 * lists it fills, sorts it and forwards to a JSP with the request parameters echoed back as
 * attributes. Edit and delete load an AddressList themselves: the public one from CachePool, keyed
 * by the address.xml path and its modification time, and the personal one freshly initialised for
 * the user. Import parses an uploaded multipart file into a temporary AddressList and grafts or
 * merges it into the session book, while saveOrder writes order values straight into the session
 * book's entries. Every outcome sets a localized status or error text and forwards, usually back
 * to the forwardjsp action.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.addressbook.Address;
import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;
import cn.alvarex.addressbook.AddressRuleComparator;
import cn.alvarex.cache.CachePool;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.util.GetFile;
import cn.alvarex.util.Logger;
import cn.alvarex.util.MultipartRequest;
import cn.alvarex.util.SysConts;
import cn.alvarex.util.UserAddrBook;
import cn.alvarex.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 地址本操作
 */
public class AddressBookAction extends WebAction
{

	/**
	 * Builds the address list page. Missing parameters default to the personal tree, an empty
	 * folder id, no subfolders and empty search terms, so the later equals calls never see null;
	 * only showtype may stay null.
	 */
	public void forwardjsp(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// 返回页面addrlist.jsp,getadress

		request.setCharacterEncoding("UTF8");

		String foldertype = request.getParameter("foldertype");
		if (foldertype == null)
			foldertype = "personal";

		String curfoldertype = request.getParameter("curfoldertype");
		if (curfoldertype == null)
			curfoldertype = "personal";

		String folderid = request.getParameter("folderid");
		if (folderid == null)
			folderid = "";

		String showsuball = request.getParameter("showsuball");
		if (showsuball == null)
			showsuball = "false";

		String sname = request.getParameter("s_name");
		if (sname == null)
			sname = "";

		String semail = request.getParameter("s_email");
		if (semail == null)
			semail = "";

		String smobile = request.getParameter("s_mobile");
		if (smobile == null)
			smobile = "";

		String stel = request.getParameter("s_tel");
		if (stel == null)
			stel = "";

		String showtype = request.getParameter("showtype");

		// The session is created if absent, so a first visit reaches the null check below instead
		// of failing here.
		User user = (User) request.getSession(true).getAttribute("user");

		// Without a logged-in user the request goes to error.jsp with errCode 1 and the method
		// stops before touching any address book.
		if (user == null)
		{
			request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_return_login_page"));
			request.setAttribute("errCode", new Integer(1));
			request.getRequestDispatcher("error.jsp").forward(request, response);
			// 返回登录页面
			return;
		}

		String username = user.getUserId();
		UserAddrBook addr = user.getAddrBook();

		AddressList al = null;
		// Editable only when foldertype and curfoldertype agree and are both "personal" or both
		// "public"; for example foldertype=public with curfoldertype=personal leaves "false".
		String tempEditable = "false";
		if (foldertype.equals("personal") && curfoldertype.equals("personal"))
		{
			tempEditable = "true";

		}
		if (foldertype.equals("public") && curfoldertype.equals("public"))
		{
			tempEditable = "true";

		}

		AddressFolder af = null;
		// Holds ArrayLists of Address, one per entry, which is why the loop below casts each
		// element to ArrayList.
		ArrayList al2 = new ArrayList();
		ArrayList addrs = null;

		// Search mode adds the single list returned by findAddr; the folder type and folder id are
		// then ignored.
		if ("find".equals(showtype))
		{
			al2.add(addr.findAddr(sname, semail, smobile, stel));
		}
		else
		{
			if (foldertype.equals("public"))
				al = addr.m_PublicAddress;
			else
				al = addr.m_PersonalAddress;

			// An unknown folder id leaves al2 empty, so the page is shown with no addresses rather
			// than an error.
			af = al.findAddressFolder_id(folderid);
			if (af == null)
				;
			else
			{
				// Only the exact lowercase text "true" asks getAddress to include subfolders.
				if (showsuball.equals("true"))
				{
					af.getAddress(true, al2);
				}
				else
				{
					af.getAddress(false, al2);
				}

			}
		}

		int len = 0;
		len = al2.size();
		ArrayList alAddress = new ArrayList();
		// Flattens the nested lists into one; two sublists of 2 and 3 entries give 5 addresses.
		for (int i = 0; i < len; i++)
		{
			ArrayList SubAl = (ArrayList) al2.get(i);
			int j = 0;
			int SubLen = 0;
			SubLen = SubAl.size();
			for (j = 0; j < SubLen; j++)
			{
				alAddress.add((Address) SubAl.get(j));
			}
		}

		// Uses Address's own natural ordering, unlike filljsp, which sorts with
		// AddressRuleComparator.
		Collections.sort(alAddress);

		request.setAttribute("curfoldertype", curfoldertype);
		request.setAttribute("foldertype", foldertype);
		request.setAttribute("folderid", folderid);
		request.setAttribute("showsuball", showsuball);
		request.setAttribute("username", username);
		request.setAttribute("showtype", showtype);
		request.setAttribute("tempEditable", tempEditable);
		request.setAttribute("sname", sname);
		request.setAttribute("stel", stel);
		request.setAttribute("semail", semail);
		// The JSP receives the flattened, sorted list, not the nested al2.
		request.setAttribute("addrs", alAddress);

		request.setAttribute("semail", semail);
		findForward("addrlist.jsp", true, request, response);
	}

	/**
	 * Same collection logic as forwardjsp, but for addrfill.jsp: search terms come from name,
	 * email, mobile and tel instead of the s_ parameters, and the result is sorted by
	 * AddressRuleComparator.
	 */
	public void filljsp(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// 返回页面addrfill.jsp,getadress
		request.setCharacterEncoding("UTF8");

		String foldertype = request.getParameter("foldertype");
		if (foldertype == null)
			foldertype = "personal";

		String curfoldertype = request.getParameter("curfoldertype");
		if (curfoldertype == null)
			curfoldertype = "personal";

		String folderid = request.getParameter("folderid");
		if (folderid == null)
			folderid = "";

		String showsuball = request.getParameter("showsuball");
		if (showsuball == null)
			showsuball = "false";

		String name = request.getParameter("name");
		if (name == null)
			name = "";

		String email = request.getParameter("email");
		if (email == null)
			email = "";

		String mobile = request.getParameter("mobile");
		if (mobile == null)
			mobile = "";

		String tel = request.getParameter("tel");
		if (tel == null)
			tel = "";

		String showtype = request.getParameter("showtype");

		User user = (User) request.getSession(true).getAttribute("user");
		String username = user.getUserId();
		UserAddrBook addr = user.getAddrBook();

		AddressList al = null;
		String tempEditable = "false";
		if (foldertype.equals("personal") && curfoldertype.equals("personal"))
		{
			tempEditable = "true";

		}
		if (foldertype.equals("public") && curfoldertype.equals("public"))
		{
			tempEditable = "true";

		}

		AddressFolder af = null;

		ArrayList al2 = new ArrayList();
		ArrayList addrs = null;

		if ("find".equals(showtype))
		{
			al2.add(addr.findAddr(name, email, mobile, tel));
		}
		else
		{
			if (foldertype.equals("public"))
				al = addr.m_PublicAddress;
			else
				al = addr.m_PersonalAddress;

			af = al.findAddressFolder_id(folderid);
			if (af == null)
				;
			else
			{
				if (showsuball.equals("true"))
				{
					af.getAddress(true, al2);
				}
				else
				{
					af.getAddress(false, al2);
				}

			}
		}

		ArrayList SubAl = null;
		int len = 0;
		len = al2.size();
		ArrayList alAddress = new ArrayList();
		AddressRuleComparator comp = new AddressRuleComparator();
		for (int i = 0; i < len; i++)
		{
			SubAl = (ArrayList) al2.get(i);
			int j = 0;
			int SubLen = 0;
			SubLen = SubAl.size();
			for (j = 0; j < SubLen; j++)
			{
				alAddress.add((Address) SubAl.get(j));
			}
		}
		// Sorting is skipped for an empty result; a single entry needs no ordering either way.
		if (alAddress.size() > 0)
			Collections.sort(alAddress, comp);

		request.setAttribute("curfoldertype", curfoldertype);
		request.setAttribute("foldertype", foldertype);
		request.setAttribute("folderid", folderid);
		request.setAttribute("showsuball", showsuball);
		request.setAttribute("showtype", showtype);
		request.setAttribute("name", name);
		request.setAttribute("email", email);
		request.setAttribute("mobile", mobile);
		request.setAttribute("tel", tel);
		request.setAttribute("addrs", alAddress);
		findForward("addrfill.jsp", true, request, response);
	}

	/**
	 * Re-enters forwardjsp through the /address path in search mode, so the s_ parameters of this
	 * same request become the search terms.
	 */
	public void forwardfindjsp(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		findForward("/address?action=forwardjsp&showtype=find", true, request, response);
	}

	public void forwardeditjsp(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		findForward("editaddr.jsp", true, request, response);
	}

	public void addressbookList()
	{
		// list

	}

	/**
	 * Creates or updates one address in the public or personal list, then returns to the listing
	 * or, on any failure, back to the edit page.
	 */
	public void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// update && save
		User user = (User) request.getSession(true).getAttribute("user");
		String username = user.getUserId();
		String errCode = "";
		// An empty user id is turned into null before it is passed to init and stored on the
		// address.
		if (username.equals(""))
			username = null;

		String foldertype = request.getParameter("foldertype");

		String curfoldertype = request.getParameter("curfoldertype");
		if (curfoldertype == null)
			curfoldertype = "personal";
		String showsuball = request.getParameter("showsuball");
		if (showsuball == null)
			showsuball = "false";

		String name = request.getParameter("name");
		String addressid = request.getParameter("addressid");
		if (addressid == null)
			addressid = "";

		String oldaddressid = request.getParameter("oldaddressid");
		if (oldaddressid == null)
			oldaddressid = "";

		String folderid = request.getParameter("folderid");
		// An empty folder id means the root folder "/"; the same mapping is applied to oldfolderid
		// below.
		if (folderid.equals(""))
			folderid = "/";

		String oldfolderid = request.getParameter("oldfolderid");
		if (oldfolderid.equals(""))
			oldfolderid = "/";

		// Uses oldaddressid so a rejected edit reopens the entry the user started from, with
		// editing enabled.
		String returnurl = "editaddr.jsp?" + "foldertype=" + foldertype + "&curfoldertype=" + curfoldertype
				+ "&folderid=" + folderid + "&showsuball=" + showsuball + "&addressid=" + oldaddressid
				+ "&editable=" + "true";

		// Validation runs in order: folder types first, then a non-empty name; each failure stops
		// before any list is loaded.
		if (foldertype.equals("") || curfoldertype.equals(""))
		{
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_operate_the_address_book"));
			findForward(returnurl, true, request, response);
			return;
		}
		if (name.equals(""))
		{
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_the_name_in_the_address_book_can\u2019t_be_empty"));
			findForward(returnurl, true, request, response);
			return;
		}
		AddressList al = null;

		// The public list comes from the cache when address.xml exists; if the file is absent or
		// the cache yields null, a new public list is initialised. A personal list is always
		// freshly initialised for the user rather than taken from the session book.
		if (foldertype.equals("public"))
		{
			String strTmp = "";
			String strPath = JDSMSServer.getInstance().getAddressBookPath();
			strPath += SysConts.FILE_SEPARATOR;
			strTmp = strPath + "address.xml";
			File file = new File(strTmp);
			if (file.exists())
			{
				al = (AddressList) CachePool.m_cmPublicAddrBook.getCacheObj(strTmp, file.lastModified());
			}

			if (al == null)
			{
				al = new AddressList();
				al.init(null, null, "public");
			}
		}
		else
		{
			// personal
			al = new AddressList();
			al.init(null, username, "personal");
		}

		Address addr = null;
		boolean addnew = false;

		// A different address with the same name in this folder blocks the save; finding the entry
		// that has the submitted id itself lets an unchanged name pass.
		addr = al.findAddress_idname(name, folderid);
		if (addr != null && !addr.m_id.equals(addressid))
		{
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_this_address_has_already_existed"));
			findForward(returnurl, true, request, response);
			return;
		}

		// No entry with this id in the folder means an addition; the new Address gets its id only
		// just before it is added.
		addr = al.findAddress_idid(addressid, folderid);
		if (addr == null)
		{
			addnew = true;
			addr = new Address();
			addr.Name = name;
		}

		// Any folder type other than "public" is stored as personal.
		if (foldertype.equals("public"))
			addr.m_foldertype = "public";
		else
			addr.m_foldertype = "personal";

		addr.Name = name;
		addr.username = username;
		// Every detail field is passed through Util.formatRequest before it is stored.
		addr.Telephone = Util.formatRequest(request.getParameter("telephone"));
		addr.EmailAddress = Util.formatRequest(request.getParameter("email"));
		addr.Organization = Util.formatRequest(request.getParameter("organization"));
		addr.Department = Util.formatRequest(request.getParameter("department"));
		addr.Address = Util.formatRequest(request.getParameter("address"));
		addr.Postalcode = Util.formatRequest(request.getParameter("postalcode"));
		addr.Employment = Util.formatRequest(request.getParameter("employment"));
		addr.Orderrule = Util.formatRequest(request.getParameter("orderrule"));

		try
		{
			if (addnew)
			{

				addr.m_id = AddressList.createId();
				al.addAddress_id(addr, folderid);
			}
			// Saving covers both cases: an existing entry was changed in place, a new one was
			// added just above.
			al.save();
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_operate_the_address_book_successfully"));

			// 查找
			String sname = request.getParameter("s_name");
			String semail = request.getParameter("s_email");
			String stel = request.getParameter("s_tel");
			// After a successful save the listing opens in search mode if any s_ term is
			// non-blank, and shows oldfolderid, the folder the user came from.
			if (sname.trim().equals("") && semail.trim().equals("") && stel.trim().equals(""))
			{
				findForward("/address?action=forwardjsp&showsuball=" + showsuball + "&curfoldertype="
						+ curfoldertype + "&foldertype=" + foldertype + "&folderid=" + oldfolderid, true,
						request, response);
			}
			else
			{
				findForward("/address?action=forwardjsp&showtype=find&showsuball=" + showsuball
						+ "&curfoldertype=" + curfoldertype + "&foldertype=" + foldertype + "&folderid="
						+ oldfolderid, true, request, response);
			}
		}
		catch (Exception e)
		{
			// Any failure while adding, saving or forwarding is logged and sends the user back to
			// the edit page with a failure status.
			Logger.getInstance().logError("地址本操作失败", e, null);
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_operate_the_address_book"));
			findForward(returnurl, true, request, response);
			return;
		}
	}

	/**
	 * Deletes one or more addresses by id and always returns to the listing, with a success or
	 * failure status.
	 */
	public void del(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// delete
		String returnurl = "";
		try
		{

			String addressid = Util.formatRequest(request.getParameter("addressid"));
			String foldertype = request.getParameter("foldertype");
			String showsuball = request.getParameter("showsuball");
			if (showsuball == null)
				showsuball = "false";
			User user = (User) request.getSession(true).getAttribute("user");
			String username = user.getUserId();
			if (username == null)
				username = "";
			String curfoldertype = Util.formatRequest(request.getParameter("curfoldertype"));
			String folderid = Util.formatRequest(request.getParameter("folderid"));

			// Built before the validation step so both the early return and the catch block can
			// forward back to the same listing.
			returnurl = "/address?action=forwardjsp&foldertype=" + foldertype + "&curfoldertype="
					+ curfoldertype + "&folderid=" + folderid + "&showsuball=" + showsuball;

			if (foldertype.equals(""))
			{
				request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
						"settings.address_failed_to_operate_the_address_book"));
				findForward(returnurl, true, request, response);
				return;
			}

			if (username.equals(""))
				username = null;

			AddressList al = null;

			if (foldertype.equals("public"))
			{
				String strTmp = "";
				String strPath = JDSMSServer.getInstance().getAddressBookPath();
				strPath += SysConts.FILE_SEPARATOR;
				strTmp = strPath + "address.xml";
				File file = new File(strTmp);
				if (file.exists())
				{
					al = (AddressList) CachePool.m_cmPublicAddrBook.getCacheObj(strTmp, file.lastModified());
				}

				if (al == null)
				{
					al = new AddressList();
					al.init(null, null, "public");
				}
			}
			else
			{
				al = new AddressList();
				al.init(null, username, "personal");
			}

			// Ids are separated by semicolons, so "a;b" deletes a and b. split never returns null
			// and an empty addressid yields one empty element, so delAddress_id is still called
			// once and the list is saved.
			String sids[] = addressid.split(";");
			if (sids != null && sids.length > 0)
			{
				for (int i = 0; i < sids.length; i++)
				{
					al.delAddress_id(sids[i]);
				}
				al.save();
			}

			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_delete_the_address_book_successfully"));
			findForward(returnurl, true, request, response);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_operate_the_address_book"));
			findForward(returnurl, true, request, response);
		}
	}

	public void outaddr(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// Export is handled entirely by GetFile.getfile, which receives the raw request and
		// response.
		GetFile.getfile(request, response);
	}

	/**
	 * Imports an uploaded address file in two phases: the first reads the multipart form and
	 * checks the file, the second parses it and writes it into the session user's book.
	 */
	public void inaddr(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// 导入地址本

		String returnurl = "";
		String serverTempPath = JDSMSServer.getInstance().getServerTempPath();
		String filepath = "";
		String filename = "";
		String path = "";
		User user = (User) request.getSession(true).getAttribute("user");
		String curfoldertype;
		File f;
		String foldertype;
		String folderid;
		String inoutformat;
		String incharset;
		String intype;

		try
		{
			// Parameters must be read from the multipart wrapper, because the form body is
			// multipart rather than ordinary request parameters.
			MultipartRequest multi = new MultipartRequest(request, serverTempPath, -1);

			curfoldertype = multi.getParameter("curfoldertype");
			if (curfoldertype == null)
				curfoldertype = "personal";
			// Set only after curfoldertype is known; an exception before this point forwards to
			// the empty returnurl.
			returnurl = "inaddr.jsp?curfoldertype=" + curfoldertype;
			Enumeration files = multi.getFileNames();
			f = null;
			String name = null;
			// Only the first uploaded file is imported; any others are ignored.
			if (files.hasMoreElements())
			{
				name = (String) files.nextElement();
				f = multi.getFile(name);
				filepath = f.getAbsolutePath();
				path = filepath;
			}

			foldertype = multi.getParameter("foldertype");
			if (foldertype == null)
				foldertype = "personal";

			folderid = multi.getParameter("folderid");
			if (folderid == null)
				folderid = "/";

			// Defaults are the xml format, GBK text encoding and add (merge) mode.
			inoutformat = multi.getParameter("inoutformat");
			if (inoutformat == null)
				inoutformat = "xml";

			incharset = multi.getParameter("incharset");
			if (incharset == null)
				incharset = "GBK";

			intype = multi.getParameter("intype");
			if (intype == null)
				intype = "add";

			// A missing upload or one whose stored file no longer exists ends the import with a
			// failure status.
			if (f == null || !f.exists())
			{
				request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
						"settings.address_failed_to_import_the_address_book"));
				findForward(returnurl, true, request, response);
				return;
			}

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_import_the_address_book"));
			findForward(returnurl, true, request, response);
			return;
		}

		try
		{
			AddressList al = new AddressList();
			filename = f.getPath();
			String filec = "address.xml";

			UserAddrBook addr = user.getAddrBook();
			AddressFolder af = null;
			{
				// The format picks the parser; a value matching none of xml, csv or xml_rtx leaves
				// al as constructed and the import goes on with it.
				if (inoutformat.equals("xml"))
				{
					al.m_ShortFileName = filec;
					if (foldertype.equals("public"))
					{
						al.m_foldertype = "public";
						al.initfromfile(null, null, path, "public");
					}
					else
					{
						al.m_foldertype = "personal";
						al.initfromfile(null, user.getUserId(), path, "personal");
					}
				}
				else if (inoutformat.equals("csv"))
				{
					// Alternates an internal field name with the spreadsheet column header it maps
					// to, for example name with 姓名 and email with 电子邮件地址.
					String csvfields = "name|姓名|email|电子邮件地址|telephone|业务电话|postalcode|公司所在地的邮政编码|address|办公地点|employment|职务|organization|公司|department|部门";
					al.m_ShortFileName = filec;
					if (foldertype.equals("public"))
					{
						al.m_foldertype = "public";
						al.initfromOutlookfile(null, null, path, csvfields, incharset);
					}
					else
					{
						al.m_foldertype = "personal";
						al.initfromOutlookfile(null, user.getUserId(), path, csvfields, incharset);
					}
				}
				else if (inoutformat.equals("xml_rtx"))
				{
					al.m_ShortFileName = filec;
					if (foldertype.equals("public"))
					{
						al.m_foldertype = "public";
						al.initfromRTXFile(null, null, path, "public");
					}
					else
					{
						al.m_foldertype = "personal";
						al.initfromRTXFile(null, user.getUserId(), path, "personal");
					}
				}

				File file = null;
				// Replace mode swaps the target folder's address and subfolder lists for the
				// imported ones; a folder id that is not found targets the whole tree's root.
				if (intype.equals("replace"))
				{
					if (foldertype.equals("public"))
					{
						String p = JDSMSServer.getInstance().getAddressBookPath();
						al.m_FilePath = p;
						al.m_File = p + SysConts.FILE_SEPARATOR + filec;
						{
							af = addr.m_PublicAddress.findAddressFolder_id(folderid);
							if (af == null)
								af = addr.m_PublicAddress;

							af.alAddress = al.alAddress;
							af.alAddressFolder = al.alAddressFolder;
							// The session book is saved, not al; al's path fields are only used to
							// name the public cache entry removed below.
							addr.m_PublicAddress.save();
							addr.m_PublicAddress.cleanCachePage();

							System.out.println("公共地址本路径:" + al.m_File);
							// Evicting the address.xml entry makes edit and del reload the public
							// list instead of using the stale cached copy.
							CachePool.m_cmPublicAddrBook.removeCacheObj(al.m_File);
							addr.setFlag(true);
						}
					}
					else
					{
						String p = JDSMSServer.getInstance().getAddressBookPath() + SysConts.FILE_SEPARATOR
								+ user.getUserId();
						al.m_FilePath = p;
						al.m_File = p + SysConts.FILE_SEPARATOR + filec;
						{
							af = addr.m_PersonalAddress.findAddressFolder_id(folderid);
							if (af == null)
								af = addr.m_PersonalAddress;

							af.alAddress = al.alAddress;
							af.alAddressFolder = al.alAddressFolder;

							addr.m_PersonalAddress.save();
							addr.m_PersonalAddress.cleanCachePage();
						}

					}
				}
				else if (intype.equals("add"))
				{
					if (foldertype.equals("public"))
					{
						af = addr.m_PublicAddress.findAddressFolder_id(folderid);
						if (af == null)
							af = addr.m_PublicAddress;

						// Add mode merges the imported entries into the target folder, again
						// falling back to the root when the folder id is unknown.
						al.addAdress(af);
						addr.m_PublicAddress.save();
						addr.m_PublicAddress.cleanCachePage();
					}
					else
					{
						af = addr.m_PersonalAddress.findAddressFolder_id(folderid);
						if (af == null)
							af = addr.m_PersonalAddress;

						al.addAdress(af);
						addr.m_PersonalAddress.save();
						addr.m_PersonalAddress.cleanCachePage();
					}
				}

				// The uploaded temporary file is removed only on this success path; an exception
				// above leaves it in the temp directory.
				f.delete();
			}

			returnurl = "/address?action=forwardjsp&foldertype=" + foldertype + "&curfoldertype="
					+ curfoldertype;
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_import_the_address_book_successfully"));
			findForward(returnurl, true, request, response);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_import_the_address_book"));
			findForward(returnurl, true, request, response);
			return;
		}
	}

	/**
	 * Copies posted sort values onto the addresses of the shown folder and saves the list, then
	 * returns to the listing.
	 */
	public void saveOrder(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		String returnurl = "";
		String foldertype = request.getParameter("foldertype");
		if (foldertype == null)
			foldertype = "personal";

		String showsuball = request.getParameter("showsuball");
		if (showsuball == null)
			showsuball = "false";

		String folderid = request.getParameter("folderid");
		// An empty folder id means the root folder "/".
		if (folderid.equals(""))
			folderid = "/";

		String curfoldertype = request.getParameter("curfoldertype");
		if (curfoldertype == null)
			curfoldertype = "personal";

		returnurl = "/address?action=forwardjsp&foldertype=" + foldertype + "&curfoldertype="
				+ curfoldertype + "&folderid=" + folderid + "&showsuball=" + showsuball;

		String sname = request.getParameter("s_name");
		String stel = request.getParameter("s_tel");
		String semail = request.getParameter("s_email");

		// The listing reopens in search mode if any search term is non-blank.
		if ((sname != null && !sname.trim().equals(""))
				|| (stel != null && !stel.trim().equals(""))
				|| (semail != null && !semail.trim().equals("")))
			returnurl += "&showtype=find";

		User user = (User) request.getSession(true).getAttribute("user");

		UserAddrBook addr = user.getAddrBook();
		AddressList al = null;
		AddressFolder af = null;

		// Works on the session user's book directly, so new values show in later listings without
		// reloading from file.
		if (foldertype.equals("public"))
			al = addr.m_PublicAddress;
		else
			al = addr.m_PersonalAddress;

		Address addtmp = null;

		int len = 0;
		ArrayList al2 = new ArrayList();
		af = al.findAddressFolder_id(folderid);
		if (af == null)
			;
		else
		{
			if (showsuball.equals("true"))
			{
				af.getAddress(true, al2);
			}
			else
			{
				af.getAddress(false, al2);
			}

		}

		ArrayList SubAl = null;
		int i = 0;
		int sublen = 0;
		len = al2.size();
		for (i = 0; i < len; i++)
		{
			String strruleNum = "";
			SubAl = (ArrayList) al2.get(i);

			sublen = SubAl.size();
			for (int j = 0; j < sublen; j++)
			{
				addtmp = (Address) SubAl.get(j);
				// Each address reads its own parameter named ruleNum_ plus its id; ruleNum_15=3
				// sets the Orderrule of address 15 to the formatted "3", while blank or missing
				// values leave the old rule.
				strruleNum = request.getParameter("ruleNum_" + addtmp.m_id);
				if (strruleNum != null && !strruleNum.trim().equals(""))
					addtmp.Orderrule = Util.formatRequest(strruleNum);
			}
		}

		try
		{
			al.save();
		}
		catch (Exception e)
		{
			Logger.getInstance().logError("地址本操作失败", e, null);
			request.setAttribute("status", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
					"settings.address_failed_to_operate_the_address_book"));
			return;
		}
		finally
		{
			// Runs after both success and the catch block's return, so a save failure still lands
			// on the listing, showing the failure status.
			findForward(returnurl, true, request, response);
		}
	}
}
