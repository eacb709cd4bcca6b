/*
 * Runs an embedded Jetty HTTP endpoint for the SMS server and turns each request into database
 * work or gateway sends. start() launches a WebServer thread that builds Jetty on the configured
 * port, with or without SSL, and installs one HttpHandler. The handler picks an AHttpCommand
 * subclass by exact path and creates a new one for each request. Send inserts outbound rows or
 * sends them at once, Read lists inbound rows as XML, SendStatus reads one row's status, Authorize
 * calls an NbIoTAuthorize method by reflection on DES-encrypted input, and Status renders an HTML
 * overview. Database access uses either the shared ConnectionPool or direct DriverManager
 * connections built from the db1.* properties. markMessage writes final states back to rows that
 * getMessageCache() can map.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.AGateway;
import cn.alvarex.Library;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.OutboundWapSIMessage;
import cn.alvarex.Service;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;
import cn.alvarex.otherModem.common.DesUtils;
import cn.alvarex.otherModem.nbiot.authorize.AuthorizeInfo;
import cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.thread.QueuedThreadPool;

/**
 * HTTP Server interface, included internal HTTP Server.
 */
public class HttpServer extends Interface<Integer> {

    /**
     * 无效的参数
     */
    public final static int ERR_INVALID_PARMS = -9000;

    /**
     * 数据库错误
     */
    public final static int ERR_DATABASE = -1;

    /**
     * 缺少参数
     */
    public final static int ERR_MISSING_PARMS = -9001;

    /**
     * 发送错误
     */
    public final static int ERR_SEND_ERROR = -9002;

    /**
     * 密码错误
     */
    public final static int ERR_WRONG_PASSWORD = -9003;

    /**
     * 内部错误
     */
    public final static int ERR_INTERNAL_ERROR = -9999;

    /**
     * DES密钥
     */
    private static final String DES_KEY = "CHANGE_ME_DES_KEY";

    /**
     * 授权密码
     */
    private static final String AUTH_PASSWORD = "CHANGE_ME_AUTH_PASSWORD";

    /**
     * Set by start() and read by stop(). stop() dereferences it, so stop() must only be called
     * after start().
     */
    WebServer webServer;

    private Server jettyServer;

    /**
     * DesUtils对象
     */
    private static DesUtils desUtils;

    /**
     * Only hands the settings to Interface and sets a description. The web server is not created
     * until start().
     */
    public HttpServer(String id, PropertiesConfiguration props, JDSMSServer service, InterfaceTypes type) {
        super(id, props, service, type);
        this.setDescription("Default HTTP Server interface.");
    }

    /**
     * Root log4j logger shared by the static helpers and the inner command classes through
     * getLogger().
     */
    private static Logger logger = Logger.getRootLogger();

    /**
     * Static accessor so the nested WebServer, the commands and loadDesUtils all log through the
     * same logger.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * 加载DesUtils
     */
    static void initDesUtils() {
        // Authorize calls this on every request. The DesUtils is still built only once, because
        // loadDesUtils checks for an existing instance.
        loadDesUtils();
    }

    /**
     * Returns null until initDesUtils has managed to construct a DesUtils. A failed construction
     * is only logged, so callers can still receive null.
     */
    static DesUtils getDesUtils() {
        return desUtils;
    }

    /**
     * 启动http服务器，监控端口
     *
     * @throws Exception
     */
    public void start() throws Exception {
        // The port defaults to 8080, and Integer.parseInt throws if the value is not numeric, so
        // start() fails before any thread exists. SSL is chosen only when use_ssl is exactly
        // "yes", which is the default; "Yes" or "no" gives the plain connector.
        this.setWebServer(new WebServer(getServer(), Integer.parseInt(this.getProperty("port", "8080")), this.getProperty("use_ssl", "yes").equals("yes")));
        // Thread.start returns at once. Jetty is created and started on the new thread, so the
        // port may not be bound yet when start() returns, and Jetty startup errors are only logged
        // inside WebServer.run.
        this.getWebServer().start();
        // The base interface starts only after the web thread has been launched.
        super.start();
    }

    /**
     * 停止
     */
    public void stop() throws Exception {
        // Reaches the private jettyServer through the static accessor. This relies on
        // WebServer.run having already created the Jetty server.
        WebServer.getJettyServer(this.getWebServer()).stop();
        // run() ends once jettyServer.start() returns, so the interrupt only matters if that
        // thread is still inside run().
        this.getWebServer().interrupt();
        // Jetty is stopped before the base interface, so no new HTTP commands arrive while it
        // shuts down.
        super.stop();
    }

    /**
     * Static pass-through to the private getConnection, used by the inner commands to borrow a
     * pooled connection. Every call must be paired with releaseConnection, or the connection never
     * goes back to the pool.
     */
    static Connection openConnection(HttpServer hs) throws Exception {
        return hs.getConnection();
    }

    /**
     * Returns a borrowed connection to the pool. Errors are printed rather than thrown, so it can
     * be called from finally blocks.
     */
    static void releaseConnection(HttpServer hs, Connection connection) {
        hs.returnConnection(connection);
    }

    /**
     * Used by Send when the request names no gateway. It always yields "*", "$" or "#".
     */
    static String defaultGateway(HttpServer hs) {
        return hs.getDefaultGateway();
    }

    /**
     * 更新消息状态
     *
     * @param om
     */
    public void markMessage(OutboundMessage om) {
        // Reads the db1.* settings from the server singleton on every call and opens a direct
        // DriverManager connection rather than a pooled one.
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // If the JDBC driver class named by db1.driver cannot be loaded, the status update is
        // skipped silently.
        if (!DbUtils.loadDriver(props.getString("db1.driver"))) {
            return;
        }

        Connection conn = null;
        PreparedStatement pstmt = null;

        // Messages with no entry in getMessageCache() have no database id to update, so the method
        // returns before opening a connection. The same cached value is used as the id in the
        // where clause below.
        if (this.getMessageCache().get(om.getMessageId()) == null) {
            return;
        }
        try {
            String url = "";
            url = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
            // db1.password is decrypted with PwdConf.decPwd only when db1.enc is exactly "1". Any
            // other value, including a missing one, uses the password as stored.
            conn = DriverManager.getConnection(url, props.getString("db1.username"),
                    "1".equals(props.getString("db1.enc")) ? PwdConf.decPwd(props.getString("db1.password")) : props.getString("db1.password"));
            // The table name comes from db1.tables.sms_out. The five placeholders are status,
            // sent_date, gateway_id, ref_no and the row id.
            pstmt = conn.prepareStatement("update " + props.getProperty("db1" + ".tables.sms_out") + " set status = ?, sent_date = ?, gateway_id = ?, ref_no = ? where id = ?");
            // Each outcome is written as a one-letter status: SENT becomes "S", FAILED becomes "F"
            // and UNSENT becomes "U".
            if (om.getMessageStatus() == OutboundMessage.MessageStatuses.SENT) {
                pstmt.setString(1, "S");
                // Only SENT uses the message's dispatch date. The FAILED and UNSENT branches stamp
                // the current time instead.
                pstmt.setTimestamp(2, new java.sql.Timestamp(om.getDispatchDate().getTime()));
                pstmt.setString(3, om.getGatewayId());
                pstmt.setString(4, om.getRefNo());
                // The cached value is cast to int, so it must be stored as an Integer. Any other
                // type throws ClassCastException, which the catch below only prints.
                pstmt.setLong(5, (int) this.getMessageCache().get(om.getMessageId()));
            } else if (om.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED) {
                pstmt.setString(1, "F");
                pstmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                pstmt.setString(3, om.getGatewayId());
                pstmt.setString(4, om.getRefNo());
                pstmt.setLong(5, (int) this.getMessageCache().get(om.getMessageId()));
            } else if (om.getMessageStatus() == OutboundMessage.MessageStatuses.UNSENT) {
                pstmt.setString(1, "U");
                pstmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                pstmt.setString(3, om.getGatewayId());
                pstmt.setString(4, om.getRefNo());
                pstmt.setLong(5, (int) this.getMessageCache().get(om.getMessageId()));
            }
            // For statuses other than SENT, FAILED or UNSENT no parameter has been bound.
            // executeUpdate then throws, and the catch only prints the trace.
            pstmt.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the statement and then the connection quietly. No ResultSet exists here,
            // hence the null.
            DbUtils.closeQuietly(conn, pstmt, null);
        }
    }

