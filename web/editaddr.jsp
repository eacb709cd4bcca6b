<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.addressbook.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.*" %>
<%!
	String p(HttpServletRequest request, String name) {
		String s = request.getParameter(name);
		return s == null ? "" : s;
	}
	String h(String s) {
		return Util.htmlspecialchars(s, false, false);
	}
	void folders(JspWriter out, AddressFolder f, String selected) throws java.io.IOException {
		for (Object o : f.alAddressFolder) {
			AddressFolder c = (AddressFolder) o;
			String id = c.getFullId();
			out.print("<option value=\"" + h(id) + "\"" + (id.equals(selected) ? " selected" : "") + ">" + h(id) + " " + h(c.m_FolderName) + "</option>");
			folders(out, c, selected);
		}
	}
%>
<%
	String foldertype = p(request, "foldertype");
	if (foldertype.length() == 0) foldertype = "personal";
	String curfoldertype = p(request, "curfoldertype");
	if (curfoldertype.length() == 0) curfoldertype = foldertype;
	String folderid = p(request, "folderid");
	String addressid = p(request, "addressid");
	String showsuball = p(request, "showsuball");
	if (showsuball.length() == 0) showsuball = "false";
	User user = (User) session.getAttribute("user");
	AddressList al = null;
	if (user != null)
		al = "public".equals(foldertype) ? user.getAddrBook().m_PublicAddress : user.getAddrBook().m_PersonalAddress;
	Address ad = al == null ? null : al.findAddress_idid(addressid, folderid);
	if (ad == null) ad = new Address();
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>联系人</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3><%= addressid.length() == 0 ? "新建联系人" : "修改联系人" %></h3>
<% if (request.getAttribute("status") != null) { %><p style="color:red"><%= h(request.getAttribute("status").toString()) %></p><% } %>
<form action="address" method="post">
<input type="hidden" name="action" value="edit">
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>">
<input type="hidden" name="curfoldertype" value="<%= h(curfoldertype) %>">
<input type="hidden" name="showsuball" value="<%= h(showsuball) %>">
<input type="hidden" name="addressid" value="<%= h(addressid) %>">
<input type="hidden" name="oldaddressid" value="<%= h(addressid) %>">
<input type="hidden" name="oldfolderid" value="<%= h(folderid) %>">
<input type="hidden" name="s_name" value=""><input type="hidden" name="s_email" value=""><input type="hidden" name="s_tel" value="">
<table>
<tr><td>文件夹</td><td><select name="folderid"><option value="">/</option><% if (al != null) folders(out, al, folderid); %></select></td></tr>
<tr><td>姓名</td><td><input type="text" name="name" value="<%= h(ad.Name) %>"></td></tr>
<tr><td>电话</td><td><input type="text" name="telephone" value="<%= h(ad.Telephone) %>"></td></tr>
<tr><td>邮件</td><td><input type="text" name="email" value="<%= h(ad.EmailAddress) %>"></td></tr>
<tr><td>单位</td><td><input type="text" name="organization" value="<%= h(ad.Organization) %>"></td></tr>
<tr><td>部门</td><td><input type="text" name="department" value="<%= h(ad.Department) %>"></td></tr>
<tr><td>地址</td><td><input type="text" name="address" value="<%= h(ad.Address) %>"></td></tr>
<tr><td>邮编</td><td><input type="text" name="postalcode" value="<%= h(ad.Postalcode) %>"></td></tr>
<tr><td>职务</td><td><input type="text" name="employment" value="<%= h(ad.Employment) %>"></td></tr>
<tr><td>排序</td><td><input type="text" name="orderrule" value="<%= h(ad.Orderrule) %>"></td></tr>
<tr><td></td><td><input type="submit" value="保存"></td></tr>
</table>
</form>
<p><a href="address?action=forwardjsp&foldertype=<%= h(foldertype) %>&curfoldertype=<%= h(curfoldertype) %>&folderid=<%= java.net.URLEncoder.encode(folderid, "UTF-8") %>&showsuball=<%= h(showsuball) %>">返回地址本</a></p>
</body>
</html>
