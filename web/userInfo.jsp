<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% Page p = (Page) request.getAttribute("page"); if (p == null) p = new Page(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>导出文件</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>导出文件</h3>
<table border="1" cellspacing="0">
<tr><th>文件名</th><th>创建日期</th><th>大小(KB)</th><th></th></tr>
<% for (Object o : p.getData()) { LogBean b = (LogBean) o; String n = java.net.URLEncoder.encode(b.getName(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(b.getName(), false, false) %></td><td><%= Util.htmlspecialchars(b.getCreatedate(), false, false) %></td><td><%= b.getLogsize() %></td>
<td><a href="userInfo?action=download&download=<%= n %>">下载</a> <a href="userInfo?action=delete&file=<%= n %>">删除</a></td></tr>
<% } %>
</table>
<p>共 <%= p.getTotalNum() %> 个文件, 第 <%= p.getPageIndex() %>/<%= p.getPageNum() %> 页
<% for (int i = 1; i <= p.getPageNum(); i++) { %> <a href="userInfo?action=init&pageIndex1=<%= i %>"><%= i %></a><% } %></p>
</body>
</html>
