/*
 * Handles the web actions behind the SMS send page and the message-record pages. sendMessage
 * splits the recipient text into numbers and queues one database row per number, then re-renders
 * the page through Init. Init reads the channel switches from configuration and the device
 * singletons, and puts them into request attributes for sendMessage.jsp. The record actions list,
 * cancel, delete, resend or export messages through DbHelper and forward back to a listing. The
 * four queue-changing actions poll SysLock before they start, and call setbusy(false) in both
 * their success and failure branches.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.SysLock;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.util.GetFile;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于处理发送短信界面的事件
 * SmsAction.java
 */
public class SmsAction extends JDWebAction {

    private static final long serialVersionUID = 1L;

    //如果该字段isPush==true,则使用HTTP推送方式
    private boolean isPush = false;
    //用于提交的多个手机号码用分号“；”，逗号“,”，句点“.”，空白或竖线"|"分隔
    private String mobiles;
    //用于提交短信内容
    private String content;
    //用于提交端口选择
    private String sendport;
    //短信推送地址的url
    private String pushUrl;
    //分页查询的页码
    private int pageIndex;

    /**
     * Filter for msgRecord, reSendRecord and outSMS. Each of them creates an empty Condition when
     * this is null, and that Condition then stays on this instance for later calls.
     */
    private Condition condition;

    /*
     * 用于向队列中添加消息，由于SMS文本框有多个号码，因此，多个号码将被转换为多条短信
     */
    public void sendMessage(HttpServletRequest request,
                            HttpServletResponse response) throws Exception {

        String status = "";
        // Any run of whitespace, ';', ',', '.' or '|' counts as one separator, so "123; 456,,789"
        // splits into "123", "456" and "789".
        String regex = "[\\s;,.|]+";
        String regex2 = "\\d{1,16}";
        String telArray[] = mobiles.split(regex);
        // Holds the numbers whose insert threw. The page shows them next to the success message
        // instead of aborting the whole batch.
        ArrayList<String> errlist = new ArrayList<String>();
        try {
            //将收件人号码和短信的内容存进数据库
            DbHelper dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            // Each number becomes its own queued row, and they are inserted one at a time. A
            // failure on one number does not stop the later ones.
            for (String s : telArray) {
                try {
                    // The push-address check runs inside the loop, before the insert. A bad
                    // address therefore returns on the first number, before any row is written.
                    if (this.isPush) {
                        if (this.pushUrl.startsWith("http://") || this.pushUrl.startsWith("https://")) {
                            try {
                                @SuppressWarnings("unused")
                                URL testUrl = new URL(this.pushUrl);
                            } catch (Exception e1) {
                                request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_invalid_push_address_format"));
                                Init(request, response);
                                return;
                            }
                        } else {
                            request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_please_start_a_push_address_as_http"));
                            Init(request, response);
                            return;
                        }
                    }
                    // Every row is stored with the fixed owner "admin", whatever user is logged
                    // in. pushUrl is passed even when isPush is false.
                    dbh.insertMessage(this.isPush, s, this.content, this.sendport, this.pushUrl, "admin");

                } catch (Exception e) {
                    // Logs the failure and records the number. The loop then continues with the
                    // next number.
                    log.error("手机号：" + s + "插入数据库失败，请检查数据库连接，手机号码格式是否有误", e);
                    errlist.add(s);
                }
            }
        } catch (Exception e2) {
            // Reached when getting the DbHelper fails, before any number is tried. The page is
            // re-rendered with a queueing-failed message.
            log.error("send message failed", e2);
            request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_add_messages_to_the_queue_ready_to_send"));
            Init(request, response);
            return;
        }
        // The "added successfully" text is set even when errlist is non-empty. The page is
        // expected to show the failed numbers from errlist alongside it.
        request.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_add_messages_successfully_to_the_queue_ready_to_send"));
        request.setAttribute("errlist", errlist);
        Init(request, response);
    }