    WebServer getWebServer() {
        return this.webServer;
    }

    void setWebServer(WebServer webServer) {
        this.webServer = webServer;
    }

    /**
     * Format date as ISO8601
     *
     * @param d
     * @return
     */
    protected String getDateAsISO8601(Date d) {
        // A null date is replaced by the current time, so XML date fields are never empty, even
        // before a message is dispatched.
        if (d == null) {
            d = new Date();
        }

        // A new SimpleDateFormat is built on each call because instances are not thread-safe and
        // requests run on many Jetty threads. The Z pattern gives an offset like +0800.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String strDate = df.format(d);
        // One extra character of capacity for the colon that is inserted into the offset.
        StringBuilder sb = new StringBuilder(strDate.length() + 1);
        // Splits the string before the last two characters so that an offset of +0800 comes out as
        // +08:00, the ISO 8601 form with a colon.
        sb.append(strDate.substring(0, strDate.length() - 2));
        sb.append(":");
        sb.append(strDate.substring(strDate.length() - 2));
        return sb.toString();
    }

    private Connection getConnection() throws Exception {
        Connection conn = null;
        // Creates the pool on first use and after that only borrows from it. The pool itself is
        // the process-wide ConnectionPool instance.
        ConnectionPool cp = ConnectionPool.getInstance();
        if (!cp.isPoolCreate()) {
            cp.createPool();
        }
        conn = cp.getConnection();
        return conn;
    }

    private void returnConnection(Connection conn) {
        ConnectionPool cp = ConnectionPool.getInstance();
        try {
            // A failed return is printed and swallowed, so callers in finally blocks never see an
            // exception from this method.
            cp.returnConnection(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serve up an abstract http command.
     */
    abstract class AHttpCommand {

        /**
         * The JDSMSServer.
         */
        private JDSMSServer jdsmsServer;

        /**
         * The target servlet request.
         */
        private String target;

        /**
         * The servlet request.
         */
        private HttpServletRequest request;

        /**
         * The servlet response.
         */
        private HttpServletResponse response;

        /**
         * Stores the server, target, request and response for one request. Subclasses write the
         * reply in process() and must mark the Jetty Request as handled themselves.
         */
        public AHttpCommand(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            this.setJDSMSServer(jdsmsServer);
            this.setTarget(target);
            this.setRequest(request);
            this.setResponse(response);
        }

        protected JDSMSServer getJDSMSServer() {
            return jdsmsServer;
        }

        protected void setJDSMSServer(JDSMSServer jdsmsServer) {
            this.jdsmsServer = jdsmsServer;
        }

        protected String getTarget() {
            return target;
        }

        protected void setTarget(String target) {
            this.target = target;
        }

        protected HttpServletRequest getRequest() {
            return request;
        }

        protected void setRequest(HttpServletRequest request) {
            this.request = request;
        }

        protected HttpServletResponse getResponse() {
            return response;
        }

        protected void setResponse(HttpServletResponse response) {
            this.response = response;
        }

        /**
         * @throws IOException
         * @throws ServletException
         */
        public abstract void process() throws IOException, ServletException;
    }

    /**
     * Dispatches HTTP requests to the matching command by path.
     */
    class HttpHandler extends AbstractHandler {

        /**
         * The JDSMSServer.
         */
        protected JDSMSServer server;

        /**
         * HttpHandler.
         *
         * @param server JDSMSServer
         */
        public HttpHandler(JDSMSServer server) {
            super();
            // Each command built by handle() gets this server. HttpHandler itself keeps no
            // per-request state.
            this.server = server;
        }

        /**
         * 获取调用的对象
         *
         * @return
         */
        protected JDSMSServer getJDSMSServer() {
            return server;
        }

        /*
         * (non-Javadoc)
         *
         * @see org.mortbay.jetty.Handler#handle(java.lang.String, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
         */
        public void handle(String target, HttpServletRequest req, HttpServletResponse resp, int dispatch) throws IOException, ServletException {
            // Matching is exact on getPathInfo(), and both "/" and "/status" render Status. A new
            // command object is created for each request. Any other path is left unmarked, so no
            // command writes a reply for it.
            if (req.getPathInfo().toString().equals("/")) {
                new Status(this.getJDSMSServer(), target, req, resp).process();
            } else if (req.getPathInfo().toString().equals("/status")) {
                new Status(this.getJDSMSServer(), target, req, resp).process();
            } else if (req.getPathInfo().toString().equals("/send")) {
                new Send(this.getJDSMSServer(), target, req, resp).process();
            } else if (req.getPathInfo().toString().equals("/read")) {
                new Read(this.getJDSMSServer(), target, req, resp).process();
            } else if (req.getPathInfo().toString().equals("/sendstatus")) {
                new SendStatus(this.getJDSMSServer(), target, req, resp).process();
            } else if (req.getPathInfo().toString().equals("/authorize")) {
                new Authorize(this.getJDSMSServer(), target, req, resp).process();
            }


        }
    }

    /**
     * 设备授权
     */
    public class Authorize extends AHttpCommand {

        public Authorize(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            super(jdsmsServer, target, request, response);
        }

        @Override
        public void process() throws IOException {
            // The writer and the XML header are set up before any parsing, so every outcome,
            // including failures, starts with the header.
            PrintWriter out = this.getResponse().getWriter();
            out.println("<?xml version='1.0' encoding=\"UTF-8\"?>");
            try {

                // Makes sure the shared DES helper exists. If its construction failed, getDesUtils
                // returns null and the calls below land in the catch, which writes an empty
                // result.
                initDesUtils();
                // All four parameters arrive DES-encrypted under the one shared key. Whatever
                // decrypt throws on a missing or malformed value is caught below and answered with
                // an empty result.
                String token = HttpServer.getDesUtils().decrypt(this.getRequest()
                        .getParameter("token"));
                String action = HttpServer.getDesUtils().decrypt(this.getRequest()
                        .getParameter("action"));
                String para = HttpServer.getDesUtils().decrypt(this.getRequest()
                        .getParameter("para"));
                String password = HttpServer.getDesUtils().decrypt(this.getRequest()
                        .getParameter("password"));
                // The decrypted password must equal AUTH_PASSWORD exactly. A mismatch gets the
                // encrypted text "password error" and no further processing.
                if (!AUTH_PASSWORD.equals(password)) {
                    out.printf("<result>%s</result>", HttpServer.getDesUtils().encrypt("password error"));
                    ((Request) this.getRequest()).setHandled(true);
                    // Early returns skip the setHandled at the end of the method, which is why
                    // each one marks the request handled itself.
                    return;
                }
                // The action and para pair must pass NbIoTAuthorize.isActionAndParaLegal before
                // the action name is used for reflection.
                if (!NbIoTAuthorize.isActionAndParaLegal(action, para)) {
                    out.printf("<result>%s</result>", HttpServer.getDesUtils().encrypt("action or para illegal"));
                    ((Request) this.getRequest()).setHandled(true);
                    return;
                }
                String result = "";
                // Loads NbIoTAuthorize by name and creates it with its public no-argument
                // constructor. A new instance is made for every request.
                Class c = Class.forName("cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize");
                NbIoTAuthorize nbIoTAuthorize = (NbIoTAuthorize) c.newInstance();
                // getMethod finds only public methods whose single parameter is an AuthorizeInfo.
                // An unknown action name throws NoSuchMethodException, which ends in the
                // empty-result catch.
                Method method = c.getMethod(action, AuthorizeInfo.class);//获得方法.
                AuthorizeInfo para1 = new AuthorizeInfo();
                // para must be wrapped in one character at each end; those two characters are
                // dropped and the rest is split on commas. For example, "[SN1,RC9,Acme]" sets
                // serial SN1, registration code RC9 and company Acme. A para shorter than two
                // characters throws and gets an empty result.
                String[] parr = para.substring(1, para.length() - 1).split(",");
                para1.setSerialNum(parr[0]);
                // Only the serial number is required. Each later field is set only when the split
                // produced enough parts.
                if (parr.length > 1) {
                    para1.setRegCode(parr[1]);
                }
                if (parr.length > 2) {
                    para1.setCompany(parr[2]);
                }
                if (parr.length > 3) {
                    para1.setTelephone(parr[3]);
                }
                if (parr.length > 4) {
                    para1.setTelephone(parr[4]);
                }
                // The invoked method's return value is cast to String and DES-encrypted before it
                // is written, so the client decrypts the reply with the same key.
                result = (String) method.invoke(nbIoTAuthorize, new Object[]{para1});//操作方法.
                out.printf("<result>%s</result>", HttpServer.getDesUtils().encrypt(result));
            } catch (Exception e) {
                // Any failure, from decryption through reflection and invocation, produces an
                // empty result element with no cause given.
                out.printf("<result>%s</result>", "");
            }
            ((Request) this.getRequest()).setHandled(true);
        }

        /**
         * 查询短信状态
         *
         * @param msgId
         * @return
         */
        private String getStatusText(long msgId) {
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            if (!DbUtils.loadDriver(props.getString("db1.driver"))) {
                return "load driver error";
            }

            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                String url = "";
                url = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
                conn = DriverManager.getConnection(url, props.getString("db1.username"),
                        "1".equals(props.getString("db1.enc")) ? PwdConf.decPwd(props.getString("db1.password")) : props.getString("db1.password"));
                pstmt = conn.prepareStatement(String.format("select status from  %s where id ='" + msgId + "'", props.getProperty("db1" + ".tables.sms_out")));
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    return rs.getString(1);
                }
                return "no data";
            } catch (SQLException ex) {
                return ex.toString();
            } finally {
                DbUtils.closeQuietly(conn, pstmt, rs);
            }

        }
    }

    /**
     * 获取设备发送状态
     */
    public class SendStatus extends AHttpCommand {

        public SendStatus(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            super(jdsmsServer, target, request, response);
        }

        @Override
        public void process() throws IOException {
            PrintWriter out = this.getResponse().getWriter();
            // msgid is required. Long.valueOf throws NumberFormatException for a missing or
            // non-numeric value, and that escapes process() before any XML is written.
            String msgId = this.getRequest().getParameter("msgid");
            String status = "";
            // The text is either the raw status column ("S", "F" or "U", as written by markMessage
            // and insertMessage), or one of "no data" or "load driver error", or an SQLException's
            // text.
            status = getStatusText(Long.valueOf(msgId));
            // The HTTP status is always 200, even when the lookup failed, so callers must inspect
            // the status element.
            this.getResponse().setStatus(200);
            out.println("<?xml version='1.0' encoding=\"UTF-8\"?>");
            out.printf("<status>%s</status>", status);
            ((Request) this.getRequest()).setHandled(true);
        }

        /**
         * 查询短信状态
         *
         * @param msgId
         * @return
         */
        private String getStatusText(long msgId) {
            // Opens its own DriverManager connection from the db1.* settings on every lookup; it
            // does not use the pool.
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            if (!DbUtils.loadDriver(props.getString("db1.driver"))) {
                return "load driver error";
            }

            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                String url = "";
                url = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
                String driverName = "";
                // db1.enc and db1.password default to empty strings here. The password is
                // decrypted only when db1.enc is "1", the same rule markMessage uses.
                String enc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
                String pwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");
                String dpwd = pwd;
                if (enc != null && enc.equals("1")) {
                    dpwd = PwdConf.decPwd(pwd);
                }
                conn = DriverManager.getConnection(url, props.getString("db1.username"),
                        dpwd);
                // The id is placed into the query as a quoted literal, and String.format fills in
                // the table name from db1.tables.sms_out.
                pstmt = conn.prepareStatement(String.format("select status from  %s where id ='" + msgId + "'", props.getProperty("db1" + ".tables.sms_out")));
                rs = pstmt.executeQuery();
                // Only the first matching row's status is returned. "no data" means no row has
                // that id.
                if (rs.next()) {
                    return rs.getString(1);
                }
                return "no data";
            } catch (SQLException ex) {
                return ex.toString();
            } finally {
                // The connection, statement and result set are closed quietly on every path,
                // including the early returns inside try.
                DbUtils.closeQuietly(conn, pstmt, rs);
            }

        }
    }

