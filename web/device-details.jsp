<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<%
	SerialModemBean d = (SerialModemBean) request.getAttribute("device");
	if (d == null) d = new SerialModemBean();
	AlertInfo a = d.getAlert();
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>设备详情</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>设备详情</h3>
<% if (request.getAttribute("global_info") != null) { %><p style="color:red"><%= request.getAttribute("global_info") %></p><% } %>
<form action="device-config" method="get">
<input type="hidden" name="action" value="save">
<table>
<tr><td>端口</td><td><%= Util.htmlspecialchars(d.getPort(), false, false) %></td></tr>
<tr><td>厂商/型号</td><td><%= Util.htmlspecialchars(d.getManufacturer(), false, false) %> <%= Util.htmlspecialchars(d.getModel(), false, false) %></td></tr>
<tr><td>序列号</td><td><%= Util.htmlspecialchars(d.getSerialnum(), false, false) %></td></tr>
<tr><td>CCID</td><td><%= Util.htmlspecialchars(d.getCcid(), false, false) %></td></tr>
<tr><td>信号</td><td><%= Util.htmlspecialchars(d.getCsq(), false, false) %></td></tr>
<tr><td>状态</td><td><%= d.getStatus() %> <%= d.isValidate() ? "已注册" : "未注册" %></td></tr>
<tr><td>网关</td><td><input type="text" name="device.gatewayID" value="<%= Util.htmlspecialchars(d.getGatewayID(), false, false) %>"></td></tr>
<tr><td>波特率</td><td><input type="text" name="device.baudrate" value="<%= d.getBaudrate() %>"></td></tr>
<tr><td>协议</td><td><select name="device.protocol">
<option value="PDU"<%= "PDU".equals(String.valueOf(d.getProtocol())) ? " selected" : "" %>>PDU</option>
<option value="TEXT"<%= "TEXT".equals(String.valueOf(d.getProtocol())) ? " selected" : "" %>>TEXT</option></select></td></tr>
<tr><td>PIN</td><td><input type="text" name="device.pin" value="<%= Util.htmlspecialchars(d.getPin(), false, false) %>"></td></tr>
<tr><td>接收</td><td><input type="text" name="device.inbound" value="<%= Util.htmlspecialchars(d.getInbound(), false, false) %>"> (yes/no)</td></tr>
<tr><td>发送</td><td><input type="text" name="device.outbound" value="<%= Util.htmlspecialchars(d.getOutbound(), false, false) %>"> (yes/no)</td></tr>
<tr><td>短信中心号码</td><td><input type="text" name="device.smsc_number" value="<%= Util.htmlspecialchars(d.getSmsc_number(), false, false) %>"></td></tr>
<tr><td>初始化命令</td><td><input type="text" name="device.init_string" value="<%= Util.htmlspecialchars(d.getInit_string(), false, false) %>"></td></tr>
<tr><td>告警条数</td><td><input type="text" name="device.alert_number" value="<%= a == null ? 0 : a.getAlertNumber() %>"></td></tr>
<tr><td>最大条数</td><td><input type="text" name="device.MaxLimitNumber" value="<%= a == null ? 0 : a.getMaxLimitNumber() %>"></td></tr>
<tr><td>已发条数</td><td><input type="text" name="device.sent_number" value="<%= a == null ? 0 : a.getSentNumber() %>"></td></tr>
<tr><td>管理员手机</td><td><input type="text" name="device.administrator_phone" value="<%= a == null ? "" : Util.htmlspecialchars(a.getCallNumber(), false, false) %>"></td></tr>
<tr><td>告警短信</td><td><input type="text" name="device.AlertMsg" size="50" value="<%= a == null ? "" : Util.htmlspecialchars(a.getAlertMsg(), false, false) %>"></td></tr>
<tr><td></td><td><input type="submit" value="保存"></td></tr>
</table>
</form>
<p><a href="device-config?action=refresh">返回设备列表</a></p>
</body>
</html>
