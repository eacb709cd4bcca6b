<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% User u = (User) request.getAttribute("user"); if (u == null) u = new User(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>修改用户</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>修改用户</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<form action="systemManager" method="post" target="result">
<input type="hidden" name="action" value="modifyUser">
<input type="hidden" name="userId" value="<%= Util.htmlspecialchars(u.getUserId(), false, false) %>">
<table>
<tr><td>用户名</td><td><%= Util.htmlspecialchars(u.getUserId(), false, false) %></td></tr>
<tr><td>密码</td><td><input type="password" name="password" value="<%= Util.htmlspecialchars(u.getPassword(), false, false) %>"></td></tr>
<tr><td>描述</td><td><input type="text" name="userDesc" value="<%= Util.htmlspecialchars(u.getUserDesc(), false, false) %>"></td></tr>
<tr><td></td><td><input type="submit" value="保存"></td></tr>
</table>
</form>
<iframe name="result" width="600" height="60"></iframe>
<p><a href="systemManager?action=userList&pageIndex=1">返回用户列表</a></p>
</body>
</html>
