/*
 * Stores device authorization records in an embedded Derby database under conf/authorize in the
 * working directory, in one table of port, serial number, registration code, an available count,
 * an authorized flag and a timestamp. Every public method opens its own connection through
 * getConnection, runs its statements and closes the connection itself, and nothing is kept between
 * calls. Writes are matched by serial number, and new rows start with an available count of 88.
 * Reads take the newest row by authorize_time when several match. When no connection opens,
 * methods return early with false, an empty string, an empty list or nothing.
 */
package cn.alvarex.jdsmsserver.web;


import java.io.File;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * 实现基于Derby文件数据库的设备授权信息存储。 <br>
 * 实现创建Derby文件数据库。 <br>
 * 实现创建连接，提供表authorize_info的字段PORT、SERIALNUM、REGCODE、AUTHORIZE_NUM、ISAUTHORIZE、AUTHORIZE_TIME。
 */
public class Authorize1 {

    /** 连接数据库URL地址 */
    private static final String DB_URL = "jdbc:derby:"
            + System.getProperty("user.dir") + "/conf/authorize";

    /** 凭证密钥 */
    private static final byte KEY_BYTES[] = "CHANGE_ME".getBytes();

    /** 将byte数组转化为String的工具类 */
    private static final Base64.Encoder ENCODER = Base64.getEncoder();

    /** 将String转化为byte数组的工具类 */
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    /**
     * Root log4j logger; in this class it only records connection failures.
     */
    private static Logger LOGGER = Logger.getRootLogger();

    /** 注册SunJCE安全提供者 */
    static {
        Security.addProvider(Security.getProvider("SunJCE"));
    }

