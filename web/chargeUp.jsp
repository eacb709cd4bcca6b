<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<% Charge charge = (Charge) request.getAttribute("charge"); if (charge == null) charge = new Charge(); %>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>短信平台</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>短信平台</h3>
<p>账户: <%= Util.htmlspecialchars(charge.getSn(), false, false) %>; 剩余条数: <%= request.getAttribute("surplusNumber") %></p>
<form action="gateway" method="post" target="result">
<input type="hidden" name="action" value="balance"><input type="submit" value="查询余额">
</form>
<h4>申请账户</h4>
<form action="gateway" method="post" target="result">
<input type="hidden" name="action" value="apply">
<table>
<tr><td>序列号</td><td><input type="text" name="serialnum"></td></tr>
<tr><td>密码</td><td><input type="password" name="pwd"></td></tr>
<tr><td>电话</td><td><input type="text" name="telephone"></td></tr>
<tr><td>公司名称</td><td><input type="text" name="companyname"></td></tr>
<tr><td>说明</td><td><input type="text" name="userDesc"></td></tr>
<tr><td></td><td><input type="submit" value="申请"></td></tr>
</table>
</form>
<h4>注册账户</h4>
<form action="gateway" method="post" target="result">
<input type="hidden" name="action" value="register">
序列号 <input type="text" name="serialnum" value="<%= Util.htmlspecialchars(charge.getSn(), false, false) %>">
密码 <input type="password" name="pwd"> <input type="submit" value="注册">
</form>
<h4>充值卡充值</h4>
<form action="gateway" method="post" target="result">
<input type="hidden" name="action" value="chargefee">
卡号 <input type="text" name="cardNum"> 卡密码 <input type="password" name="cardPassword"> <input type="submit" value="充值">
</form>
<iframe name="result" width="600" height="80"></iframe>
<p><a href="gateway?action=Init">刷新</a></p>
</body>
</html>
