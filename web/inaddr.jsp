<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="cn.alvarex.util.Util" %>
<%!
	String p(HttpServletRequest request, String name) {
		String s = request.getParameter(name);
		return Util.htmlspecialchars(s == null ? "" : s, false, false);
	}
%>
<%
	String curfoldertype = p(request, "curfoldertype");
	if (curfoldertype.length() == 0) curfoldertype = "personal";
	String foldertype = p(request, "foldertype");
	if (foldertype.length() == 0) foldertype = curfoldertype;
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>导入地址本</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>导入地址本</h3>
<% if (request.getAttribute("status") != null) { %><p style="color:red"><%= Util.htmlspecialchars(request.getAttribute("status").toString(), false, false) %></p><% } %>
<form action="address?action=inaddr" method="post" enctype="multipart/form-data" accept-charset="UTF-8">
<input type="hidden" name="curfoldertype" value="<%= curfoldertype %>">
<input type="hidden" name="foldertype" value="<%= foldertype %>">
<input type="hidden" name="folderid" value="<%= p(request, "folderid") %>">
<table>
<tr><td>文件</td><td><input type="file" name="file"></td></tr>
<tr><td>格式</td><td><select name="inoutformat"><option value="xml">XML</option><option value="csv">CSV (Outlook)</option><option value="xml_rtx">RTX XML</option></select></td></tr>
<tr><td>文件编码</td><td><select name="incharset"><option value="GBK">GBK</option><option value="UTF-8">UTF-8</option></select></td></tr>
<tr><td>导入方式</td><td><select name="intype"><option value="add">添加</option><option value="replace">替换</option></select></td></tr>
<tr><td></td><td><input type="submit" value="导入"></td></tr>
</table>
</form>
<p><a href="address?action=forwardjsp&foldertype=<%= foldertype %>&curfoldertype=<%= curfoldertype %>">返回地址本</a></p>
</body>
</html>