    /**
     * 发送接口
     */
    public class Send extends AHttpCommand {

        public Send(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            super(jdsmsServer, target, request, response);
        }

        @Override
        public void process() throws IOException {
            // Counts validation failures in the asynchronous loops. Every error path also breaks
            // out of its loop, so later recipients are never reached.
            int numError = 0;

            PrintWriter out = this.getResponse().getWriter();
            // The XML header and the opening result tag are written before the password check, so
            // every outcome, even a wrong password, is wrapped in one result element.
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<result>");

            // Every request header name is printed to standard output before processing starts.
            Enumeration en = this.getRequest().getHeaderNames();
            while (en.hasMoreElements()) {
                System.out.println(en.nextElement());
            }

            String pwd = this.getRequest().getParameter("password");

            // The password is compared case-insensitively with the password.send property. A
            // request without a password parameter always takes the wrong-password branch.
            if (pwd != null && pwd.equalsIgnoreCase(HttpServer.this.getProperty("password.send", ""))) {
                // The text/xml content type is set only on this authorised path.
                this.getResponse().setContentType("text/xml");
                this.getResponse().setStatus(200);
                String to = this.getRequest().getParameter("recipient");
                // 判断设备的签名
                String signature = JDSMSServer.getInstance().getProperties().getString("settings.device_signature", "");
                String msg = this.getRequest().getParameter("text");
                //如果等于1，表示同步；否则异步
                String sync = this.getRequest().getParameter("sync");
                if (!"1".equals(sync)) {
                    sync = "0";
                }
                if (msg != null && !signature.trim().isEmpty()) {
                    msg = msg + signature;
                }
                // 发送短信的目标通道
                String gateway = this.getRequest().getParameter("gateway");

                // getDefaultGateway only ever returns "*", "$" or "#", so when the request omits
                // the gateway one of these three branches always assigns it.
                if (null == gateway || "".equals(gateway)) {
                    //加载默认的路由
                    String defaultGateway = HttpServer.defaultGateway(HttpServer.this);
                    if ("*".equals(defaultGateway)) {
                        gateway = "*";
                    } else if ("$".equals(defaultGateway)) {
                        gateway = "$";
                    } else if ("#".equals(defaultGateway)) {
                        gateway = "#";
                    }
                }
                String[] toArray = null;
                // Both recipient and text must be non-empty. Otherwise a single ERR_MISSING_PARMS
                // error is written and nothing is stored.
                if (to != null && to.length() != 0 && msg != null && msg.length() != 0) {


                    // sync=1 sends at once through sendViaGateway and stores no rows itself.
                    // Otherwise each recipient only gets a row inserted with status "U".
                    if ("1".equals(sync)) {
                        if ("1".equals(sync)){
                            sendViaGateway(gateway, to, msg, out);
                        }
                    } else {
                        // This branch and the else branch below run identical per-recipient steps,
                        // so any change to one must be copied to the other.
                        if ("md".equals(gateway) || "#".equals(gateway)) {
                            // 处理一点号多号的情况
                            toArray = to.split(",");

                            List<OutboundMessage> batchMessages = new ArrayList<>();
                            for (int i = 0; i < toArray.length; i++) {
                                OutboundMessage msgObj = new OutboundMessage(toArray[i], msg);


                                // 编码

                                String enc = this.getRequest().getParameter("encoding");
                                if (enc != null && enc.length() != 0) {
                                    if (enc.equalsIgnoreCase("7")) {
                                        msgObj.setEncoding(Message.MessageEncodings.ENC7BIT);
                                    } else if (enc.equalsIgnoreCase("U")) {
                                        msgObj.setEncoding(Message.MessageEncodings.ENCUCS2);
                                    } else {
                                        numError++;
                                        writeError(out, ERR_INVALID_PARMS, "Invalid encoding requested.");
                                        break;
                                    }
                                }

                                // 优先级

                                String pri = this.getRequest().getParameter("priority");
                                // A priority that does not parse as an int behaves like a bad
                                // encoding: one error is written and the loop stops at this
                                // recipient.
                                if (pri != null && pri.length() != 0) {
                                    try {
                                        msgObj.setPriority(Integer.parseInt(pri));
                                    } catch (Exception ex) {
                                        numError++;
                                        writeError(out, ERR_INVALID_PARMS, "Invalid priority requested.");
                                        break;
                                    }
                                }

                                // From

                                String strFrom = this.getRequest().getParameter("from");
                                // A non-empty from value is kept as the message's sender and ends
                                // up in the originator column.
                                if (strFrom != null && strFrom.length() != 0) {
                                    msgObj.setFrom(strFrom);
                                }
                                // 指定网关
                                msgObj.setGatewayId(gateway);

                                // This is always true when it is reached, because every path that
                                // increments numError breaks out of the loop first.
                                if (numError == 0) {
                                    try {
                                        // insertMessage returns the new row's id, or -1 when the
                                        // id query returns no row. That number is reported to the
                                        // client as msg_id.
                                        long inId = insertMessage(msgObj, null);
                                        writeResultWithId(out, msgObj, inId);

                                        // A recipient must be an optional "+" followed by 1 to 16
                                        // digits. For example, "+12345" passes and "12-345" fails.
                                        // A failing recipient already has a row, so it is reported
                                        // a second time as FAILED and markMessage updates that row
                                        // only if the message is cached.
                                        if (msgObj.getRecipient().matches("\\+?\\d{1,16}")) {
                                            batchMessages.add(msgObj);
                                        } else {
                                            msgObj.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                                            writeResult(out, msgObj);
                                            HttpServer.this.markMessage(msgObj);
                                        }


                                    } catch (Exception ex) {
                                        // insertMessage wraps every error in a RuntimeException,
                                        // so the message is reported as FAILED with that
                                        // exception's message text.
                                        msgObj.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                                        writeResultWithError(out, msgObj, ex.getMessage());
                                        HttpServer.this.markMessage(msgObj);
                                    }
                                }
                            }

                        } else {
                            // Same per-recipient steps as the "md"/"#" branch above. The only
                            // difference is the gateway value stored with each row.
                            toArray = to.split(",");

                            List<OutboundMessage> batchMessages = new ArrayList<>();
                            for (int i = 0; i < toArray.length; i++) {
                                OutboundMessage msgObj = new OutboundMessage(toArray[i], msg);


                                // 编码

                                String enc = this.getRequest().getParameter("encoding");
                                // Same encoding rule as above: "7" or "U" are accepted, and
                                // anything else stops the loop after writing ERR_INVALID_PARMS.
                                if (enc != null && enc.length() != 0) {
                                    if (enc.equalsIgnoreCase("7")) {
                                        msgObj.setEncoding(Message.MessageEncodings.ENC7BIT);
                                    } else if (enc.equalsIgnoreCase("U")) {
                                        msgObj.setEncoding(Message.MessageEncodings.ENCUCS2);
                                    } else {
                                        numError++;
                                        writeError(out, ERR_INVALID_PARMS, "Invalid encoding requested.");
                                        break;
                                    }
                                }

                                // 优先级

                                String pri = this.getRequest().getParameter("priority");
                                // Same priority rule as above: a non-integer value writes one
                                // error and ends the loop.
                                if (pri != null && pri.length() != 0) {
                                    try {
                                        msgObj.setPriority(Integer.parseInt(pri));
                                    } catch (Exception ex) {
                                        numError++;
                                        writeError(out, ERR_INVALID_PARMS, "Invalid priority requested.");
                                        break;
                                    }
                                }

                                // From

                                String strFrom = this.getRequest().getParameter("from");
                                if (strFrom != null && strFrom.length() != 0) {
                                    msgObj.setFrom(strFrom);
                                }
                                // 指定网关
                                msgObj.setGatewayId(gateway);

                                if (numError == 0) {
                                    try {
                                        long inId = insertMessage(msgObj, null);
                                        writeResultWithId(out, msgObj, inId);

                                        // Same recipient check as above: a recipient that is not 1
                                        // to 16 digits with an optional "+" is inserted, then
                                        // marked FAILED and reported a second time.
                                        if (msgObj.getRecipient().matches("\\+?\\d{1,16}")) {
                                            batchMessages.add(msgObj);
                                        } else {
                                            msgObj.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                                            writeResult(out, msgObj);
                                            HttpServer.this.markMessage(msgObj);
                                        }


                                    } catch (Exception ex) {
                                        msgObj.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                                        writeResultWithError(out, msgObj, ex.getMessage());
                                        HttpServer.this.markMessage(msgObj);


                                    }
                                }
                            }

                        }


                    }
                } else {
                    numError++;
                    // Written directly inside result, with no send element, because no message was
                    // created.
                    writeError(out, ERR_MISSING_PARMS, "Missing Parameters.");
                }

            } else {
                // The wrong-password error sits inside the result element that is already open.
                // The HTTP status and content type are not set on this path.
                writeError(out, ERR_WRONG_PASSWORD, "Invalid password.");
            }
            // The closing tag is written on every path through process(), so the response is
            // always one complete result element.
            out.println("</result>");
            ((Request) this.getRequest()).setHandled(true);

        }

