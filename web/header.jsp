<%@ page pageEncoding="GBK" %>
<div>
<a href="smsAction?action=Init">发送短信</a> |
<a href="smsAction?action=unsentRecord&pageIndex=1">待发短信</a> |
<a href="smsAction?action=msgRecord">短信记录</a> |
<a href="address?action=forwardjsp">地址本</a> |
<a href="systemManager?action=userList&pageIndex=1">用户管理</a> |
<a href="systemManager?action=showChargeInfo&userId=&pageIndex=1">充值记录</a> |
<a href="userInfo?action=init&pageIndex1=1">导出文件</a> |
<a href="gateway?action=Init">短信平台</a> |
<a href="dataSource?action=Init">数据源</a> |
<a href="device-config?action=refresh">短信设备</a> |
<a href="device-config?action=refreshTest">手机</a> |
<a href="loraInfoPage?action=refreshLoRa">LoRa</a> |
<a href="nbiotInfoPage?action=refreshNbIoT">NB-IoT</a> |
<a href="bigdipperInfo?action=refreshBD">北斗</a> |
<a href="logout">退出</a>
</div>
<hr>