    /*
     * 用于处理程序启动时的初始化工作，其主要功能就是从配置文件中获取手机及发终信息以备显示在界面上
     */
    public void Init(HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
        // Each switch counts as on only when it equals "yes". Device, phone and gateway default to
        // on, while LoRa, NB-IoT and BD default to off.
        String deviceUsing = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
        String phoneUsing = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
        String gatewayUsing = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
        String loraUsing = JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "no");
        String nbUsing = JDSMSServer.getInstance().getProperties().getString("settings.nbiot_using", "no");
        String bdUsing = JDSMSServer.getInstance().getProperties().getString("settings.bd_using", "no");


        // The flag tells the page which channel to preselect; getConfigSortFlagAll shows how it is
        // chosen.
        String gatewayflag = this.getConfigSortFlagAll();
        ArrayList<String> gList = new ArrayList<String>();
        //如果网关还有剩余条数，并且网关在状态里面是打开的，那么就把网关标识"md"加入到界面队列中
        if (GatewayClientSms.getSurplusNumber() > 0 && "yes".equals(gatewayUsing))
            gList.add("md");
        //通过串口登录的gateway
        if ("yes".equals(deviceUsing)) {
            // Null gateways are skipped, so gList can hold "md" followed by the ids of the live
            // device gateways.
            for (AGateway g : Service.getInstance().getGateways()) {
                if (g != null) {
                    gList.add(g.getGatewayId());
                }
            }
        }
        ArrayList<String> phoneList = new ArrayList<String>();
        if ("yes".equals(phoneUsing)) {
            // Copies the phone numbers currently in use, one index at a time, into a new list for
            // the page. The loops below do the same for the LoRa, NB-IoT and BD device lists.
            for (int x = 0; x < PhoneInfoCache.getInstance().getUsingPhoneNos().size(); x++) {
                phoneList.add(PhoneInfoCache.getInstance().getUsingPhoneNos().get(x));
            }
        }
        request.setAttribute("phones", phoneList);

        ArrayList<String> loraList = new ArrayList<String>();
        if ("yes".equals(loraUsing)) {
            for (int x = 0; x < LoRaDriver.getInstance().getUsingLoraList().size(); x++) {
                loraList.add(LoRaDriver.getInstance().getUsingLoraList().get(x));
            }
        }
        request.setAttribute("loralist", loraList);

        ArrayList<String> nbList = new ArrayList<String>();
        if ("yes".equals(nbUsing)) {
            for (int x = 0; x < NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size(); x++) {
                nbList.add(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().get(x));
            }
        }
        request.setAttribute("nbiotlist", nbList);

