<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>登录</title></head>
<body>
<h3>短信服务器登录</h3>
<% if (request.getAttribute("error") != null) { %>
<p style="color:red"><%= request.getAttribute("error") %></p>
<% } %>
<form action="login" method="post">
<table>
<tr><td>用户名</td><td><input type="text" name="userId"></td></tr>
<tr><td>密码</td><td><input type="password" name="password"></td></tr>
<tr><td>验证码</td><td><input type="text" name="code" size="6"> <img src="captcha" alt="验证码"></td></tr>
<tr><td></td><td><input type="submit" value="登录"></td></tr>
</table>
</form>
</body>
</html>