    /**
     * 创建连接文件数据库的Connection实例。 <br>
     * 如果文件数据库不存在则创建一个。
     * 
     * @return 连接数据库的Connection实例
     */
    private static Connection getConnection() {
        // Returns null instead of throwing when the driver cannot load or Derby refuses the
        // connection, so every caller checks for null first.
        Connection conn = null;
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            File dbFile = FileUtils.getFile(System.getProperty("user.dir"),
                    "conf", "authorize");
            // Whether the database directory exists decides the branch. If it is absent, the
            // database is created and the table added. If it is present, the table is assumed to
            // exist already.
            if (!dbFile.exists()) {
                conn = DriverManager.getConnection(DB_URL + ";create=true",
                        "dbuser", "CHANGE_ME");
                String sql = "create table authorize_info "
                        + "("
                        + "port varchar(40),"
                        + "serialnum varchar(40),"
                        + "regcode varchar(1000),"
                        + "authorize_num int,"
                        + "isauthorize int,"
                        + "authorize_time TimeStamp" + ")";
                Statement stat = conn.createStatement();
                stat.execute(sql);
                if (stat != null)
                    stat.close();
            } else {
                conn = DriverManager.getConnection(DB_URL + ";create=false",
                        "dbuser", "CHANGE_ME");
            }
        } catch (Exception e) {
            // Any failure here is only logged; conn stays null unless the connection opened before
            // the failure.
            LOGGER.error("connect authorize failed", e);
        }
        if (conn == null) {
            System.out.println("连接数据库失败");
        }
        return conn;
    }

    /**
     * Opens and closes a connection only for its side effect: the database and table get created
     * now rather than on the first real query.
     */
    public static void createAuthorize() {
        Connection conn = getConnection();
        if (conn == null)
            return;
        DbUtils.closeQuietly(conn);
    }

    /**
     * True only when the newest row for this port, ordered by authorize_time, has isauthorize
     * equal to 1. No matching row or no connection gives false, and SQL errors propagate.
     */
    public static boolean isAuthorized1(String port) throws Exception {
        boolean auth = false;
        String isAuthorizedSQL = "select isauthorize from authorize_info"
                + " where port=? order by authorize_time desc";
        Connection conn = getConnection();
        if (conn == null)
            return false;
        PreparedStatement statement = conn.prepareStatement(isAuthorizedSQL);
        statement.setString(1, port);
        ResultSet resultSet = statement.executeQuery();

        if (resultSet.next()) {
            if (resultSet.getInt("isauthorize") == 1)
                auth = true;
        }
        DbUtils.closeQuietly(conn, statement, resultSet);
        return auth;
    }

    /**
     * Same newest-row check as isAuthorized1, matched on serialnum instead of port.
     */
    public static boolean isAuthorized2(String serialnum) throws Exception {
        boolean auth = false;
        String isAuthorizedSQL = "select isauthorize from authorize_info"
                + " where " + "serialnum =?"
                + " order by authorize_time desc";
        Connection conn = getConnection();
        if (conn == null)
            return false;
        PreparedStatement statement = conn.prepareStatement(isAuthorizedSQL);
        statement.setString(1, serialnum);
        ResultSet resultSet = statement.executeQuery();

        if (resultSet.next()) {
            if (resultSet.getInt("isauthorize") == 1)
                auth = true;
        }
        DbUtils.closeQuietly(conn, statement, resultSet);
        return auth;
    }

    /**
     * Reads authorize_num through getAuthorizeInfo and parses it, so a fresh row gives 88. -9999
     * marks any failure: no row gives null, no connection gives an empty string, neither parses,
     * and SQL errors are caught too.
     */
    public static int getAvaliableNum(String serialnum) {
        int num = 0;
        try {
            String tempna = getAuthorizeInfo(serialnum, "authorize_num");
            num = Integer.valueOf(tempna);
        } catch (Exception e) {
            return -9999;
        }
        return num;
    }

    /**
     * Sets authorize_num on every row with this serial number; does nothing when no connection
     * opens.
     */
    public static void updateAvaliableNum(String serialnum, int num)
            throws SQLException {
        String updateNumSQL = "update authorize_info" + " set "
                + "authorize_num=" + num + " where serialnum" + "=?";
        Connection conn = getConnection();
        if (conn == null)
            return;
        PreparedStatement statement = conn.prepareStatement(updateNumSQL);
        statement.setString(1, serialnum);
        statement.executeUpdate();
        DbUtils.closeQuietly(conn, statement, null);
    }

    /**
     * Returns one column of the newest row for the serial number. field is placed directly into
     * the SQL text, so it must be a column name of authorize_info. No row gives null, and no
     * connection gives an empty string.
     */
    public static String getAuthorizeInfo(String serialnum, String field)
            throws Exception {
        String field_info = "select " + field + " from authorize_info"
                + " where serialnum=?"
                + " order by authorize_time desc";
        Connection conn = getConnection();
        if (conn == null)
            return "";
        PreparedStatement statement = conn.prepareStatement(field_info);
        statement.setString(1, serialnum);
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            // authorize_time is formatted with a year-month-day hour-minute-second pattern using
            // Chinese unit characters. regcode comes back as stored, and any other column is
            // trimmed. Each branch closes the resources itself before returning.
            if (field == "authorize_time") {
                Timestamp ts = resultSet.getTimestamp(field);
                SimpleDateFormat formatDate = new SimpleDateFormat(
                        "yyyy年MM月dd日 HH时mm分ss秒");
                DbUtils.closeQuietly(conn, statement, resultSet);
                return formatDate.format(ts);
            } else if (field == "regcode") {
                String res = resultSet.getString(field);
                DbUtils.closeQuietly(conn, statement, resultSet);
                return res;
            } else {
                // Numeric columns come back as text; for example, authorize_num 88 gives "88".
                String returnVal = resultSet.getString(field).trim();
                DbUtils.closeQuietly(conn, statement, resultSet);
                return returnVal;
            }
        } else {
            DbUtils.closeQuietly(conn, statement, resultSet);
            return null;
        }
    }

    /**
     * Inserts or updates by serial number, counting matching rows to choose. An insert stores
     * authorize_num 88 and the current time. An update replaces regcode, isauthorize and port and
     * refreshes authorize_time, leaving authorize_num as it was. A null regcode is stored as an
     * empty string.
     */
    public static void saveAuthorize(String port, String serialnum,
            String regcode, int isauthorize) throws Exception {
        if (regcode == null)
            regcode = "";
        String isSerialExistSQL = "select count(1) from authorize_info"
                + " where serialnum=?";
        String saveSQL = "";
        Connection conn = getConnection();
        if (conn == null)
            return;
        PreparedStatement statement = conn.prepareStatement(isSerialExistSQL);
        statement.setString(1, serialnum);
        ResultSet result = statement.executeQuery();
        // count(1) always yields exactly one row, so next() is called without checking its result.
        result.next();
        PreparedStatement saveStatement;
        if (result.getInt(1) == 0) {
            // The insert relies on the table's column order: port, serialnum, regcode,
            // authorize_num fixed at 88, isauthorize, then authorize_time.
            saveSQL = "insert into authorize_info values(?,?,?,88,?"
                    + ",CURRENT_TIMESTAMP)";
            saveStatement = conn.prepareStatement(saveSQL);
            saveStatement.setString(1, port);
            saveStatement.setString(2, serialnum);
            saveStatement.setString(3, regcode);
            saveStatement.setInt(4, isauthorize);
        } else {
            saveSQL = "update authorize_info set regcode =?"
                    + ",isauthorize=?, port=?"
                    + ",authorize_time=CURRENT_TIMESTAMP where serialnum=?";
            saveStatement = conn.prepareStatement(saveSQL);
            saveStatement.setString(1, regcode);
            saveStatement.setInt(2, isauthorize);
            saveStatement.setString(3, port);
            saveStatement.setString(4, serialnum);
        }
        saveStatement.executeUpdate();
        DbUtils.closeQuietly(saveStatement);
        DbUtils.closeQuietly(conn, statement, result);
    }

    /**
     * Inserts a row with isauthorize 0 and authorize_num 88 only when the serial number is new. An
     * existing row is left exactly as it is, so repeated calls change nothing after the first.
     */
    public static void initAuthorize(String port, String serialnum,
            String regcode) throws Exception {
        if (regcode == null)
            regcode = "";
        String isSerialExistSQL = "select count(1) from authorize_info"
                + " where serialnum=?";
        String saveSQL = "";
        Connection conn = getConnection();
        if (conn == null)
            return;
        PreparedStatement statement = conn.prepareStatement(isSerialExistSQL);
        statement.setString(1, serialnum);
        ResultSet result = statement.executeQuery();
        result.next();
        if (result.getInt(1) == 0) {
            saveSQL = "insert into authorize_info values(?,?,?,88," + 0
                    + ",CURRENT_TIMESTAMP)";
            PreparedStatement saveStatement = conn.prepareStatement(saveSQL);
            saveStatement.setString(1, port);
            saveStatement.setString(2, serialnum);
            saveStatement.setString(3, regcode);
            saveStatement.executeUpdate();
            DbUtils.closeQuietly(saveStatement);
        }
        DbUtils.closeQuietly(conn, statement, result);
    }

    /**
     * Same insert-or-update as saveAuthorize, except that the update branch leaves authorize_time
     * alone. The row therefore keeps its place in the newest-first ordering used by the readers.
     */
    public static void updateAuthorize(String port, String serialnum,
            String regcode, int isauthorize) throws Exception {

        if (regcode == null) {
            regcode = "";
        } else {
            System.out.println(regcode);
        }
        String isSerialExistSQL = "select count(1) from authorize_info"
                + " where serialnum=?";
        String saveSQL = "";
        Connection conn = getConnection();
        if (conn == null)
            return;
        PreparedStatement statement = conn.prepareStatement(isSerialExistSQL);
        statement.setString(1, serialnum);
        ResultSet result = statement.executeQuery();
        result.next();
        PreparedStatement saveStatement;
        if (result.getInt(1) == 0) {
            saveSQL = "insert into authorize_info values(?,?,?,88,?"
                    + ",CURRENT_TIMESTAMP)";
            saveStatement = conn.prepareStatement(saveSQL);
            saveStatement.setString(1, port);
            saveStatement.setString(2, serialnum);
            saveStatement.setString(3, regcode);
            saveStatement.setInt(4, isauthorize);
        } else {
            saveSQL = "update authorize_info set regcode =?"
                    + ",isauthorize=?, port=?" + " where serialnum=?";
            saveStatement = conn.prepareStatement(saveSQL);
            saveStatement.setString(1, regcode);
            saveStatement.setInt(2, isauthorize);
            saveStatement.setString(3, port);
            saveStatement.setString(4, serialnum);
        }
        saveStatement.executeUpdate();
        DbUtils.closeQuietly(saveStatement);
        DbUtils.closeQuietly(conn, statement, result);
    }

    /**
     * Builds one readable line per row, in the order Derby returns them, with every column read as
     * text. On an SQL error the trace is printed and the lines gathered so far are still returned.
     * No connection gives an empty list.
     */
    public static List<String> getAllInfo() {
        List<String> list = new ArrayList<String>();
        Connection conn = getConnection();
        if (conn == null)
            return list;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String infoSql = "select port,serialnum,regcode,authorize_num,isauthorize,authorize_time from authorize_info";
        try {
            ps = conn.prepareStatement(infoSql);
            rs = ps.executeQuery();
            String res = null;
            while (rs.next()) {
                String comport, serialnum, regcode, authorize_num, isauthorize, authorize_time;
                comport = rs.getString(1);
                serialnum = rs.getString(2);
                regcode = rs.getString(3);
                authorize_num = rs.getString(4);
                isauthorize = rs.getString(5);
                authorize_time = rs.getString(6);
                res = "port= " + comport + " serialnum=" + serialnum
                        + " regcode=" + regcode + " authorize_num= "
                        + authorize_num + " isauthorize=" + isauthorize
                        + " authorize_time=" + authorize_time;
                list.add(res);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DbUtils.closeQuietly(conn, ps, rs);
        }
        return list;
    }

    /**
     * Prints the row count and then every row to standard output.
     */
    public static void main(String args[]) throws Exception {
        List<String> lists = getAllInfo();
        System.out.println("records have " + lists.size());
        for (String str : lists) {
            System.out.println(str);
        }
    }
}