        ArrayList<String> bdList = new ArrayList<String>();
        if ("yes".equals(bdUsing)) {
            for (int x = 0; x < BDDeviceInfoGetter.getInstance().getUsingBDList().size(); x++) {
                bdList.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(x));
            }
        }
        request.setAttribute("bdlist", bdList);

        // A missing "telephone" parameter becomes an empty string, so the page always receives a
        // non-null value.
        String telephone = request.getParameter("telephone");
        if (telephone == null)
            telephone = "";
        request.setAttribute("telephone", telephone);

        GatewayClientSms.getInstance();
        // A surplus of -1 is shown as 0 remaining messages.
        request.setAttribute("gatewaynum", GatewayClientSms.getSurplusNumber() == -1 ? 0 : GatewayClientSms.getSurplusNumber());
        request.setAttribute("gateways", gList);
        request.setAttribute("flag", gatewayflag);

        // The servlet context holds a per-user flag keyed by user id. When it is "true", the
        // session user is reloaded from the database and the flag is set back to "false". A failed
        // reload leaves the session user as it was.
        String id = ((User) request.getSession(true).getAttribute("user")).getUserId();
        if ("true".equals(request.getSession(true).getServletContext()
                .getAttribute(id))) {
            User user = null;
            try {
                DbHelper dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
                user = dbh.findUserById(id);
                request.getSession(true).setAttribute("user", user);
                request.getSession(true).getServletContext().setAttribute(id, "false");
            } catch (Exception e) {
            }
        }

        findForward("/sendMessage.jsp", true, request, response);
    }

    /*
     * 调用此方法将查看队列中待发短信的信息
     */
    public void unsentRecord(HttpServletRequest request,
                             HttpServletResponse response) {
        DbHelper dbh = null;
        String keyid = "";

        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

            // Fetches the pageIndex page of this user's queued, not-yet-sent messages.
            Page page = dbh.waitForSendMsgList(this.pageIndex, user);
            request.setAttribute("page", page);
            findForward("/unsentrecord.jsp", true, request, response);
        } catch (Exception e) {
            e.printStackTrace();
            // On a database error, the same JSP is rendered with an empty Page and a localized
            // failure message.
            request.setAttribute("page", new Page());
            keyid = ResourceManager.getInstance().m_sDefault;
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(keyid)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/unsentrecord.jsp", true, request, response);
        } finally {
            dbh = null;
        }
    }

    /*
     * 取消待发短信
     */
    public void cancelWaitMsg(HttpServletRequest request,
                              HttpServletResponse response) {
        DbHelper dbh = null;
        // Polls every 50 ms until SysLock reports it can be used. An interrupt is printed and the
        // polling simply continues.
        while (!SysLock.getInstance().canUse()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // sList starts as every selected id and ends as the ids to cancel. fList collects the ids
        // that are already being sent.
        List<String> fList = new ArrayList<String>();
        List<String> sList = new ArrayList<String>();
        String errMsg = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).
                getString("settings.cancel_msg_error_head");
        String sendMsg = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).
                getString("settings.cancel_msg_success");
        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            // When no checkbox was selected, selectFlag is null. The loops then do nothing and no
            // update is made.
            String[] selectFlag = request.getParameterValues("selectFlag");
            for (int m = 0; selectFlag != null && m < selectFlag.length; m++) {
                sList.add(selectFlag[m]);
            }
            // A message that DbHelper reports as currently sending cannot be cancelled, so its id
            // is appended to the error text.
            for (int m = 0; selectFlag != null && m < selectFlag.length; m++) {
                if (dbh.isSending(selectFlag[m])) {
                    fList.add(selectFlag[m]);
                    errMsg += " " + selectFlag[m];
                }
            }

            // Removes each sending id from sList. Example: selecting 3, 5 and 7 with 5 sending
            // leaves sList holding 3 and 7.
            for (int m = 0; selectFlag != null && m < selectFlag.length; m++) {
                for (int i = 0; i < fList.size(); i++) {
                    String mFlag = "" + fList.get(i);
                    if (mFlag.equals(selectFlag[m]))
                        sList.remove(mFlag);
                }
            }

            for (int i = 0; i < sList.size(); i++) {
                String k = "";
                k = sList.get(i);
                sendMsg += " " + k;
            }
            if (selectFlag != null) {
                // Marks the remaining ids with status "Z", the same code cancelAllWaitMsg uses.
                dbh.updateFaultRecord(sList, user, "Z");
            }
            errMsg += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).
                    getString("settings.cancel_msg_error_tail") + ".";
            sendMsg += ".";
            // Continuing the example, the text becomes head + " 5" + tail + "." followed by the
            // four characters \r\n and then success + " 3 7.". These are a literal backslash-r and
            // backslash-n, not a line break.
            if (sList.size() != 0)
                errMsg += "\\r\\n" + sendMsg;
            // When nothing was sending, the whole text is replaced by a plain success message.
            if (fList.size() == 0)
                errMsg = "取消成功!";
        } catch (Exception e) {
            // The lock is released before the error page is rendered, so a database failure does
            // not block later cancel or delete requests.
            SysLock.getInstance().setbusy(false);
            request.setAttribute("page", new Page());
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/unsentrecord.jsp", true, request, response);
            return;
        }
        SysLock.getInstance().setbusy(false);
        request.setAttribute("global_info", errMsg);
        // Forwards to the unsentRecord action on page 1 instead of a JSP, so the list is reloaded
        // after the change. global_info carries the result text.
        findForward("/smsAction?action=unsentRecord&pageIndex=1", true, request, response);
    }

    /*
     * 取消当前用户的所有待发短信
     */
    public void cancelAllWaitMsg(HttpServletRequest request,
                                 HttpServletResponse response) {
        DbHelper dbh = null;
        while (!SysLock.getInstance().canUse()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String sendMsg = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).
                getString("settings.cancel_all_msg_success");
        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            // Marks every queued message of this user with status "Z" in one call.
            dbh.updateFaultRecord(user, "Z");
        } catch (Exception e) {
            SysLock.getInstance().setbusy(false);
            request.setAttribute("page", new Page());
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/unsentrecord.jsp", true, request, response);
            return;
        }
        SysLock.getInstance().setbusy(false);
        request.setAttribute("global_info", sendMsg);
        findForward("/smsAction?action=unsentRecord&pageIndex=1", true, request, response);
    }

    /*
     * 删除当前用户所有已取消的短信
     */
    public void deleteAllCanceledMessage(HttpServletRequest request,
                                         HttpServletResponse response) {
        DbHelper dbh = null;
        while (!SysLock.getInstance().canUse()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String sendMsg = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).
                getString("settings.delete_all_canceled_msg_success");
        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            // Deletes all of this user's messages that are in the cancelled state.
            dbh.deleteCanceledMsg(user);
        } catch (Exception e) {
            SysLock.getInstance().setbusy(false);
            request.setAttribute("page", new Page());
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/unsentrecord.jsp", true, request, response);
            return;
        }
        SysLock.getInstance().setbusy(false);
        request.setAttribute("global_info", sendMsg);
        findForward("/smsAction?action=unsentRecord&pageIndex=1", true, request, response);
    }

    /*
     * 从待发消息中把选中的消息删除掉
     */
    public void deleteCanceledMsg(HttpServletRequest request,
                                  HttpServletResponse response) {
        DbHelper dbh = null;
        while (!SysLock.getInstance().canUse()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        List<String> fList = new ArrayList<String>();
        List<String> sList = new ArrayList<String>();
        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            String[] selectFlag = request.getParameterValues("selectFlag");

            for (int m = 0; selectFlag != null && m < selectFlag.length; m++) {
                for (int i = 0; i < fList.size(); i++) {
                    String mFlag = "" + fList.get(i);
                    if (mFlag.equals(selectFlag[m]))
                        sList.remove(mFlag);
                }
            }

            if (selectFlag != null) {
                // Deletes only the selected ids, passing type "0". Nothing is deleted when no
                // checkbox was selected.
                dbh.delRecord(selectFlag, user, "0");
            }
        } catch (Exception e) {
            SysLock.getInstance().setbusy(false);
            request.setAttribute("page", new Page());
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/unsentrecord.jsp", true, request, response);
            return;
        }
        SysLock.getInstance().setbusy(false);
        // Unlike the other cancel and delete actions, this one sets no global_info message.
        findForward("/smsAction?action=unsentRecord&pageIndex=1", true, request, response);
    }

    /*
     * 用于处理点击短信记录发来的HTTP请求
     */
    public void msgRecord(HttpServletRequest request,
                          HttpServletResponse response) {
        DbHelper dbh = null;
        String keyid = "";

        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

            // Creating an empty Condition here lets the query run with no filter on a first visit.
            if (this.condition == null) {
                this.condition = new Condition();
            }
            // Returns one page of this user's records matching the stored condition.
            Page page = dbh.findMsgByCondition(condition, user);
            request.setAttribute("page", page);
            findForward("/msgrecord.jsp", true, request, response);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.condition == null) {
                this.condition = new Condition();
            }
            request.setAttribute("page", new Page());
            keyid = ResourceManager.getInstance().m_sDefault;
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(keyid)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/msgrecord.jsp", true, request, response);
        } finally {
            dbh = null;
        }
    }

    /*
     * 删除选中的短信记录
     */
    public void delRecord(HttpServletRequest request,
                          HttpServletResponse response) {
        DbHelper dbh = null;
        String keyid = "";
        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            // The record type comes from the "condition.type" request parameter and is passed to
            // delRecord to select what is deleted.
            String type = request.getParameter("condition.type");
            String[] selectFlag = request.getParameterValues("selectFlag");
            if (selectFlag != null) {
                dbh.delRecord(selectFlag, user, type);
            }
            findForward("/smsAction?action=msgRecord", true, request, response);
        } catch (Exception e) {
            e.printStackTrace();

            // On failure, an empty User is put on the request and the list action is still re-run
            // to show the message.
            request.setAttribute("user", new User());
            keyid = ResourceManager.getInstance().m_sDefault;
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(keyid)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/smsAction?action=msgRecord", true, request, response);
        } finally {
            dbh = null;
        }
    }

    /*
     * 用于响应重发失败记录的方法
     */
    public void reSendRecord(HttpServletRequest request,
                             HttpServletResponse response) {
        DbHelper dbh = null;
        String keyid = "";

        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            String[] selectFlag = request.getParameterValues("selectFlag");
            if (selectFlag != null) {
                // Selected records are marked "U" and the list is then re-queried with the same
                // condition, so the page shows their new status.
                dbh.updateFaultRecord(selectFlag, user, "U");
            }

            if (this.condition == null) {
                this.condition = new Condition();
            }
            Page page = dbh.findMsgByCondition(condition, user);
            request.setAttribute("page", page);
            findForward("/msgrecord.jsp", true, request, response);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.condition == null) {
                this.condition = new Condition();
            }
            request.setAttribute("page", new Page());
            keyid = ResourceManager.getInstance().m_sDefault;
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(keyid)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/msgrecord.jsp", true, request, response);
        } finally {
            dbh = null;
        }
    }

    /*
     * 把选择的短信记录导出到文本文件中
     */
    public void outSMS(HttpServletRequest request,
                       HttpServletResponse response) {
        DbHelper dbh = null;
        String keyid = "";

        try {
            User user = (User) request.getSession(true)
                    .getAttribute("user");
            dbh = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
            if (this.condition == null) {
                this.condition = new Condition();
            }
            // Fetches every matching record without paging, and GetFile writes the export straight
            // to the response.
            GetFile.getSMSFile(request, response, dbh.findAllMsgByCondition(condition, user), this.condition);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.condition == null) {
                this.condition = new Condition();
            }
            request.setAttribute("page", new Page());
            keyid = ResourceManager.getInstance().m_sDefault;
            request.setAttribute(
                    "message",
                    ResourceManager.getInstance().getBykey(keyid)
                            .getString("settings.sending_failed_to_access_the_database"));
            findForward("/msgrecord.jsp", true, request, response);
        } finally {
            dbh = null;
        }
    }

    /**
     * 得到当前服务器网关和手机的设置的顺序
     */
    private String getConfigSortFlagAll() {
        // "*" is returned when no branch below matches, including an unknown sort number.
        String sortFlag = "*";
        // A non-numeric settings.using_sorted value makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        int sort = Integer.parseInt(JDSMSServer.getInstance().
                getProperties().getString("settings.using_sorted", "0"));
        String deviceUsing = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
        String phoneUsing = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
        String gatewayUsing = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
        String loraUsing = JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "no");
        String nbUsing = JDSMSServer.getInstance().getProperties().getString("settings.nbiot_using", "no");
        String bdUsing = JDSMSServer.getInstance().getProperties().getString("settings.bd_using", "no");

        // Each case 0 to 5 is one priority order over device "*", gateway "#" and phone "$", and
        // the first enabled one wins. Example: sort 3 with the gateway off and the phone on gives
        // "$".
        switch (sort) {
            case 0: {
                if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                } else if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                } else if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                }
                break;
            }
            case 1: {
                if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                } else if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                } else if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                }
                break;
            }
            case 2: {
                if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                } else if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                } else if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                }
                break;
            }
            case 3: {
                if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                } else if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                } else if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                }
                break;
            }
            case 4: {
                if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                } else if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                } else if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                }
                break;
            }
            case 5: {
                if (phoneUsing.equals("yes")) {
                    sortFlag = "$";
                } else if (gatewayUsing.equals("yes")) {
                    sortFlag = "#";
                } else if (deviceUsing.equals("yes")) {
                    sortFlag = "*";
                }
                break;
            }
            default:
                break;
        }
        // Only when device, phone and gateway are all off, the flag is taken from BD "-", then
        // NB-IoT "~", then LoRa "@". Example: with NB-IoT and LoRa both on, the result is "~".
        if ((!deviceUsing.equals("yes")) && (!phoneUsing.equals("yes")) && (!gatewayUsing.equals("yes"))) {
            if (bdUsing.equals("yes")) {
                sortFlag = "-";
            } else if (nbUsing.equals("yes")) {
                sortFlag = "~";
            } else if (loraUsing.equals("yes")) {
                sortFlag = "@";
            }
        }
        return sortFlag;
    }
}
