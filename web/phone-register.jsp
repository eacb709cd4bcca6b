<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="cn.alvarex.util.Util" %>
<%!
	String v(HttpServletRequest request, String name) {
		Object o = request.getAttribute(name);
		return o == null ? "" : Util.htmlspecialchars(o.toString(), false, false);
	}
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>手机注册</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>手机注册</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:blue"><%= v(request, "message") %></p><% } %>
<% if (request.getAttribute("info") != null) { %><p style="color:green"><%= v(request, "info") %></p><% } %>
<% if (request.getAttribute("error") != null) { %><p style="color:red"><%= v(request, "error") %></p><% } %>
<form action="device-config" method="post">
<input type="hidden" name="action" value="regPhoneDevice">
<input type="hidden" name="phoneNo" value="<%= v(request, "phoneNo") %>">
<table>
<tr><td>手机号码</td><td><%= v(request, "phoneNo") %></td></tr>
<tr><td>序列号</td><td><input type="text" name="serialnum" size="40" value="<%= v(request, "serialnum") %>"></td></tr>
<tr><td>注册码</td><td><input type="text" name="regcode" size="60" value="<%= v(request, "regcode") %>"></td></tr>
<tr><td></td><td><input type="submit" value="注册"></td></tr>
</table>
</form>
<p><a href="device-config?action=refreshTest">返回列表</a></p>
</body>
</html>
