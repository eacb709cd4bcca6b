<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<%
	Page p = (Page) request.getAttribute("page");
	if (p == null) p = new Page();
	Condition c = (Condition) request.getAttribute("condition");
	if (c == null) c = new Condition();
	int type = c.getType();
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>短信记录</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>短信记录</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<form action="smsAction" method="post">
<input type="hidden" name="condition.pageIndex" value="1">
<p>类型 <select name="condition.type">
<option value="1"<%= type == 1 ? " selected" : "" %>>发送成功</option>
<option value="2"<%= type != 1 && type != 3 ? " selected" : "" %>>发送失败</option>
<option value="3"<%= type == 3 ? " selected" : "" %>>已接收</option></select>
开始日期 <input type="text" name="condition.sendDate" size="10" value="<%= c.getSendDate() == null ? "" : c.getSendDate() %>">
结束日期 <input type="text" name="condition.endDate" size="10" value="<%= c.getEndDate() == null ? "" : c.getEndDate() %>"> (yyyy-MM-dd)<br>
号码或姓名 <input type="text" name="condition.telephone" value="<%= Util.htmlspecialchars(c.getTelephone(), false, false) %>">
操作员 <input type="text" name="condition.sendContent" size="10" value="<%= Util.htmlspecialchars(c.getSendContent(), false, false) %>">
关键字 <input type="text" name="condition.keyWord" value="<%= Util.htmlspecialchars(c.getKeyWord(), false, false) %>">
排序 <select name="condition.order"><option value="0"<%= c.getOrder() == 0 ? " selected" : "" %>>最新在前</option><option value="1"<%= c.getOrder() != 0 ? " selected" : "" %>>最早在前</option></select>
<button type="submit" name="action" value="msgRecord">查询</button>
<button type="submit" name="action" value="outSMS">导出</button></p>
<table border="1" cellspacing="0">
<% if (type == 3) { %>
<tr><th></th><th>编号</th><th>发送号码</th><th>姓名</th><th>内容</th><th>端口</th><th>发送时间</th><th>接收时间</th></tr>
<% } else { %>
<tr><th></th><th>编号</th><th>接收号码</th><th>姓名</th><th>内容</th><th>端口</th><th>状态</th><th>时间</th><th>用户</th></tr>
<% } %>
<% for (Object o : p.getData()) {
	if (o instanceof InMessage) { InMessage m = (InMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%= m.getId() %>"></td><td><%= m.getId() %></td>
<td><%= Util.htmlspecialchars(m.getOriginator(), false, false) %></td><td><%= Util.htmlspecialchars(m.getName(), false, false) %></td>
<td><%= Util.htmlspecialchars(m.getContent(), false, false) %></td><td><%= Util.htmlspecialchars(m.getGateway_id(), false, false) %></td>
<td><%= Util.htmlspecialchars(m.getMsgDate(), false, false) %></td><td><%= Util.htmlspecialchars(m.getRecvDate(), false, false) %></td></tr>
<%	} else { OutMessage m = (OutMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%= m.getId() %>"></td><td><%= m.getId() %></td>
<td><%= Util.htmlspecialchars(m.getRecipient(), false, false) %></td><td><%= Util.htmlspecialchars(m.getName(), false, false) %></td>
<td><%= Util.htmlspecialchars(m.getContent(), false, false) %></td><td><%= Util.htmlspecialchars(m.getGateway_id(), false, false) %></td>
<td><%= m.getStatus() == 'S' ? "成功" : "失败" %></td><td><%= Util.htmlspecialchars(m.getCreateTime(), false, false) %></td>
<td><%= Util.htmlspecialchars(m.getUserId(), false, false) %></td></tr>
<%	}
   } %>
</table>
<button type="submit" name="action" value="delRecord">删除选中记录</button>
<% if (type != 1 && type != 3) { %><button type="submit" name="action" value="reSendRecord">重发选中短信</button><% } %>
</form>
<p>共 <%= p.getTotalNum() %> 条, 第 <%= p.getPageIndex() %>/<%= p.getPageNum() %> 页
<% for (int i = 1; i <= p.getPageNum(); i++) { %> <a href="smsAction?action=msgRecord&condition.pageIndex=<%= i %>"><%= i %></a><% } %></p>
</body>
</html>
