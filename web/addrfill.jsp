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
			out.print("<li><a href=\"address?action=filljsp&foldertype=" + type + "&curfoldertype=" + type + "&folderid="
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
	StringBuilder all = new StringBuilder();
	for (Object o : addrs) {
		Address ad = (Address) o;
		if (ad.Telephone != null && ad.Telephone.length() > 0)
			all.append(all.length() > 0 ? ";" : "").append(ad.Telephone);
	}
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>选择号码</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>从地址本选择号码</h3>
<table><tr><td valign="top">
<ul>
<li><a href="address?action=filljsp&foldertype=personal&curfoldertype=personal&folderid=&showsuball=true">个人地址本</a><ul>
<% if (book != null && book.m_PersonalAddress != null) tree(out, book.m_PersonalAddress, "personal"); %></ul></li>
<li><a href="address?action=filljsp&foldertype=public&curfoldertype=public&folderid=&showsuball=true">公共地址本</a><ul>
<% if (book != null && book.m_PublicAddress != null) tree(out, book.m_PublicAddress, "public"); %></ul></li>
</ul>
</td><td valign="top">
<form action="address" method="post">
<input type="hidden" name="action" value="filljsp"><input type="hidden" name="showtype" value="find">
<input type="hidden" name="foldertype" value="<%= Util.htmlspecialchars(a(request, "foldertype"), false, false) %>">
<input type="hidden" name="curfoldertype" value="<%= Util.htmlspecialchars(a(request, "curfoldertype"), false, false) %>">
姓名 <input type="text" name="name" size="10" value="<%= Util.htmlspecialchars(a(request, "name"), false, false) %>">
邮件 <input type="text" name="email" size="10" value="<%= Util.htmlspecialchars(a(request, "email"), false, false) %>">
手机 <input type="text" name="mobile" size="10" value="<%= Util.htmlspecialchars(a(request, "mobile"), false, false) %>">
电话 <input type="text" name="tel" size="10" value="<%= Util.htmlspecialchars(a(request, "tel"), false, false) %>">
<input type="submit" value="查找">
</form>
<% if (all.length() > 0) { %><p><a href="smsAction?action=Init&telephone=<%= e(all.toString()) %>">发短信给以下全部联系人</a></p><% } %>
<table border="1" cellspacing="0">
<tr><th>姓名</th><th>电话</th><th>单位</th><th></th></tr>
<% for (Object o : addrs) { Address ad = (Address) o; %>
<tr><td><%= Util.htmlspecialchars(ad.Name, false, false) %></td><td><%= Util.htmlspecialchars(ad.Telephone, false, false) %></td>
<td><%= Util.htmlspecialchars(ad.Organization, false, false) %></td>
<td><a href="smsAction?action=Init&telephone=<%= e(ad.Telephone) %>">发短信</a></td></tr>
<% } %>
</table>
</td></tr></table>
</body>
</html>
