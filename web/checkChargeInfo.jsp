<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.jdsmsserver.web.Record,cn.alvarex.util.Util" %>
<%
	Page p = (Page) request.getAttribute("page");
	if (p == null) p = new Page();
	String userId = request.getAttribute("userId") == null ? "" : request.getAttribute("userId").toString();
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>充值记录</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>充值记录</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<form action="systemManager" method="post">
<input type="hidden" name="action" value="showChargeInfo"><input type="hidden" name="pageIndex" value="1">
用户名 <input type="text" name="userId" value="<%= Util.htmlspecialchars(userId, false, false) %>"> (空为全部) <input type="submit" value="查询">
</form>
<table border="1" cellspacing="0">
<tr><th>用户名</th><th>充值条数</th><th>充值时间</th></tr>
<% for (Object o : p.getData()) { Record r = (Record) o; %>
<tr><td><%= Util.htmlspecialchars(r.getUserId(), false, false) %></td><td><%= r.getAddNumber() %></td><td><%= Util.htmlspecialchars(r.getAddTime(), false, false) %></td></tr>
<% } %>
</table>
<p>共 <%= p.getTotalNum() %> 条, 第 <%= p.getPageIndex() %>/<%= p.getPageNum() %> 页
<% for (int i = 1; i <= p.getPageNum(); i++) { %> <a href="systemManager?action=showChargeInfo&pageIndex=<%= i %>&userId=<%= java.net.URLEncoder.encode(userId, "UTF-8") %>"><%= i %></a><% } %></p>
</body>
</html>
