<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,java.net.URLEncoder,cn.alvarex.otherModem.bean.*,cn.alvarex.util.Util" %>
<% List list = (List) request.getAttribute("LoRas"); if (list == null) list = new ArrayList(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>LoRa</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>LoRa设备</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p style="color:blue">检测到设备，请保存配置。</p><% } %>
<p><a href="loraInfoPage?action=checkDeviceLoRa">检测设备</a> | <a href="loraInfoPage?action=refreshLoRa">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>端口</th><th>网关</th><th>序列号</th><th>类型</th><th>地址</th><th>信道</th><th>注册</th><th></th></tr>
<% for (Object o : list) { LoraBean b = (LoraBean) o; String id = URLEncoder.encode(b.getPortID() == null ? "" : b.getPortID(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(b.getPortID(), false, false) %></td><td><%= Util.htmlspecialchars(b.getGatewayID(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getSerialNumber(), false, false) %></td><td><%= Util.htmlspecialchars(b.getDeviceType(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getAddress(), false, false) %></td><td><%= Util.htmlspecialchars(b.getChannel(), false, false) %></td>
<td><%= b.isValidate() ? "已注册" : "未注册" %></td>
<td><a href="loraInfoPage?action=startLoras&ids=<%= id %>">启动</a> <a href="loraInfoPage?action=stopLoras&ids=<%= id %>">停止</a>
<a href="loraInfoPage?action=saveLoraConfig&ids=<%= id %>">保存配置</a> <a href="loraInfoPage?action=deleteLoraConfig&ids=<%= id %>">删除配置</a>
<a href="loraInfoPage?action=regLoraDeviceInit&id=<%= id %>">注册</a></td></tr>
<% } %>
</table>
</body>
</html>
