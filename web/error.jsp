<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>错误</title></head>
<body>
<p style="color:red"><%= request.getAttribute("error") == null ? "" : request.getAttribute("error") %></p>
<% Object errCode = request.getAttribute("errCode");
   if (errCode != null && errCode.toString().equals("1")) { %>
<p><a href="login.jsp">返回登录页面</a></p>
<% } else { %>
<p><a href="smsAction?action=Init">返回首页</a></p>
<% } %>
</body>
</html>
