/*
 * Reads and changes the SMS tables of a database that pages results with ROWNUM, for the web
 * layer's DbHelper contract. Every method loads the JDBC driver class named in the configuration,
 * opens its own connection from the configured url and credentials, runs its statements and closes
 * them before returning, so no connection is shared between calls. Paged listings run two queries
 * on one connection: a window query that keeps rows (pageIndex-1)*pageSize+1 through
 * pageIndex*pageSize of an ordered subquery, then a count under the same filter, from which the
 * page count is found by rounding up. Table names come from the tables.* configuration keys, and
 * any user other than "admin" only sees or changes rows carrying their own user_id.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * Keeps no state of its own; the configuration and database id are written by the constructor into
 * fields that DbHelper declares.
 */
public class DbHelperForKINGBASE8 extends DbHelper {
    @Override
    public boolean modifySendTable(String defaultGatewayId) {
        Connection conn = null;
        PreparedStatement ps = null;
        boolean success = false;
        try {
            // Loading the driver class by name lets DriverManager find a driver for the configured
            // url on the next line; every method in this class begins the same way.
            Class.forName(getProperty("driver")).newInstance();
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            // Auto-commit is off, so the change only becomes final at the commit a few lines
            // below.
            conn.setAutoCommit(false);
            // The id is placed inside a SQL string literal, so each single quote is doubled; an id
            // written as mo'dem ends up in the SQL as 'mo''dem'.
            ps = conn.prepareStatement(String.format("alter table %s modify(gateway_id default '" + defaultGatewayId.replace("'", "''") + "')", getProperty("tables.sms_out")));
            ps.executeUpdate();
            conn.commit();
            // The statement is closed here, on success only, while the connection is always closed
            // in the finally block.
            DbUtils.close(ps);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            DbUtils.closeQuietly(conn);
        }
        return success;
    }

