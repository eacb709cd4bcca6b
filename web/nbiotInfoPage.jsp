<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,java.net.URLEncoder,cn.alvarex.otherModem.bean.*,cn.alvarex.util.Util" %>
<% List list = (List) request.getAttribute("NbIoTs"); if (list == null) list = new ArrayList(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>NB-IoT</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>NB-IoT设备</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p style="color:blue">检测到设备，请保存配置。</p><% } %>
<p><a href="nbiotInfoPage?action=checkDeviceNbIoT">检测设备</a> | <a href="nbiotInfoPage?action=addVitualNbIoTDevice">添加虚拟设备</a> | <a href="nbiotInfoPage?action=refreshNbIoT">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>端口</th><th>网关</th><th>序列号</th><th>通信ID</th><th>类型</th><th>信号</th><th>网络</th><th>注册</th><th></th></tr>
<% for (Object o : list) { if (!(o instanceof NbIoTBean)) continue; NbIoTBean b = (NbIoTBean) o;
	String id = URLEncoder.encode(b.getPortID() == null ? "" : b.getPortID(), "UTF-8");
	String sn = URLEncoder.encode(b.getSerialNumber() == null ? "" : b.getSerialNumber(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(b.getPortID(), false, false) %></td><td><%= Util.htmlspecialchars(b.getGatewayID(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getSerialNumber(), false, false) %></td><td><%= Util.htmlspecialchars(b.getCommunicationID(), false, false) %></td>
<td><%= Util.htmlspecialchars(b.getDeviceType(), false, false) %></td><td><%= Util.htmlspecialchars(b.getSignal(), false, false) %></td>
<td><%= b.isNetworkNormal() ? "正常" : "异常" %></td><td><%= b.isValidate() ? "已注册" : "未注册" %></td>
<td><a href="nbiotInfoPage?action=startNbIoTs&ids=<%= id %>">启动</a> <a href="nbiotInfoPage?action=stopNbIoTs&ids=<%= id %>">停止</a>
<a href="nbiotInfoPage?action=saveNbIoTConfig&ids=<%= id %>">保存配置</a> <a href="nbiotInfoPage?action=deleteNbIoTConfig&ids=<%= id %>">删除配置</a>
<a href="nbiotInfoPage?action=regNbIoTDeviceInit&id=<%= id %>">注册</a>
<a href="nbiotInfoPage?action=cancellNbIoTDevice&ids=<%= id %>&serialnum=<%= sn %>">注销</a></td></tr>
<% } %>
</table>
</body>
</html>
