<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,java.net.URLEncoder,cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% List devices = (List) request.getAttribute("devices"); if (devices == null) devices = new ArrayList(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>短信设备</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>短信设备</h3>
<% if (request.getAttribute("message") != null) { %><p style="color:red"><%= request.getAttribute("message") %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p style="color:blue">检测到设备，请保存配置。</p><% } %>
<p><a href="device-config?action=checkDevice">检测设备</a> | <a href="device-config?action=refresh">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>端口</th><th>网关</th><th>厂商</th><th>型号</th><th>序列号</th><th>信号</th><th>协议</th><th>波特率</th><th>状态</th><th>注册</th><th></th></tr>
<% for (Object o : devices) { SerialModemBean d = (SerialModemBean) o; String id = URLEncoder.encode(d.getPort() == null ? "" : d.getPort(), "UTF-8"); %>
<tr><td><%= Util.htmlspecialchars(d.getPort(), false, false) %></td><td><%= Util.htmlspecialchars(d.getGatewayID(), false, false) %></td>
<td><%= Util.htmlspecialchars(d.getManufacturer(), false, false) %></td><td><%= Util.htmlspecialchars(d.getModel(), false, false) %></td>
<td><%= Util.htmlspecialchars(d.getSerialnum(), false, false) %></td><td><%= Util.htmlspecialchars(d.getCsq(), false, false) %></td>
<td><%= d.getProtocol() %></td><td><%= d.getBaudrate() %></td><td><%= d.getStatus() %></td><td><%= d.isValidate() ? "已注册" : "未注册" %></td>
<td><a href="device-config?action=start&ids=<%= id %>">启动</a> <a href="device-config?action=stop&ids=<%= id %>">停止</a>
<a href="device-config?action=saveConfig&ids=<%= id %>">保存配置</a> <a href="device-config?action=deleteConfig&ids=<%= id %>">删除配置</a>
<a href="device-config?action=details&id=<%= id %>">详情</a> <a href="device-config?action=regDeviceInit&id=<%= id %>">注册</a></td></tr>
<% } %>
</table>
<h4>网络模块</h4>
<form action="device-config" method="post" target="result">
<input type="hidden" name="action" value="addNetDevice">
IP <input type="text" name="deviceIp"> 起始端口 <input type="text" name="startPort" size="6"> 结束端口 <input type="text" name="endPort" size="6">
<input type="submit" value="添加">
</form>
<form action="device-config" method="post" target="result">
<input type="hidden" name="action" value="delNetDevice">
IP <input type="text" name="deviceIp"> <input type="submit" value="删除">
</form>
<iframe name="result" width="600" height="60"></iframe>
</body>
</html>
