<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,java.net.URLEncoder,cn.alvarex.addressbook.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.*" %>
<%!
	String a(HttpServletRequest request, String name) {
		Object o = request.getAttribute(name);
		return o == null ? "" : o.toString();
	}
	String e(String s) throws java.io.IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
	void tree(JspWriter out, AddressFolder f, String type) throws java.io.IOException {
		for (Object o : f.alAddressFolder) {
			AddressFolder c = (AddressFolder) o;
			out.print("<li><a href=\"address?action=forwardjsp&foldertype=" + type + "&curfoldertype=" + type + "&folderid="
					+ e(c.getFullId()) + "\">" + Util.htmlspecialchars(c.m_FolderName, false, false) + "</a><ul>");
			tree(out, c, type);
			out.print("</ul></li>");
		}
	}
%>
<%
	User user = (User) session.getAttribute("user");
	UserAddrBook book = user == null ? null : user.getAddrBook();
	List addrs = (List) request.getAttribute("addrs");
	if (addrs == null) addrs = new ArrayList();
	String foldertype = a(request, "foldertype");
	String curfoldertype = a(request, "curfoldertype");
	String folderid = a(request, "folderid");
	String showsuball = a(request, "showsuball");
	boolean editable = "true".equals(a(request, "tempEditable"));
	String q = "&foldertype=" + e(foldertype) + "&curfoldertype=" + e(curfoldertype) + "&folderid=" + e(folderid) + "&showsuball=" + e(showsuball);
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>地址本</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>地址本</h3>
<% if (request.getAttribute("status") != null) { %><p style="color:blue"><%= Util.htmlspecialchars(a(request, "status"), false, false) %></p><% } %>
<table><tr><td valign="top">
<ul>
<li><a href="address?action=forwardjsp&foldertype=personal&curfoldertype=personal&folderid=&showsuball=true">个人地址本</a><ul>
<% if (book != null && book.m_PersonalAddress != null) tree(out, book.m_PersonalAddress, "personal"); %></ul></li>
<li><a href="address?action=forwardjsp&foldertype=public&curfoldertype=public&folderid=&showsuball=true">公共地址本</a><ul>
<% if (book != null && book.m_PublicAddress != null) tree(out, book.m_PublicAddress, "public"); %></ul></li>
</ul>
</td><td valign="top">
<form action="address" method="post">
<input type="hidden" name="action" value="forwardjsp"><input type="hidden" name="showtype" value="find">
<input type="hidden" name="foldertype" value="<%= Util.htmlspecialchars(foldertype, false, false) %>">
<input type="hidden" name="curfoldertype" value="<%= Util.htmlspecialchars(curfoldertype, false, false) %>">
姓名 <input type="text" name="s_name" size="10" value="<%= Util.htmlspecialchars(a(request, "sname"), false, false) %>">
邮件 <input type="text" name="s_email" size="10" value="<%= Util.htmlspecialchars(a(request, "semail"), false, false) %>">
手机 <input type="text" name="s_mobile" size="10">
电话 <input type="text" name="s_tel" size="10" value="<%= Util.htmlspecialchars(a(request, "stel"), false, false) %>">
<input type="submit" value="查找">
</form>
<p><a href="address?action=forwardeditjsp&addressid=&editable=true<%= q %>">新建联系人</a> |
<a href="address?action=outaddr&format=xml&charset=UTF-8<%= q %>">导出XML</a> |
<a href="address?action=outaddr&format=csv&charset=GBK<%= q %>">导出CSV</a> |
<a href="inaddr.jsp?action=inaddr<%= q %>">导入</a></p>
<form action="address" method="post">
<input type="hidden" name="action" value="saveOrder">
<input type="hidden" name="foldertype" value="<%= Util.htmlspecialchars(foldertype, false, false) %>">
<input type="hidden" name="curfoldertype" value="<%= Util.htmlspecialchars(curfoldertype, false, false) %>">
<input type="hidden" name="folderid" value="<%= Util.htmlspecialchars(folderid, false, false) %>">
<input type="hidden" name="showsuball" value="<%= Util.htmlspecialchars(showsuball, false, false) %>">
<input type="hidden" name="s_name" value="<%= Util.htmlspecialchars(a(request, "sname"), false, false) %>">
<input type="hidden" name="s_email" value="<%= Util.htmlspecialchars(a(request, "semail"), false, false) %>">
<input type="hidden" name="s_tel" value="<%= Util.htmlspecialchars(a(request, "stel"), false, false) %>">
<table border="1" cellspacing="0">
<tr><th>姓名</th><th>电话</th><th>邮件</th><th>单位</th><th>部门</th><th>排序</th><th></th></tr>
<% for (Object o : addrs) { Address ad = (Address) o;
	String parent = ad.m_parentFolder == null ? "" : ad.m_parentFolder.getFullId(); %>
<tr><td><%= Util.htmlspecialchars(ad.Name, false, false) %></td><td><%= Util.htmlspecialchars(ad.Telephone, false, false) %></td>
<td><%= Util.htmlspecialchars(ad.EmailAddress, false, false) %></td><td><%= Util.htmlspecialchars(ad.Organization, false, false) %></td>
<td><%= Util.htmlspecialchars(ad.Department, false, false) %></td>
<td><input type="text" name="ruleNum_<%= Util.htmlspecialchars(ad.m_id, false, false) %>" size="4" value="<%= Util.htmlspecialchars(ad.Orderrule, false, false) %>"></td>
<td><a href="smsAction?action=Init&telephone=<%= e(ad.Telephone) %>">发短信</a>
<% if (editable) { %>
<a href="address?action=forwardeditjsp&editable=true&addressid=<%= e(ad.m_id) %>&foldertype=<%= e(foldertype) %>&curfoldertype=<%= e(curfoldertype) %>&folderid=<%= e(parent) %>&showsuball=<%= e(showsuball) %>">修改</a>
<a href="address?action=del&addressid=<%= e(ad.getFullId()) %><%= q %>">删除</a>
<% } %></td></tr>
<% } %>
</table>
<% if (editable) { %><input type="submit" value="保存排序"><% } %>
</form>
</td></tr></table>
</body>
</html>