        /**
         * Unlike the asynchronous path, this method validates every recipient first and sends only
         * if all of them pass, so a single bad encoding or priority means nothing is sent.
         */
        private void sendViaGateway(String gateway, String to, String msg, PrintWriter out) {

            int numError = 0;

            String[] toArray = null;
            // gateway is never null here because process() has already filled in a default. Only
            // "*" or ids starting with "modem" are accepted; "$", "#" and any other value produce
            // ERR_MISSING_PARMS.
            if ("*".equals(gateway) || gateway.startsWith("modem")) {
                // Recipients are separated by commas, as in the asynchronous path, but no number
                // format check is applied before sending.
                toArray = to.split(",");

                List<OutboundMessage> batchMessages = new ArrayList<>();
                for (int i = 0; i < toArray.length; i++) {
                    OutboundMessage msgObj = new OutboundMessage(toArray[i], msg);


                    // 编码

                    String enc = this.getRequest().getParameter("encoding");
                    // Encoding "7" or "U" is applied, case-insensitively. Anything else writes
                    // ERR_INVALID_PARMS and breaks out of the loop, and numError then blocks the
                    // send phase.
                    if (enc != null && enc.length() != 0) {
                        if (enc.equalsIgnoreCase("7")) {
                            msgObj.setEncoding(Message.MessageEncodings.ENC7BIT);
                        } else if (enc.equalsIgnoreCase("U")) {
                            msgObj.setEncoding(Message.MessageEncodings.ENCUCS2);
                        } else {
                            numError++;
                            writeError(out, ERR_INVALID_PARMS, "Invalid encoding requested.");
                            break;
                        }
                    }

                    // 优先级

                    String pri = this.getRequest().getParameter("priority");
                    // A priority that does not parse as an int also breaks the loop and so cancels
                    // the whole batch.
                    if (pri != null && pri.length() != 0) {
                        try {
                            msgObj.setPriority(Integer.parseInt(pri));
                        } catch (Exception ex) {
                            numError++;
                            writeError(out, ERR_INVALID_PARMS, "Invalid priority requested.");
                            break;
                        }
                    }

                    // From

                    String strFrom = this.getRequest().getParameter("from");
                    if (strFrom != null && strFrom.length() != 0) {
                        msgObj.setFrom(strFrom);
                    }
                    // 指定网关
                    msgObj.setGatewayId(gateway);

                    // Messages are only collected here. This path never inserts database rows.
                    batchMessages.add(msgObj);

                }

                // The send phase runs only when every recipient passed validation.
                if (numError == 0) {

                    for (int i = 0; i < batchMessages.size(); i++) {
                        OutboundMessage msgObj = batchMessages.get(i);
                        try {
                            // Messages go to Service.getInstance().sendMessage one at a time, in
                            // request order. writeResult then reports each message's resulting
                            // status.
                            Service.getInstance().sendMessage(msgObj);
                            writeResult(out, msgObj);
                        } catch (Exception ex) {
                            // A failed send is reported with the exception's message, and later
                            // messages are still attempted.
                            writeResultWithError(out, msgObj, ex.getMessage());
                        } finally {
                            // markMessage runs in finally, so every outcome is written back. It
                            // only changes a row when the message id is in the message cache.
                            HttpServer.this.markMessage(msgObj);
                        }
                    }

                }

            } else {
                numError++;
                writeError(out, ERR_MISSING_PARMS, "Missing Parameters.");
            }
        }

