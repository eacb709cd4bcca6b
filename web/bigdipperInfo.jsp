<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,java.net.URLEncoder,cn.alvarex.otherModem.bean.*,cn.alvarex.util.Util" %>
<% List list = (List) request.getAttribute("BDs"); if (list == null) list = new ArrayList(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>北斗</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>北斗设备</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p style="color:blue">检测到设备，请保存配置。</p><% } %>
<p><a href="bigdipperInfo?action=checkDeviceBigDipper">检测设备</a> | <a href="bigdipperInfo?action=refreshBD">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>端口</th><th>网关</th><th>卡号</th><th>类型</th><th>信号</th><th>注册</th><th></th></tr>
<% for (Object o : list) { BigDipperBean b = (BigDipperBean) o; String id = URLEncoder.encode(b.getPortID() == null ? "" : b.getPortID(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(b.getPortID(), false, false) %></td><td><%= Util.htmlspecialchars(b.getGatewayID(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getCardNumber(), false, false) %></td><td><%= Util.htmlspecialchars(b.getDeviceType(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getSignal(), false, false) %></td><td><%= b.isValidate() ? "已注册" : "未注册" %></td>
<td><a href="bigdipperInfo?action=startBigDippers&ids=<%= id %>">启动</a> <a href="bigdipperInfo?action=stopBigDippers&ids=<%= id %>">停止</a>
<a href="bigdipperInfo?action=saveBigDipperConfig&ids=<%= id %>">保存配置</a> <a href="bigdipperInfo?action=deleteBigDipperConfig&ids=<%= id %>">删除配置</a>
<a href="bigdipperInfo?action=regBigDipperDeviceInit&id=<%= id %>">注册</a></td></tr>
<% } %>
</table>
</body>
</html>
