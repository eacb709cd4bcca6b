<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="java.util.*,cn.alvarex.jdsmsserver.web.*" %>
<%
	String flag = request.getAttribute("flag") == null ? "*" : request.getAttribute("flag").toString();
	List<String> ports = new ArrayList<String>();
	List<String> names = new ArrayList<String>();
	String[] symbols = { "*", "#", "$", "@", "~", "-" };
	String[] symbolNames = { "任意短信设备", "短信平台", "任意手机", "任意LoRa设备", "任意NB-IoT设备", "任意北斗设备" };
	for (int i = 0; i < symbols.length; i++) {
		ports.add(symbols[i]);
		names.add(symbolNames[i]);
	}
	String[] lists = { "gateways", "phones", "loralist", "nbiotlist", "bdlist" };
	String[] listNames = { "设备", "手机", "LoRa", "NB-IoT", "北斗" };
	for (int i = 0; i < lists.length; i++) {
		List l = (List) request.getAttribute(lists[i]);
		if (l == null)
			continue;
		for (Object o : l) {
			ports.add(o.toString());
			names.add("md".equals(o) ? "短信平台(md)" : listNames[i] + " " + o);
		}
	}
	User user = (User) session.getAttribute("user");
	String telephone = request.getAttribute("telephone") == null ? "" : request.getAttribute("telephone").toString();
	StringBuilder options = new StringBuilder();
	for (int i = 0; i < ports.size(); i++) {
		options.append("<option value=\"" + ports.get(i) + "\"" + (ports.get(i).equals(flag) ? " selected" : "") + ">"
				+ names.get(i) + "</option>");
	}
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>发送短信</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>发送短信</h3>
<% if (request.getAttribute("error") != null) { %>
<p style="color:red"><%= request.getAttribute("error") %></p>
<% }
   List errlist = (List) request.getAttribute("errlist");
   if (errlist != null && errlist.size() > 0) { %>
<p style="color:red">发送失败的号码: <%= errlist %></p>
<% } %>
<p>用户 <%= user == null ? "" : user.getUserId() %> 剩余条数: <%= user == null ? "" : String.valueOf(user.getSurplusNumber()) %>;
短信平台剩余条数: <%= request.getAttribute("gatewaynum") == null ? "0" : request.getAttribute("gatewaynum") %>;
<a href="address?action=filljsp">从地址本选择号码</a></p>

<form action="smsAction" method="post" onsubmit="if(this.mobiles.value.replace(/[\s;,.|]/g,'')==''){alert('请输入手机号码！');return false;}">
<input type="hidden" name="action" value="sendMessage">
<table>
<tr><td>手机号码</td><td><textarea name="mobiles" rows="3" cols="60"><%= telephone %></textarea><br>多个号码用分号、逗号、句点、空白或竖线分隔</td></tr>
<tr><td>短信内容</td><td><textarea name="content" rows="5" cols="60"></textarea></td></tr>
<tr><td>发送端口</td><td><select name="sendport"><%= options %></select></td></tr>
<tr><td>WAP推送</td><td><select name="isPush"><option value="false">否</option><option value="true">是</option></select>
推送地址 <input type="text" name="pushUrl" size="40" value="http://"></td></tr>
<tr><td></td><td><input type="submit" value="发送"></td></tr>
</table>
</form>

<h3>定时发送 / 批量文件发送</h3>
<form action="sendSms" method="post" enctype="multipart/form-data" accept-charset="UTF-8" onsubmit="if(this.mobiles.value.replace(/[\s;,.|]/g,'')==''&&this.file.value==''){alert('请输入手机号码或选择号码文件！');return false;}">
<table>
<tr><td>手机号码</td><td><textarea name="mobiles" rows="3" cols="60"><%= telephone %></textarea></td></tr>
<tr><td>短信内容</td><td><textarea name="content" rows="5" cols="60"></textarea></td></tr>
<tr><td>发送端口</td><td><select name="sendport"><%= options %></select></td></tr>
<tr><td>定时发送</td><td><input type="text" name="sendDate" size="20"> (yyyyMMddHHmm, yyyyMMddHHmmss 或 yyyy/MM/dd HH:mm, 空为立即发送)</td></tr>
<tr><td>短信后缀</td><td><select name="sms_suffix"><option value="0">不加</option><option value="1">加后缀</option></select></td></tr>
<tr><td>号码文件</td><td><input type="file" name="file"> (.txt 每行"号码#内容", .xls, .xlsx)</td></tr>
<tr><td></td><td><input type="submit" value="发送"></td></tr>
</table>
</form>
</body>
</html>