        /**
         * 插入消息到数据库
         *
         * @param msg
         * @param originator
         * @return
         */
        private long insertMessage(OutboundMessage msg, String originator) {
            // Unlike markMessage and the status lookups, this method uses a pooled connection,
            // which finally returns to the pool.
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

            Connection conn = null;
            PreparedStatement pstmt = null;
            String url = "";

            try {

                url = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
                conn = HttpServer.openConnection(HttpServer.this);
                // Nineteen columns in a fixed order, with the table from db1.tables.sms_out ("db"
                // + "1" builds the same key). Each setX call below binds the placeholder of the
                // same index.
                pstmt = conn.prepareStatement(String.format("insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", props.getProperty("db" + "1" + ".tables.sms_out")));

                // The type column is "W" for a WAP SI message and "O" for any other outbound
                // message.
                if (msg instanceof OutboundWapSIMessage) {
                    pstmt.setString(1, "W");
                } else {
                    pstmt.setString(1, "O");
                }

                pstmt.setString(2, msg.getRecipient());
                // A non-null originator argument is stored in the text column instead of the
                // message text. Send always passes null, so the text itself is stored.
                if (originator != null) {
                    pstmt.setString(3, originator);
                } else {
                    pstmt.setString(3, msg.getText());
                }

                pstmt.setString(4, "");

                if (msg instanceof OutboundWapSIMessage) {
                    pstmt.setString(5, ((OutboundWapSIMessage) msg).getUrl().toString());
                    pstmt.setString(6, ((OutboundWapSIMessage) msg).getExpireDate().toString());
                } else {
                    pstmt.setTimestamp(5, null);
                    pstmt.setString(6, null);
                }

                // create_date comes from the message's own creation date, not from the database
                // clock.
                pstmt.setTimestamp(7, new java.sql.Timestamp(msg.getDate().getTime()));

                // A null sender is stored as an empty string rather than SQL NULL.
                pstmt.setString(8, msg.getFrom() == null ? "" : msg.getFrom());

                // Encodings are stored as "7", "8" or "U". Any other encoding leaves placeholder 9
                // unbound, executeUpdate then throws, and the caller sees a RuntimeException.
                if (msg.getEncoding().equals(Message.MessageEncodings.ENC7BIT)) {
                    pstmt.setString(9, "7");
                } else if (msg.getEncoding().equals(Message.MessageEncodings.ENC8BIT)) {
                    pstmt.setString(9, "8");
                } else if (msg.getEncoding().equals(Message.MessageEncodings.ENCUCS2)) {
                    pstmt.setString(9, "U");
                }

                if (msg.getStatusReport()) {
                    pstmt.setInt(10, 1);
                } else {
                    pstmt.setInt(10, 0);
                }

                if (msg.getFlashSms()) {
                    pstmt.setInt(11, 1);
                } else {
                    pstmt.setInt(11, 0);
                }

                // New rows start with ports -1, no sent_date, status "U" and an error count of 0.
                // markMessage later replaces the status and sent_date.
                pstmt.setInt(12, -1);
                pstmt.setInt(13, -1);
                pstmt.setTimestamp(14, null);
                pstmt.setString(15, msg.getRefNo());
                pstmt.setInt(16, msg.getPriority());
                pstmt.setString(17, "U");
                pstmt.setInt(18, 0);

                pstmt.setString(19, msg.getGatewayId());

                pstmt.executeUpdate();
                // The insert statement is closed and nulled before it is reused for the id query,
                // so the finally block only closes whichever statement is current.
                DbUtils.close(pstmt);
                pstmt = null;
                // 读取刚插入记录的ID
                String sql = "";
                // How the new id is read depends on db1.type: sequence currval for the Oracle-like
                // types, lastval() for PostgreSQL, and @@identity otherwise. These values are
                // session-scoped, so the query must run on the same connection right after the
                // insert. A missing db1.type throws and is wrapped below.
                if (props.getString("db1.type").equalsIgnoreCase("Oracle")
                        || props.getString("db1.type").equalsIgnoreCase("oracle-rac")
                        || props.getString("db1.type").equalsIgnoreCase("Dm7")
                        || props.getString("db1.type").equalsIgnoreCase("OSCAR7")
                        || props.getString("db1.type").equalsIgnoreCase("KINGBASE8")) {
                    sql = "select smsserver_out_seq.currval from dual";
                } else if (props.getString("db1.type").equalsIgnoreCase("postgresql")) {
                    sql = "select lastval()";
                } else {
                    sql = "select @@identity";
                }
                pstmt = conn.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    return rs.getLong(1);
                }
                // -1 means the id query returned no row. The caller still reports that value as
                // msg_id.
                return -1;
            } catch (Exception e) {
                getLogger().error("调用http接口插入数据库出错", e);
                // The logged error is rethrown unchecked so that Send marks the message FAILED and
                // reports the cause.
                throw new RuntimeException(e);
            } finally {
                // The statement is closed and the connection goes back to the pool on success and
                // on failure.
                DbUtils.closeQuietly(pstmt);
                HttpServer.releaseConnection(HttpServer.this, conn);
            }

        }

