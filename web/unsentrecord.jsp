<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% Page p = (Page) request.getAttribute("page"); if (p == null) p = new Page(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>待发短信</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>待发短信</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<% if (request.getAttribute("global_info") != null) { %><p style="color:blue"><%= Util.htmlspecialchars(request.getAttribute("global_info").toString(), false, false) %></p><% } %>
<form action="smsAction" method="post">
<table border="1" cellspacing="0">
<tr><th></th><th>编号</th><th>接收号码</th><th>姓名</th><th>内容</th><th>端口</th><th>状态</th><th>创建时间</th></tr>
<% for (Object o : p.getData()) { OutMessage m = (OutMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%= m.getId() %>"></td>
<td><%= m.getId() %></td><td><%= Util.htmlspecialchars(m.getRecipient(), false, false) %></td><td><%= Util.htmlspecialchars(m.getName(), false, false) %></td>
<td><%= Util.htmlspecialchars(m.getContent(), false, false) %></td><td><%= Util.htmlspecialchars(m.getGateway_id(), false, false) %></td>
<td><%= m.getStatus() == 'Z' ? "已取消" : m.getStatus() == 'Q' ? "发送中" : "待发" %></td>
<td><%= Util.htmlspecialchars(m.getCreateTime(), false, false) %></td></tr>
<% } %>
</table>
<button type="submit" name="action" value="cancelWaitMsg">取消选中短信</button>
<button type="submit" name="action" value="deleteCanceledMsg">删除选中短信</button>
</form>
<p><a href="smsAction?action=cancelAllWaitMsg">取消全部待发短信</a> |
<a href="smsAction?action=deleteAllCanceledMessage">删除全部已取消短信</a></p>
<p>共 <%= p.getTotalNum() %> 条, 第 <%= p.getPageIndex() %>/<%= p.getPageNum() %> 页
<% for (int i = 1; i <= p.getPageNum(); i++) { %> <a href="smsAction?action=unsentRecord&pageIndex=<%= i %>"><%= i %></a><% } %></p>
</body>
</html>