    @Override
    public Page getUserList(int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
        Statement stmt = conn.createStatement();
        Page page = new Page();
        page.setPageIndex(pageIndex);
        // ROWNUM is applied outside the ordered subquery, so the numbers follow user_id order and
        // not the order rows are stored in.
        String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_user") + " where user_id <> 'admin' order by user_id) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
        // ROWNUM is given out as rows are returned, so the lower bound has to test the aliased RN
        // in an outer query. With pageIndex 3 and a page size of 10, the inner query keeps ROWNUM
        // <= 30 and the outer one RN > 20, which leaves rows 21 to 30.
        ResultSet rs = stmt.executeQuery("select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User());
        // Each row read becomes a User added to page.getData().
        ArrayList list = page.getData();
        while (rs.next()) {
            User user = new User();
            user.setUserId(rs.getString("user_id"));
            user.setPassword(rs.getString("password"));
            user.setUserDesc(rs.getString("user_desc"));
            user.setSurplusNumber(rs.getInt("surplus_number"));
            user.setFlag(rs.getInt("flag"));
            list.add(user);
        }
        rs.close();
        // The count uses the same "not admin" filter as the listing, so the page count matches the
        // rows that can be paged through.
        rs = stmt.executeQuery("select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'");
        if (rs.next()) {
            page.setTotalNum(rs.getLong(1));
            // This is rounding-up division: 25 users with a page size of 10 give 25 % 10 = 5, so 2
            // + 1 = 3 pages, while 20 users give exactly 2.
            if (page.getTotalNum() % page.getPageSize4User() == 0) {
                page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User()));
            } else {
                page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User() + 1));
            }
        }
        rs.close();
        stmt.close();
        conn.close();
        return page;
    }

    @Override
    public Page getAddRecordList(String userId, int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        String sql = "";
        Page page = new Page();
        page.setPageIndex(pageIndex);
        // Only the per-user form of the SQL has a "?" placeholder, so both userId != null checks
        // below have to stay in step with this branch, or the parameter count will not match.
        if (userId == null) {
            sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record") + "  order by add_time desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
            sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User();
        } else {
            sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record") + " where user_id = ? order by add_time desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
            sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User();
        }
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            PreparedStatement ps = conn.prepareStatement(sql);
            // stmt always points at the statement currently open, so the finally block closes
            // whichever one is live.
            stmt = ps;
            if (userId != null) {
                ps.setString(1, userId);
            }
            rs = ps.executeQuery();
            ArrayList list = page.getData();
            while (rs.next()) {
                Record record = new Record();
                record.setRecordId(rs.getString("record_id"));
                // add_time is turned into display text by the inherited DateFormat helper before
                // it is stored on the Record.
                record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
                record.setUserId(rs.getString("user_id"));
                record.setAddNumber(rs.getInt("add_number"));
                list.add(record);
            }
            rs.close();
            if (userId == null) {
                sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
            } else {
                sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + " where user_id = ?";
            }
            // The first statement is closed before stmt is pointed at the count statement, because
            // the finally block can only reach the last one.
            stmt.close();
            ps = conn.prepareStatement(sql);
            stmt = ps;
            if (userId != null) {
                ps.setString(1, userId);
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize4User() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User() + 1));
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return page;
    }

    /**
     * Keeps the configuration and database id on the instance for the inherited helpers that read
     * driver, url, credentials and table names.
     */
    public DbHelperForKINGBASE8(PropertiesConfiguration props, String dbid) {
        this.props = props;
        this.dbid = dbid;
    }

    @Override
    public Page waitForSendMsgList(int pageIndex, User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Page page = new Page();
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            page.setPageIndex(pageIndex);
            String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize();
            // Any user other than "admin" gets an extra user_id test, with single quotes doubled
            // so the id stays inside its literal.
            if (!"admin".equals(user.getUserId())) {
                sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "'" + " order by create_date,priority desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize();
            }
            rs = stmt.executeQuery("select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize());
            ArrayList list = page.getData();
            // The user's address book turns each recipient number into a display name for the row.
            UserAddrBook addressBook = user.getAddrBook();
            while (rs.next()) {
                OutMessage msg = new OutMessage();
                msg.setId(rs.getLong("id"));
                msg.setContent(rs.getString("text"));
                msg.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
                msg.setGateway_id(rs.getString("gateway_id"));
                String name = addressBook.findAddrName(rs.getString("recipient"), addressBook);
                msg.setName(name);
                msg.setRecipient(rs.getString("recipient"));
                msg.setStatus((char) rs.getCharacterStream("status").read());
                msg.setType((char) rs.getCharacterStream("type").read());
                msg.setWap_url(rs.getString("wap_url"));
                list.add(msg);
            }
            rs.close();
            // The count repeats the status and user filter of the listing, without ordering or
            // paging.
            sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
            if (!"admin".equals(user.getUserId())) {
                sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
            }
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return page;
    }

    @Override
    public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
            if (!"admin".equals(user.getUserId())) {
                sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id='" + user.getUserId().replace("'", "''") + "'";
            }
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
            if (!"admin".equals(user.getUserId())) {
                sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
            }
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    @Override
    public Page findMsgByCondition(Condition con, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        UserAddrBook addressBook = user.getAddrBook();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Page page = new Page();
        String startTime = null;
        String endTime = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            String sendDate = con.getSendDate() == null ? "" : con.getSendDate();
            String endDate = con.getEndDate() == null ? "" : con.getEndDate();
            String reciver = con.getTelephone() == null ? "" : con.getTelephone();
            // The value from getSendContent is used below as a partial match on user_id.
            String sendUser = con.getSendContent() == null ? "" : con.getSendContent();

            // Only three sendDate forms turn on the time filter: yyyy-MM-dd, yyyyMMdd and
            // yyyyMMddHHmmss; anything else clears it. The dashes are then removed, so the first
            // form becomes the second.
            if (sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")) {
                try {
                    sendDate = sendDate.replaceAll("-", "");
                    // With 14 digits, the trailing zeros set the width of the window. Hour 00
                    // means the whole day. Otherwise minute 00 means the whole hour. Otherwise it
                    // is the one minute, with seconds set to 00 to 59. For example, HH=14 and
                    // mm=30 give yyyyMMdd143000 to yyyyMMdd143059, and HH=14 and mm=00 give
                    // yyyyMMdd140000 to yyyyMMdd145959.
                    if (sendDate.matches("\\d{14}")) {
                        String hour = sendDate.substring(8, 10);
                        String minute = sendDate.substring(10, 12);
                        // These are string comparisons of two digits. An hour above 24 is treated
                        // as 00, which widens the window to the day, and a minute above 59 is
                        // treated as 00, which widens it to the hour. The window itself is still
                        // cut from the original digits.
                        if (hour.compareTo("24") > 0) {
                            hour = "00";
                        }
                        if (minute.compareTo("59") > 0) {
                            minute = "00";
                        }
                        if ("00".equals(hour)) {

                            sendDate = sendDate.substring(0, 8) + "000000";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 8) + "235959";
                        } else if ("00".equals(minute)) {

                            sendDate = sendDate.substring(0, 10) + "0000";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 10) + "5959";
                        } else {

                            sendDate = sendDate.substring(0, 12) + "00";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 12) + "59";
                        }
                    } else {
                        // A date with no time starts at 000000 and ends at 235959 of endDate, with
                        // its dashes removed, or of the same day when endDate is empty. endDate is
                        // only used in this branch.
                        sendDate += "000000";
                        startTime = sendDate;
                        endTime = (endDate.isEmpty() ? sendDate.substring(0, 8) : endDate.replaceAll("-", "").replace("'", "''")) + "235959";
                    }
                } catch (Exception e) {
                    sendDate = "";
                }
            } else {
                sendDate = "";
            }
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ");
            // The table chosen here has to match the row mapping below, because outgoing and
            // inbound rows have different columns.
            if (con.getType() == 3) {
                sb.append(getProperty("tables.sms_in"));
            } else {
                sb.append(getProperty("tables.sms_out"));
            }
            if (con.getType() != 3) {
                sb.append(" where status = ");
                if (con.getType() == 1) {
                    sb.append("'S'");
                } else {
                    sb.append("'F'");
                }

                if (!"admin".equals(user.getUserId())) {
                    sb.append(" and user_id='" + user.getUserId().replace("'", "''") + "'");
                }
                if (!"".equals(sendDate)) {
                    sb.append(" and sent_date between to_timestamp('" + startTime + "','YYYYMMDDHH24MISS') and to_timestamp('" + endTime + "','YYYYMMDDHH24MISS')");
                }
                // The typed text is first resolved through the address book. If the result
                // contains the sequence quote, at sign, quote, it is read as a comma-separated
                // list and matched exactly with IN; otherwise it is matched as a substring.
                if (!"".equals(reciver)) {
                    String findAddrTel = addressBook.findAddrTel(reciver, addressBook);
                    if (findAddrTel.indexOf("'@'") != -1) {
                        sb.append(" and recipient in(" + quoteList(findAddrTel) + ")");
                    } else {
                        sb.append(" and recipient like '%" + findAddrTel.replace("'", "''") + "%'");
                    }
                }

                if (!"".equals(sendUser)) {
                    sb.append(" and user_id like '%" + sendUser.replace("'", "''") + "%'");
                }
            } else {
                // Both branches append the same test, so inbound rows are filtered to type 'I' for
                // every caller and never by user_id.
                if (!"admin".equals(user.getUserId())) {
                    sb.append(" where type = 'I'");
                } else {
                    sb.append(" where type = 'I'");
                }
                if (!"".equals(sendDate)) {
                    sb.append(" and receive_date between to_timestamp('" + startTime + "','YYYYMMDDHH24MISS') and to_timestamp('" + endTime + "','YYYYMMDDHH24MISS')");
                }
                if (!"".equals(reciver)) {
                    String findAddrTel = addressBook.findAddrTel(reciver, addressBook);
                    if (findAddrTel.indexOf("'@'") != -1) {
                        sb.append(" and originator in(" + quoteList(findAddrTel) + ")");
                    } else {
                        sb.append(" and originator like '%" + findAddrTel.replace("'", "''") + "%'");
                    }
                }
            }
            // getKeyWord is not defaulted like the other fields, so it must not be null here. The
            // clause can safely start with "and" because both branches above have already opened a
            // where clause.
            if (!con.getKeyWord().isEmpty()) {
                sb.append(" and text like '%" + con.getKeyWord().replace("'", "''") + "%'");
            }

            // count query built from the same filter, before ordering and paging are added
            StringBuffer countSb = new StringBuffer(sb.toString());
            // The first '*' is always the one in the leading "select *", since only the table name
            // comes before it. Swapping it turns the filter into a count of the same rows.
            int beginIndex = countSb.indexOf("*");
            countSb.replace(beginIndex, beginIndex + 1, "count(1) as totalnum");
            sb.append(" order by ");
            if (con.getType() != 3) {
                sb.append("sent_date ");
            } else {
                sb.append("receive_date ");
            }
            // An order of 0 sorts newest first; any other value sorts oldest first.
            if (con.getOrder() == 0) {
                sb.append("desc");
            } else {
                sb.append("asc");
            }
            page.setPageIndex(con.getPageIndex());
            // This wraps the ordered query in the two-level ROWNUM window. With pageIndex 2 and a
            // page size of 20, it keeps ROWNUM <= 40 and then RN > 20, which leaves rows 21 to 40.
            sb.insert(0, "select * from (select a.*,ROWNUM RN from (");
            sb.append(") a where ROWNUM<=" + page.getPageIndex() * page.getPageSize() + ") where RN > " + (page.getPageIndex() - 1) * page.getPageSize());
            ArrayList list = page.getData();
            rs = stmt.executeQuery(sb.toString());
            while (rs.next()) {
                if (con.getType() != 3) {
                    OutMessage msg = new OutMessage();
                    msg.setId(rs.getLong("id"));
                    msg.setContent(rs.getString("text"));
                    // For outgoing rows the create time shown is sent_date, the column the search
                    // filters and sorts on, and not create_date.
                    msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                    msg.setGateway_id(rs.getString("gateway_id"));
                    String name = addressBook.findAddrName(rs.getString("recipient"), addressBook);
                    msg.setName(name);
                    msg.setRecipient(rs.getString("recipient"));
                    msg.setStatus((char) rs.getCharacterStream("status").read());
                    msg.setType((char) rs.getCharacterStream("type").read());
                    msg.setWap_url(rs.getString("wap_url"));
                    msg.setUserId(rs.getString("user_id"));
                    list.add(msg);
                } else {
                    InMessage msg = new InMessage();
                    msg.setId(rs.getLong("id"));
                    msg.setContent(rs.getString("text"));
                    msg.setGateway_id(rs.getString("gateway_id"));
                    msg.setType((char) rs.getCharacterStream("type").read());
                    // Inbound rows carry two times, the message date and the receive date, and the
                    // name is looked up from the originator, not from a recipient.
                    msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                    msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                    String name = addressBook.findAddrName(rs.getString("originator"), addressBook);
                    msg.setName(name);
                    msg.setOriginator(rs.getString("originator"));
                    list.add(msg);
                }
            }
            rs.close();
            rs = stmt.executeQuery(countSb.toString());
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return page;
    }

    @Override
    public List findAllMsgByCondition(Condition con, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        UserAddrBook addressBook = user.getAddrBook();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        String startTime = null;
        String endTime = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            String sendDate = con.getSendDate() == null ? "" : con.getSendDate();
            String endDate = con.getEndDate() == null ? "" : con.getEndDate();
            String reciver = con.getTelephone() == null ? "" : con.getTelephone();
            String sendUser = con.getSendContent() == null ? "" : con.getSendContent();

            if (sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")) {
                try {
                    sendDate = sendDate.replaceAll("-", "");
                    if (sendDate.matches("\\d{14}")) {
                        String hour = sendDate.substring(8, 10);
                        String minute = sendDate.substring(10, 12);
                        if (hour.compareTo("24") > 0) {
                            hour = "00";
                        }
                        if (minute.compareTo("59") > 0) {
                            minute = "00";
                        }
                        if ("00".equals(hour)) {

                            sendDate = sendDate.substring(0, 8) + "000000";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 8) + "235959";
                        } else if ("00".equals(minute)) {

                            sendDate = sendDate.substring(0, 10) + "0000";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 10) + "5959";
                        } else {

                            sendDate = sendDate.substring(0, 12) + "00";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 12) + "59";
                        }
                    } else {
                        sendDate += "000000";
                        startTime = sendDate;
                        endTime = (endDate.isEmpty() ? sendDate.substring(0, 8) : endDate.replaceAll("-", "").replace("'", "''")) + "235959";
                    }
                } catch (Exception e) {
                    sendDate = "";
                }
            } else {
                sendDate = "";
            }
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ");
            if (con.getType() == 3) {
                sb.append(getProperty("tables.sms_in"));
            } else {
                sb.append(getProperty("tables.sms_out"));
            }
            if (con.getType() != 3) {
                sb.append(" where status = ");
                if (con.getType() == 1) {
                    sb.append("'S'");
                } else {
                    sb.append("'F'");
                }

                if (!"admin".equals(user.getUserId())) {
                    sb.append(" and user_id='" + user.getUserId().replace("'", "''") + "'");
                }
                if (!"".equals(sendDate)) {
                    sb.append(" and sent_date between to_timestamp('" + startTime + "','YYYYMMDDHH24MISS') and to_timestamp('" + endTime + "','YYYYMMDDHH24MISS')");
                }
                if (!"".equals(reciver)) {
                    String findAddrTel = addressBook.findAddrTel(reciver, addressBook);
                    if (findAddrTel.indexOf("'@'") != -1) {
                        sb.append(" and recipient in(" + quoteList(findAddrTel) + ")");
                    } else {
                        sb.append(" and recipient like '%" + findAddrTel.replace("'", "''") + "%'");
                    }
                }

                if (!"".equals(sendUser)) {
                    sb.append(" and user_id like '%" + sendUser.replace("'", "''") + "%'");
                }
            } else {
                if (!"admin".equals(user.getUserId())) {
                    sb.append(" where type = 'I'");
                } else {
                    sb.append(" where type = 'I'");
                }
                if (!"".equals(sendDate)) {
                    sb.append(" and receive_date between to_timestamp('" + startTime + "','YYYYMMDDHH24MISS') and to_timestamp('" + endTime + "','YYYYMMDDHH24MISS')");
                }
                if (!"".equals(reciver)) {
                    String findAddrTel = addressBook.findAddrTel(reciver, addressBook);
                    if (findAddrTel.indexOf("'@'") != -1) {
                        sb.append(" and originator in(" + quoteList(findAddrTel) + ")");
                    } else {
                        sb.append(" and originator like '%" + findAddrTel.replace("'", "''") + "%'");
                    }
                }
            }
            if (!con.getKeyWord().isEmpty()) {
                sb.append(" and text like '%" + con.getKeyWord().replace("'", "''") + "%'");
            }

            // No ROWNUM window is added here, so the result holds the full match set, and its size
            // grows with the table.
            sb.append(" order by ");
            if (con.getType() != 3) {
                sb.append("sent_date ");
            } else {
                sb.append("receive_date ");
            }
            if (con.getOrder() == 0) {
                sb.append("desc");
            } else {
                sb.append("asc");
            }
            rs = stmt.executeQuery(sb.toString());
            while (rs.next()) {
                if (con.getType() != 3) {
                    OutMessage msg = new OutMessage();
                    msg.setId(rs.getLong("id"));
                    msg.setContent(rs.getString("text"));
                    msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                    msg.setGateway_id(rs.getString("gateway_id"));
                    String name = addressBook.findAddrName(rs.getString("recipient"), addressBook);
                    msg.setName(name);
                    msg.setRecipient(rs.getString("recipient"));
                    msg.setStatus((char) rs.getCharacterStream("status").read());
                    msg.setType((char) rs.getCharacterStream("type").read());
                    msg.setWap_url(rs.getString("wap_url"));
                    msg.setUserId(rs.getString("user_id"));
                    list.add(msg);
                } else {
                    InMessage msg = new InMessage();
                    msg.setId(rs.getLong("id"));
                    msg.setContent(rs.getString("text"));
                    msg.setGateway_id(rs.getString("gateway_id"));
                    msg.setType((char) rs.getCharacterStream("type").read());
                    msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                    msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                    String name = addressBook.findAddrName(rs.getString("originator"), addressBook);
                    msg.setName(name);
                    msg.setOriginator(rs.getString("originator"));
                    list.add(msg);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return list;
    }

    @Override
    public boolean AddAlertInfoToDB(AlertInfo alertInfo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            String ccid = alertInfo.getCCID();
            String tableName = getProperty("tables.sms_alert");
            // The column names are in double quotes, so the database matches them
            // case-sensitively; this matters for maxLimit_number, whose mixed case must be written
            // exactly as shown.
            PreparedStatement query = conn.prepareStatement("select * from " + tableName + " where \"ccid_id\"=?");
            stmt = query;
            query.setString(1, ccid);
            rs = query.executeQuery();
            if (rs.next()) {
                // The delete and the insert run as separate statements on a connection left in
                // JDBC's default auto-commit mode.
                pstmt = conn.prepareStatement("delete from " + tableName + " where \"ccid_id\" = ?");
                pstmt.setString(1, ccid);
                pstmt.executeUpdate();
                // pstmt is closed here because the same variable is then given the insert
                // statement, which is the one the finally block closes.
                pstmt.close();
            }
            pstmt = conn.prepareStatement(String.format("insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)", tableName));
            pstmt.setString(1, alertInfo.getCCID());
            // The numeric fields are written as strings; getAlertInfoFromDB parses them back with
            // Integer.valueOf.
            pstmt.setString(2, String.valueOf(alertInfo.getAlertNumber()));
            pstmt.setString(3, String.valueOf(alertInfo.getSentNumber()));
            pstmt.setString(4, alertInfo.getCallNumber());
            pstmt.setString(5, alertInfo.getAlertMsg());
            pstmt.setString(6, String.valueOf(alertInfo.getMaxLimitNumber()));
            // add_time comes from this server's clock, not from the database.
            pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            pstmt.executeUpdate();
        } catch (Exception e) {
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return true;
    }

    @Override
    public AlertInfo getAlertInfoFromDB(String CCID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        AlertInfo alertInfo = new AlertInfo();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            String tableName = getProperty("tables.sms_alert");
            PreparedStatement query = conn.prepareStatement("select * from " + tableName + " where \"ccid_id\" = ?");
            stmt = query;
            query.setString(1, CCID);
            rs = query.executeQuery();
            if (rs.next()) {
                alertInfo.setCCID(rs.getString("ccid_id"));
                alertInfo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
                alertInfo.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
                alertInfo.setCallNumber(rs.getString("call_number"));
                alertInfo.setAlertMsg(rs.getString("alert_msg"));
                alertInfo.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return alertInfo;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return alertInfo;
    }

    @Override
    public String getHttpReceiveApiSQL(String originator, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN");
        sql.append(" from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date");
        sql.append(" from ").append(getProperty("tables.sms_in"));
        sql.append(GenerateRecvSQL(originator));
        // The limit is applied outside the ordered subquery, so it keeps the highest ids and not
        // an arbitrary set of `limit` rows.
        sql.append(" order by id desc) a where ROWNUM<= ").append(limit);
        return sql.toString();
    }

    @Override
    public String getHttpReceiveApiSQL(String originator, int limit, int startId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN");
        sql.append(" from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date");
        sql.append(" from ").append(getProperty("tables.sms_in"));
        sql.append(GenerateRecvSQL(originator, startId));
        sql.append(" order by id asc) a where ROWNUM<= ").append(limit);
        return sql.toString();
    }

    /**
     * Rebuilds a comma-separated list as SQL string literals. Each item is trimmed and has one
     * pair of outer quotes removed, its inner quotes are doubled, and it is requoted. For example,
     * "'a', b" gives 'a','b', and the item 'o'k' gives 'o''k'. An empty input still gives one
     * item, ''.
     */
    private static String quoteList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String item : list.split(",")) {
            String value = item.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(value.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    /**
     * Prints a fixed example of the query shape that the two-argument getHttpReceiveApiSQL builds,
     * with no filter clause and a limit of 5000. It does not touch the database.
     */
    public static void main(String[] args) {
        System.out.println("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) a where ROWNUM<= 5000");
    }
}