        /**
         * 批量插入消息到数据库
         *
         * @param msgList
         * @param originator
         * @return
         */
        private boolean insertBatch(List<OutboundMessage> msgList, String originator) {
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            if (!DbUtils.loadDriver(props.getString("db1.driver"))) {
                return false;
            }
            Connection conn = null;
            PreparedStatement pstmt = null;

            try {
                String url = "";
                url = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
                String driverName = "";
                String enc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
                String pwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");
                String dpwd = pwd;
                if (enc != null && enc.equals("1")) {
                    dpwd = PwdConf.decPwd(pwd);
                }
                conn = DriverManager.getConnection(url, props.getString("db1.username"),
                        dpwd);

                String sql = String.format("insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        props.getProperty("db1.tables.sms_out"));
                conn.setAutoCommit(false);
                pstmt = conn.prepareStatement(sql);
                for (int i = 0; i < msgList.size(); i++) {
                    OutboundMessage msg = msgList.get(i);
                    if (msg instanceof OutboundWapSIMessage) {
                        pstmt.setString(1, "W");
                    } else {
                        pstmt.setString(1, "O");
                    }

                    pstmt.setString(2, msg.getRecipient());
                    if (originator != null) {
                        pstmt.setString(3, originator);
                    } else {
                        pstmt.setString(3, msg.getText());
                    }

                    pstmt.setString(4, "");

                    if (msg instanceof OutboundWapSIMessage) {
                        pstmt.setString(5, ((OutboundWapSIMessage) msg).getUrl().toString());
                        pstmt.setString(6, ((OutboundWapSIMessage) msg).getExpireDate().toString());
                    } else {
                        pstmt.setString(5, null);
                        pstmt.setString(6, null);
                    }

                    pstmt.setTimestamp(7, new java.sql.Timestamp(msg.getDate().getTime()));

                    pstmt.setString(8, "");

                    if (msg.getEncoding().equals(Message.MessageEncodings.ENC7BIT)) {
                        pstmt.setString(9, "7");
                    } else if (msg.getEncoding().equals(Message.MessageEncodings.ENC8BIT)) {
                        pstmt.setString(9, "8");
                    } else if (msg.getEncoding().equals(Message.MessageEncodings.ENCUCS2)) {
                        pstmt.setString(9, "U");
                    }

                    if (msg.getStatusReport()) {
                        pstmt.setInt(10, 1);
                    } else {
                        pstmt.setInt(10, 0);
                    }

                    if (msg.getFlashSms()) {
                        pstmt.setInt(11, 1);
                    } else {
                        pstmt.setInt(11, 0);
                    }

                    pstmt.setInt(12, -1);
                    pstmt.setInt(13, -1);
                    pstmt.setTimestamp(14, null);
                    pstmt.setString(15, msg.getRefNo());
                    pstmt.setInt(16, msg.getPriority());
                    pstmt.setString(17, "U");
                    pstmt.setInt(18, 0);
                    pstmt.setString(19, msg.getGatewayId());
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
                conn.commit();
                DbUtils.close(pstmt);
            } catch (SQLException e) {
                getLogger().error("HttpServer->insertMsgSIntoDb occur error", e);
                try {
                    conn.rollback();
                    return false;
                } catch (SQLException e1) {
                    getLogger().error("HttpServer->insertMsgSIntoDb 事物回滚出现异常", e1);
                    return false;
                }
            } finally {
                DbUtils.closeQuietly(conn);
            }
            return true;
        }

        /**
         * 输出消息发送结果
         *
         * @param out
         * @param msg
         */
        private void writeResult(PrintWriter out, OutboundMessage msg) {
            // SENT and UNSENT are both reported as SENT with error 0. Every other status is
            // reported as FAILED with ERR_SEND_ERROR.
            out.println("<send>");
            if (msg.getMessageStatus() != OutboundMessage.MessageStatuses.SENT && msg.getMessageStatus() != OutboundMessage.MessageStatuses.UNSENT) {
                out.printf("<error>%d</error>", ERR_SEND_ERROR);
                out.printf("<error_description>%s</error_description>", "Message not sent.");
                out.printf("<message_status>%s</message_status>", OutboundMessage.MessageStatuses.FAILED);
            } else {
                out.printf("<error>%d</error>", 0);
                out.printf("<message_status>%s</message_status>", OutboundMessage.MessageStatuses.SENT);
            }
            out.printf("<recipient>%s</recipient>", msg.getRecipient());
            // The dispatch date may still be null for a message that was not sent, and
            // getDateAsISO8601 then substitutes the current time.
            out.printf("<sent_date>%s</sent_date>", HttpServer.this.getDateAsISO8601(msg.getDispatchDate()));
            out.printf("<submit_date>%s</submit_date>", HttpServer.this.getDateAsISO8601(msg.getDate()));
            // A failure_cause element is added only for FAILED messages.
            if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED) {
                out.printf("<failure_cause>%s</failure_cause>", msg.getFailureCause());
            }
            out.printf("<ref_no>%s</ref_no>", msg.getRefNo());
            out.printf("<gateway>%s</gateway>", msg.getGatewayId());
            out.println("</send>");
        }

        /**
         * 给HTTP客户端消息返回id信息
         *
         * @param out
         * @param msg
         */
        private void writeResultWithId(PrintWriter out, OutboundMessage msg, long id) {
            // Same layout as writeResult, plus the database id in msg_id.
            out.println("<send>");
            if (msg.getMessageStatus() != OutboundMessage.MessageStatuses.SENT && msg.getMessageStatus() != OutboundMessage.MessageStatuses.UNSENT) {
                out.printf("<error>%d</error>", ERR_SEND_ERROR);
                out.printf("<error_description>%s</error_description>", "Message not sent.");
                out.printf("<message_status>%s</message_status>", OutboundMessage.MessageStatuses.FAILED);
            } else {
                out.printf("<error>%d</error>", 0);
                // Unlike writeResult, this prints the message's real status, so a freshly queued
                // row is reported as UNSENT.
                out.printf("<message_status>%s</message_status>", msg.getMessageStatus());
            }
            out.printf("<recipient>%s</recipient>", msg.getRecipient());
            out.printf("<sent_date>%s</sent_date>", HttpServer.this.getDateAsISO8601(msg.getDispatchDate()));
            out.printf("<submit_date>%s</submit_date>", HttpServer.this.getDateAsISO8601(msg.getDate()));
            if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED) {
                out.printf("<failure_cause>%s</failure_cause>", msg.getFailureCause());
            }
            out.printf("<ref_no>%s</ref_no>", msg.getRefNo());
            out.printf("<msg_id>%s</msg_id>", id);
            out.printf("<gateway>%s</gateway>", msg.getGatewayId());
            out.println("</send>");
        }

