<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,java.net.URLEncoder,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% List phones = (List) request.getAttribute("phones"); if (phones == null) phones = new ArrayList(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>手机</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>手机</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<p><a href="device-config?action=refreshTest">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>手机号码</th><th>IMEI</th><th>设备信息</th><th>电量</th><th>充电</th><th>连接</th><th>启用</th><th>可收发</th><th></th></tr>
<% for (Object o : phones) { SerialPhoneBean b = (SerialPhoneBean) o; String id = URLEncoder.encode(b.getPhoneNo() == null ? "" : b.getPhoneNo(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(b.getPhoneNo(), false, false) %></td><td><%= Util.htmlspecialchars(b.getPhoneImei(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getDeviceInfo(), false, false) %></td><td><%= Util.htmlspecialchars(b.getBattery(), false, false) %></td>
<td><%= "1".equals(b.getChargingStatus()) ? "是" : "否" %></td><td><%= "1".equals(b.getConnectStatus()) ? "已连接" : "未连接" %></td>
<td><%= "1".equals(b.getUsingStatus()) ? "已启用" : "未启用" %></td><td><%= "1".equals(b.getRealUsingtStatus()) ? "是" : "否" %></td>
<td><a href="device-config?action=startPhones&ids=<%= id %>">启用</a> <a href="device-config?action=stopPhones&ids=<%= id %>">停用</a>
<a href="device-config?action=deletePhoneConfig&ids=<%= id %>">删除</a> <a href="device-config?action=regPhoneDeviceInit&phoneNo=<%= id %>">注册</a></td></tr>
<% } %>
</table>
</body>
</html>
