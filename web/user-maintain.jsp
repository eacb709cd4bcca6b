<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% Page p = (Page) request.getAttribute("page"); if (p == null) p = new Page(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>用户管理</title>
<script type="text/javascript">
function callback(msg, n) { document.getElementById("importResult").innerHTML = msg + " (" + n + ")"; }
</script>
</head>
<body>
<jsp:include page="/header.jsp"/>
<h3>用户管理</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<form action="systemManager" method="post">
<table border="1" cellspacing="0">
<tr><th></th><th>用户名</th><th>描述</th><th>剩余条数</th><th>已分配权限</th><th></th></tr>
<% for (Object o : p.getData()) { User u = (User) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%= Util.htmlspecialchars(u.getUserId(), false, false) %>"></td>
<td><%= Util.htmlspecialchars(u.getUserId(), false, false) %></td><td><%= Util.htmlspecialchars(u.getUserDesc(), false, false) %></td>
<td><%= u.getSurplusNumber() %></td><td><%= u.getFlag() == 1 ? "是" : "否" %></td>
<td><a href="systemManager?action=showModifyUser&userId=<%= java.net.URLEncoder.encode(u.getUserId(), "UTF-8") %>">修改</a>
<a href="systemManager?action=showChargeInfo&pageIndex=1&userId=<%= java.net.URLEncoder.encode(u.getUserId(), "UTF-8") %>">充值记录</a></td></tr>
<% } %>
</table>
<button type="submit" name="action" value="assignPermission">分配权限</button>
<button type="submit" name="action" value="revokePermission">收回权限</button>
<button type="submit" name="action" value="nolimitsend">不限条数</button>
<button type="submit" name="action" value="usersetlimit">限制条数</button>
<button type="submit" name="action" value="delUser">删除用户</button>
</form>
<p>共 <%= p.getTotalNum() %> 个用户, 第 <%= p.getPageIndex() %>/<%= p.getPageNum() %> 页
<% for (int i = 1; i <= p.getPageNum(); i++) { %> <a href="systemManager?action=userList&pageIndex=<%= i %>"><%= i %></a><% } %></p>

<h4>添加用户</h4>
<form action="systemManager" method="post" target="result">
<input type="hidden" name="action" value="addUser"><input type="hidden" name="pageIndex" value="1">
用户名 <input type="text" name="userId"> 密码 <input type="password" name="password"> (字母或数字)
描述 <input type="text" name="userDesc"> <input type="submit" value="添加">
</form>
<h4>用户充值</h4>
<form action="systemManager" method="post" target="result">
<input type="hidden" name="action" value="userChargeUp">
用户名 <input type="text" name="userId"> 充值条数 <input type="text" name="addNumber"> <input type="submit" value="充值">
</form>
<h4>导出 / 导入用户</h4>
<form action="systemManager" method="post" target="result">
<input type="hidden" name="action" value="storeUserInfo"><input type="submit" value="导出用户信息">
<a href="userInfo?action=init&pageIndex1=1">查看导出文件</a>
</form>
<form action="systemManager?action=importUserInfo" method="post" enctype="multipart/form-data" target="result">
<input type="file" name="file"> (.xls, .xlsx) <input type="submit" value="导入用户">
</form>
<p id="importResult"></p>
<iframe name="result" width="600" height="80"></iframe>
<p><a href="systemManager?action=userList&pageIndex=1">刷新列表</a></p>
</body>
</html>