        /**
         * 输出错误信息
         *
         * @param out
         * @param msg
         * @param error
         */
        private void writeResultWithError(PrintWriter out, OutboundMessage msg, String error) {
            out.println("<send>");
            // Only SENT counts as success here. Every other status gets ERR_SEND_ERROR together
            // with the supplied error text.
            if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.SENT) {
                out.printf("<error>%d</error>", 0);
            } else {
                out.printf("<error>%d</error>", ERR_SEND_ERROR);
                out.printf("<error_description>%s</error_description>", error);
            }
            out.printf("<message_status>%s</message_status>", msg.getMessageStatus());
            out.printf("<recipient>%s</recipient>", msg.getRecipient());
            out.printf("<sent_date>%s</sent_date>", HttpServer.this.getDateAsISO8601(msg.getDispatchDate()));
            out.printf("<submit_date>%s</submit_date>", HttpServer.this.getDateAsISO8601(msg.getDate()));
            if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED) {
                out.printf("<failure_cause>%s</failure_cause>", msg.getFailureCause());
            }
            out.printf("<ref_no>%s</ref_no>", msg.getRefNo());
            out.printf("<gateway>%s</gateway>", msg.getGatewayId());
            out.println("</send>");
        }

        /**
         * 返回错误信息
         *
         * @param out
         * @param errorCode
         * @param errorDescription
         */
        private void writeError(PrintWriter out, int errorCode, String errorDescription) {
            // Writes bare error elements with no send wrapper, so they sit directly inside the
            // open result element.
            out.printf("<error>%d</error>", errorCode);
            out.printf("<error_description>%s</error_description>", errorDescription);
        }

        /**
         * 返回错误信息
         *
         * @param out
         * @param errorCode
         */
        private void writeError(PrintWriter out, int errorCode) {
            out.printf("<error>%d</error>", errorCode);
        }
    }

    /**
     * 获取默认的网关
     *
     * @return
     */
    private String getDefaultGateway() {
        // 默认所有网关发送
        String gate = "*";
        // settings.using_sorted, 0 to 5, picks the order in which three channels are tried: device
        // ("*"), gateway ("#") and phone ("$"). A non-numeric value makes parseInt throw.
        int usingSorted = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
        // Each channel counts as enabled only when its flag is exactly "yes". All three flags
        // default to "yes".
        String device = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
        String simtop = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
        String md = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
        // The orders are 0: * # $, 1: * $ #, 2: # * $, 3: # $ *, 4: $ * #, 5: $ # *. For example,
        // using_sorted=3 with gateway_using=no and phone_using=yes returns "$".
        switch (usingSorted) {
            case 0:
                if (device.equals("yes")) {
                    return "*";
                }
                if (md.equals("yes")) {
                    return "#";
                }
                if (simtop.equals("yes")) {
                    return "$";
                }
                break;
            case 1:
                if (device.equals("yes")) {
                    return "*";
                }

                if (simtop.equals("yes")) {
                    return "$";
                }
                if (md.equals("yes")) {
                    return "#";
                }
                break;
            case 2:
                if (md.equals("yes")) {
                    return "#";
                }
                if (device.equals("yes")) {
                    return "*";
                }
                if (simtop.equals("yes")) {
                    return "$";
                }

                break;
            case 3:
                if (md.equals("yes")) {
                    return "#";
                }
                if (simtop.equals("yes")) {
                    return "$";
                }
                if (device.equals("yes")) {
                    return "*";
                }
                break;
            case 4:
                if (simtop.equals("yes")) {
                    return "$";
                }
                if (device.equals("yes")) {
                    return "*";
                }
                if (md.equals("yes")) {
                    return "#";
                }
                break;
            case 5:
                if (simtop.equals("yes")) {
                    return "$";
                }
                if (md.equals("yes")) {
                    return "#";
                }
                if (device.equals("yes")) {
                    return "*";
                }
                break;
        }

        // Reached when using_sorted is outside 0 to 5 or every channel is disabled, and then falls
        // back to all gateways ("*").
        return gate;
    }

    /**
     * Thread running the embedded Jetty server.
     */
    class WebServer extends Thread {

        JDSMSServer jdsmsServer;
        int port;
        boolean useSsl;
        private Server jettyServer;


        /**
         * Only stores the settings. Jetty is not built until run() executes on this thread.
         */
        public WebServer(JDSMSServer jdsmsServer, int port, boolean useSsl) {
            super();
            this.jdsmsServer = jdsmsServer;
            this.port = port;
            this.useSsl = useSsl;
        }

        @Override
        public void run() {
            // Jetty is created here, on the worker thread, so getJettyServer returns null until
            // run() has reached this line.
            jettyServer = new org.mortbay.jetty.Server();

            // Request threads range from 10 to 200 and are shared by every connector.
            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setMaxThreads(200);
            threadPool.setMinThreads(10);
            threadPool.setLowThreads(20);
            threadPool.setSpawnOrShrinkAt(2);
            jettyServer.setThreadPool(threadPool);
            IPconfig ping = new IPconfig();
            try {
                // A failure to read the server's IP addresses is only logged, and startup
                // continues.
                ping.getIPs();
            } catch (Exception e) {
                getLogger().error("获取服务器IP地址失败！", e);
            }

            // The SSL keystore is read from cert/config.keystore under user.dir, so the process
            // must be started from the directory that holds cert.
            if (useSsl) {
                SslSocketConnector sslCon = new SslSocketConnector();
                sslCon.setPort(this.port);
                // Idle connections close after 30 seconds, and two acceptor threads take new
                // connections.
                sslCon.setMaxIdleTime(30000);
                sslCon.setAcceptors(2);
                sslCon.setStatsOn(false);
                // The confidential port is fixed at 8443 regardless of the configured listening
                // port.
                sslCon.setConfidentialPort(8443);
                sslCon.setKeystore(System.getProperty("user.dir") + File.separator + "cert" + File.separator + "config.keystore");
                sslCon.setPassword("CHANGE_ME_KEYSTORE_PASSWORD");
                sslCon.setKeyPassword("CHANGE_ME_KEYSTORE_PASSWORD");
                sslCon.setTrustPassword("CHANGE_ME_KEYSTORE_PASSWORD");
                jettyServer.addConnector(sslCon);
            } else {

                // The plain connector uses NIO and the same idle time and acceptor count as the
                // SSL one.
                SelectChannelConnector con = new SelectChannelConnector();
                con.setPort(this.port);
                con.setMaxIdleTime(30000);
                con.setAcceptors(2);
                con.setStatsOn(false);
                con.setConfidentialPort(8443);
                // Jetty treats the server as short of resources once there are 5000 connections.
                con.setLowResourcesConnections(5000);
                jettyServer.addConnector(con);
            }

            // One handler receives every request, and HttpHandler does the routing by path.
            jettyServer.addHandler(new HttpHandler(jdsmsServer));
            try {
                // A startup failure, such as a port already in use, is only logged.
                // HttpServer.start() has already returned by then.
                jettyServer.start();
            } catch (Exception e) {
                getLogger().error(e);
            }
        }

        /**
         * Static accessor used by HttpServer.stop(), since jettyServer is private to this thread
         * class.
         */
        static Server getJettyServer(WebServer webServer) {
            return webServer.jettyServer;
        }
    }

    /**
     * 读取消息
     */
    public class Read extends AHttpCommand {

        public Read(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            super(jdsmsServer, target, request, response);
        }

        @Override
        public void process() throws IOException {
            PrintWriter out = this.getResponse().getWriter();

            String pwd = this.getRequest().getParameter("password");
            Statement stmt = null;
            ResultSet rs = null;
            Connection conn = null;

            // The read password is compared case-insensitively with password.read. A missing
            // parameter always gets ERR_WRONG_PASSWORD.
            if (pwd != null && pwd.equalsIgnoreCase(HttpServer.this.getProperty("password.read", ""))) {
                out.println("<?xml version='1.0' encoding=\"UTF-8\"?>");
                this.getResponse().setStatus(200);
                String gateway = this.getRequest().getParameter("gateway");
                // A missing gateway becomes an empty string before it is passed to DbHelper.
                if (gateway == null) {
                    gateway = "";
                }
                String count = this.getRequest().getParameter("count");
                // count must be all digits, otherwise it becomes 100. It is then capped at
                // settings.recvlimit, default 5000, so count=20000 returns at most 5000 rows. A
                // digit string beyond int range still throws NumberFormatException, which escapes
                // process().
                if (count == null || !count.matches("^\\d+$")) {
                    count = "100";
                }
                int nCount = Integer.valueOf(count);
                int limit = Integer.valueOf(JDSMSServer.getInstance().getProperties().getString("settings.recvlimit", "5000"));
                if (nCount > limit) {
                    nCount = limit;
                }
                String minid = this.getRequest().getParameter("minid");
                int mid = -1;
                // A digits-only minid selects the DbHelper query overload that takes it. Otherwise
                // mid stays -1 and the plain query is used.
                if (minid != null && minid.matches("^\\d+$")) {
                    mid = Integer.valueOf(minid);
                }

                try {
                    conn = HttpServer.openConnection(HttpServer.this);
                    // The statement is scroll-sensitive and read-only. The SQL text itself comes
                    // from DbHelper.
                    stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
                    if (mid < 0) {
                        rs = stmt.executeQuery(DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1").getHttpReceiveApiSQL(gateway, nCount));
                    } else {
                        rs = stmt.executeQuery(DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1").getHttpReceiveApiSQL(gateway, nCount, mid));
                    }

                    out.println("<messages>");
                    // Error 0 is written before any rows are read.
                    out.printf("<error>%d</error>", 0);

                    while (rs.next()) {
                        String originator = rs.getString("originator");
                        // Null message_date or receive_date values throw here, and the catch below
                        // reports ERR_INTERNAL_ERROR.
                        Date date = new java.util.Date(rs.getTimestamp("message_date").getTime());
                        Date actualDate = new java.util.Date(rs.getTimestamp("receive_date").getTime());
                        String encoding = rs.getString("encoding");
                        String gw = rs.getString("gateway_id");
                        String type = rs.getString("type");
                        String text = rs.getString("text");
                        long id = rs.getLong("id");
                        out.println("<message>");
                        // Only rows of type "I" get fields. Rows of any other type come out as an
                        // empty message element.
                        if ("I".equalsIgnoreCase(type)) {
                            out.printf("<message_type>%s</message_type>", "Inbound");

                            out.printf("<message_id>%s</message_id>", id);
                            out.printf("<message_date>%s</message_date>\n", HttpServer.this.getDateAsISO8601(date));
                            out.printf("<receive_date>%s</receive_date>\n", HttpServer.this.getDateAsISO8601(actualDate));
                            out.printf("<originator>%s</originator>\n", originator);
                            // The text is URL-encoded as UTF-8 inside CDATA, so clients must
                            // URL-decode it; for example, "a b" arrives as "a+b".
                            out.printf("<text>\n<![CDATA[\n%s\n]]>\n</text>\n", URLEncoder.encode(text, "UTF-8"));
                            out.printf("<encoding>%s</encoding>\n", encoding);

                            out.printf("<gateway>%s</gateway>\n", gw);
                        }
                        out.println("</message>");
                    }
                    out.println("</messages>");
                } catch (Exception ex) {
                    // Any failure while querying or writing is reported as ERR_INTERNAL_ERROR
                    // inside its own messages element.
                    ex.printStackTrace();
                    out.println("<messages>");
                    out.printf("<error>%d</error>", ERR_INTERNAL_ERROR);
                    out.println("</messages>");
                } finally {
                    // The result set and statement are closed here. The connection goes back to
                    // the pool even if closing them fails.
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException e) {
                        getLogger().error("关闭游标出现异常" + e);
                    }
                    HttpServer.releaseConnection(HttpServer.this, conn);
                }

            } else {
                // Only this wrong-password branch sets text/xml; the success branch leaves the
                // content type unset.
                this.getResponse().setContentType("text/xml");
                this.getResponse().setStatus(200);
                out.println("<?xml version='1.0' encoding='UTF-8'?>");
                out.println("<messages>");
                out.printf("<error>%d</error>", ERR_WRONG_PASSWORD);
                out.printf("<error_description>%s</error_description>", "Invalid password.");
                out.println("</messages>");
            }
            ((Request) this.getRequest()).setHandled(true);
        }

    }

    /**
     * 参看状态页面
     */
    class Status extends AHttpCommand {

        public Status(JDSMSServer jdsmsServer, String target, HttpServletRequest request, HttpServletResponse response) {
            super(jdsmsServer, target, request, response);
        }

        @Override
        public void process() throws IOException {

            PrintWriter out = this.getResponse().getWriter();

            this.getResponse().setContentType("text/html");
            this.getResponse().setStatus(200);
            out.println("<html>");
            out.println("<head>");
            out.println("<title>JDSMSServer - Status</title>");
            out.println("<style type='text/css'> ");
            out.println("<!--");
            out.println("#box-table-a");
            out.println("{");
            out.println("font-family: 'Lucida Sans Unicode', 'Lucida Grande', Sans-Serif;");
            out.println("font-size: 12px;");
            out.println("width: 100px;");
            out.println("text-align: left;");
            out.println("border-collapse: collapse;");
            out.println("}");
            out.println("#box-table-a th");
            out.println("{");
            out.println("font-size: 13px;");
            out.println("font-weight: normal;");
            out.println("padding: 8px;");
            out.println("background: #b9c9fe;");
            out.println("border-top: 4px solid #aabcfe;");
            out.println("border-bottom: 1px solid #fff;");
            out.println("color: #039;");
            out.println("}");
            out.println("#box-table-a td");
            out.println("{");
            out.println("padding: 8px;");
            out.println("background: #e8edff; ");
            out.println("border-bottom: 1px solid #fff;");
            out.println("color: #669;");
            out.println("border-top: 1px solid transparent;");
            out.println("}");
            out.println("#box-table-a tr:hover td");
            out.println("{");
            out.println("background: #d0dafd;");
            out.println("color: #339;");
            out.println("}");
            out.println("-->");
            out.println("</style>");
            out.println("</head>");
            out.println("<body style='font-family:Arial, Helvetica, sans-serif; font-size: 0.8em;'>");
            out.println("<p style='font-size: 2em; font-weight: bold; text-align: center;'>JDSMSServer - Status Page</p>");

            // The placeholders are filled in with replaceAll, which treats each replacement as a
            // regex replacement, so "$" or "\" in a value would be interpreted.
            String temp = "<p style='text-align: center;'>"
                    + "Version: _VERSION<br />" + "Uptime: since _START, _D days, _H hours, _M minutes"
                    + "</p>";

            temp = temp.replaceAll("_VERSION", Library.getLibraryVersion());
            temp = temp.replaceAll("_START", new Date(Service.getInstance().getStartMillis()).toString());

            // Uptime is split into whole days, hours and minutes. For example, 90,061,000 ms is 1
            // day, leaving 3,661,000, which is 1 hour, leaving 61,000, which is 1 minute.
            long ut = System.currentTimeMillis() - Service.getInstance().getStartMillis();

            int day = (int) (ut / 86400000);
            // The long literal keeps the product in long arithmetic. With an int literal it would
            // overflow from 25 days of uptime onward.
            ut = ut - (day * 86400000L);

            int hours = (int) (ut / 3600000);
            ut = ut - (hours * 3600000);

            int minutes = (int) (ut / 60000);

            temp = temp.replaceAll("_D", "" + day);
            temp = temp.replaceAll("_H", "" + hours);
            temp = temp.replaceAll("_M", "" + minutes);

            out.println(temp);

            out.println("<p style='font-size: 1.3em; font-weight: bold; text-align: center;'>Gateway Status</p>");
            out.println("<center>");
            out.println("<table id='box-table-a' style='width: 750px;'>");
            out.println("<tr><th></th><th></th><th></th><th></th><th scope='col' colspan='2' style='text-align: center;'>Total Traffic</th><th></th><th></th><th></th></tr>");
            out.println("<tr><th>Name</th><th>Type</th><th style='text-align: center;'>IN?</th><th style='text-align: center;'>OUT?</th><th style='text-align: right;'>Inbound</th><th style='text-align: right;'>Outbound</th><th style='text-align: right;'>Queued</th><th style='text-align: right;'>Restarts</th><th style='text-align: center;'>Status</th></tr>");

            String gtemp = null;
            // One table row per registered gateway. The queued column is always 0.
            for (AGateway g : Service.getInstance().getGateways()) {
                gtemp = "<tr><td>_NAME</td><td>_CLASS</td><td style='text-align: center;'>_ISIN</td><td style='text-align: center;'>_ISOUT</td><td style='text-align: right;'>_INBOUND</td><td style='text-align: right;'>_OUTBOUND</td><td style='text-align: right;'>_QUEUED</td><td style='text-align: right;'>_RESTART</td><td style='text-align: center;'>_STATUS</td></tr>";

                gtemp = gtemp.replaceAll("_NAME", g.getGatewayId());
                gtemp = gtemp.replaceAll("_CLASS", g.getClass().getName());
                gtemp = gtemp.replaceAll("_ISIN", (g.isInbound() ? "Yes" : "No"));
                gtemp = gtemp.replaceAll("_ISOUT", (g.isOutbound() ? "Yes" : "No"));
                gtemp = gtemp.replaceAll("_INBOUND", "" + g.getInboundMessageCount());
                gtemp = gtemp.replaceAll("_OUTBOUND", "" + g.getOutboundMessageCount());
                gtemp = gtemp.replaceAll("_QUEUED", "0");
                gtemp = gtemp.replaceAll("_RESTART", "" + g.getRestartCount());

                // A status not listed in this switch leaves the literal placeholder "_STATUS" in
                // the row.
                switch (g.getStatus()) {
                    case STOPPING:
                        gtemp = gtemp.replaceAll("_STATUS", "Stopping...");
                        break;
                    case STOPPED:
                        gtemp = gtemp.replaceAll("_STATUS", "Stopped");
                        break;
                    case FAILURE:
                        gtemp = gtemp.replaceAll("_STATUS", "Failure");
                        break;
                    case RESTART:
                        gtemp = gtemp.replaceAll("_STATUS", "Restarting");
                        break;
                    case STARTING:
                        gtemp = gtemp.replaceAll("_STATUS", "Starting...");
                        break;
                    case STARTED:
                        gtemp = gtemp.replaceAll("_STATUS", "Started");
                        break;
                }
                out.println(gtemp);
                gtemp = null;
            }

            out.println("</table>");
            out.println("</center>");
            out.println("<br />");

            out.println("<p style='font-size: 1.3em; font-weight: bold; text-align: center;'>Interface Status</p>");
            out.println("<center>");
            out.println("<table id='box-table-a' style='width: 500px;'>");
            out.println("<tr><th>Name</th><th>Type</th><th style='text-align: center;'>IN?</th><th style='text-align: center;'>OUT?</th><th style='text-align: center;'>Queue</th></tr>");

            String itemp = null;
            // One row per entry in the server's interface list, each cast to Interface.
            for (int i = 0; i < this.getJDSMSServer().getInfList().size(); i++) {
                itemp = "<tr><td>_NAME</td><td>_CLASS</td><td style='text-align: center;'>_ISIN</td><td style='text-align: center;'>_ISOUT</td><td style='text-align: center;'>_QUEUE</td></tr>";

                Interface f = (Interface) this.getJDSMSServer().getInfList().get(i);

                itemp = itemp.replaceAll("_NAME", f.getId());
                itemp = itemp.replaceAll("_CLASS", f.getClass().getName());
                itemp = itemp.replaceAll("_ISIN", (f.isInbound() ? "Yes" : "No"));
                itemp = itemp.replaceAll("_ISOUT", (f.isOutbound() ? "Yes" : "No"));
                // A pending count of -1, or any exception while reading it, is shown as "N/A".
                try {
                    itemp = itemp.replaceAll("_QUEUE", ((f.getPendingMessagesToSend() == -1) ? "N/A" : f.getPendingMessagesToSend()
                            + ""));
                } catch (Exception e) {
                    itemp = itemp.replaceAll("_QUEUE", "N/A");
                }
                out.println(itemp);
                itemp = null;
            }

            out.println("</table>");
            out.println("</center>");

            out.println("</body>");
            out.println("</html>");

            ((Request) this.getRequest()).setHandled(true);
        }

    }

    /**
     * 初始化DesUtils
     */
    private static void loadDesUtils() {
        // Creates the DesUtils only when none exists yet, so the key is applied once per JVM. A
        // construction failure is logged and leaves the field null.
        try {
            if (HttpServer.desUtils == null) {
                HttpServer.desUtils = new DesUtils(DES_KEY);
            }
        } catch (Exception e) {
            getLogger().error("授权异常！");

        }
    }

    public static void main(String[] args) {
        // matches() requires the whole string to fit the pattern, so "55a" does not match "^\d+"
        // and nothing is printed.
        String group = "55a";
        if (group.matches("^\\d+")) {
            System.out.println("匹配");
        }
    }
}
