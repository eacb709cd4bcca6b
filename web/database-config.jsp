<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="cn.alvarex.jdsmsserver.web.*,cn.alvarex.util.Util" %>
<%
	DataSourceBean ds = (DataSourceBean) request.getAttribute("datasource");
	if (ds == null) ds = new DataSourceBean();
	String type = "mssql".equalsIgnoreCase(ds.getType()) ? ds.getMssqltype() : ds.getType();
	String[] types = { "mysql", "mysql8", "DM7", "OSCAR7", "KINGBASE8", "GBASE8A", "mssql2000", "mssql2005-2017", "oracle", "oracle-rac", "postgresql" };
	String racurl = ds.getUrlRac() == null || ds.getUrlRac().length() == 0 ? (request.getAttribute("racurl") == null ? "" : request.getAttribute("racurl").toString()) : ds.getUrlRac();
%>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>数据源</title></head>
<body>
<jsp:include page="/header.jsp"/>
<h3>数据源设置</h3>
<% if (request.getAttribute("global_info") != null) { %><p style="color:red"><%= request.getAttribute("global_info") %></p><% } %>
<form action="dataSource" method="post" onsubmit="this.elements['racurl'].value=this.elements['datasource.racurl'].value">
<input type="hidden" name="datasource.infid" value="<%= ds.getInfid() %>">
<input type="hidden" name="datasource.interfaceid" value="<%= ds.getInterfaceid() %>">
<table>
<tr><td>数据库类型</td><td><select name="datasource.type">
<% for (String t : types) { %><option value="<%= t %>"<%= t.equalsIgnoreCase(type) ? " selected" : "" %>><%= t %></option><% } %>
</select></td></tr>
<tr><td>服务器地址</td><td><input type="text" name="datasource.ip" value="<%= Util.htmlspecialchars(ds.getIp(), false, false) %>"></td></tr>
<tr><td>端口</td><td><input type="text" name="datasource.port" value="<%= ds.getPort() %>"></td></tr>
<tr><td>数据库名</td><td><input type="text" name="datasource.databaseName" value="<%= Util.htmlspecialchars(ds.getDatabaseName(), false, false) %>"></td></tr>
<tr><td>用户名</td><td><input type="text" name="datasource.username" value="<%= Util.htmlspecialchars(ds.getUsername(), false, false) %>"></td></tr>
<tr><td>密码</td><td><input type="password" name="datasource.password" value="<%= Util.htmlspecialchars(ds.getPassword(), false, false) %>"></td></tr>
<tr><td>RAC连接串</td><td><input type="text" name="datasource.racurl" size="60" value="<%= Util.htmlspecialchars(racurl, false, false) %>">
<input type="hidden" name="racurl" value="<%= Util.htmlspecialchars(racurl, false, false) %>"></td></tr>
<tr><td>接收表</td><td><input type="text" name="datasource.tablesIn" value="<%= Util.htmlspecialchars(ds.getTablesIn(), false, false) %>"></td></tr>
<tr><td>发送表</td><td><input type="text" name="datasource.tablesOut" value="<%= Util.htmlspecialchars(ds.getTablesOut(), false, false) %>"></td></tr>
<tr><td>来电表</td><td><input type="text" name="datasource.tablesCall" value="<%= Util.htmlspecialchars(ds.getTablesCall(), false, false) %>"></td></tr>
<tr><td>重试次数</td><td><input type="text" name="datasource.retries" value="<%= ds.getRetries() %>"></td></tr>
<tr><td>每批条数</td><td><input type="text" name="datasource.batch_size" value="<%= ds.getBatch_size() %>"></td></tr>
<tr><td>状态报告更新发送表</td><td><select name="datasource.update_outbound_on_statusreport">
<option value="yes"<%= "yes".equals(ds.getUpdate_outbound_on_statusreport()) ? " selected" : "" %>>yes</option>
<option value="no"<%= "no".equals(ds.getUpdate_outbound_on_statusreport()) ? " selected" : "" %>>no</option></select></td></tr>
<tr><td></td><td>
<button type="submit" name="action" value="test">测试连接</button>
<button type="submit" name="action" value="save">保存</button>
<button type="submit" name="action" value="initDatabase">创建数据表</button></td></tr>
</table>
</form>
</body>
</html>
