/*
 * Holds one shared HikariCP connection pool built from the server's db1.* settings. The
 * constructor and initConnectionPool read the driver, URL, user and password into fields, decoding
 * the password when db1.enc is "1". createPool builds the HikariDataSource from those fields and
 * picks a test query from db1.type. getConnection builds the pool lazily on first use or after a
 * close, returnConnection closes a borrowed connection, and closeConnectionPool shuts the pool
 * down.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.util.Logger;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库连接池 单例
 */
public class ConnectionPool {
    /**
     * Created during class initialization, so JDSMSServer's properties are read the first time
     * this class is used and must be loaded by then.
     */
    private static final ConnectionPool INSTANCE = new ConnectionPool();     // 单例

    private String driverClassName = "";
    private String jdbcUrl = "";

    private String username = "";

    private String password = "";

    private HikariDataSource dataSource = null;

    public ConnectionPool() {
        //读取配置文件
        driverClassName = JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
        jdbcUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
        username =JDSMSServer.getInstance().getProperties().getString("db1.username", "");
        String enc=JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
        String pwd=JDSMSServer.getInstance().getProperties().getString("db1.password", "");
        // Only the exact value "1" triggers decoding; any other value, including the empty
        // default, keeps the password as stored.
        if(enc!=null&&enc.equals("1")) pwd= PwdConf.decPwd(pwd);
        password = pwd;
    }
    /**
     * Rereads the same settings as the constructor; new values reach the pool only on the next
     * createPool, so an open data source keeps the old ones.
     */
    public void initConnectionPool() {
        //读取配置文件
        driverClassName = JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
        jdbcUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
        username =JDSMSServer.getInstance().getProperties().getString("db1.username", "");
        String enc=JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
        String pwd=JDSMSServer.getInstance().getProperties().getString("db1.password", "");
        if(enc!=null&&enc.equals("1")) pwd= PwdConf.decPwd(pwd);
        password = pwd;
    }


    /**
     * 单例获取
     */
    public final static ConnectionPool getInstance() {
        return INSTANCE;
    }

    /**
     * 连接池是否已经创建
     */
    public boolean isPoolCreate() {
        return dataSource != null;
    }

    /**
     * 创建
     */
    public void createPool() {
        // Replaces the reference outright; getConnection calls this only when no open pool exists.
        dataSource = new HikariDataSource();
        dataSource.setDriverClassName(driverClassName);
        dataSource.setJdbcUrl(jdbcUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);

        // 连接池中最大连接数
        dataSource.setMaximumPoolSize(30);

        // 连接池中最小空闲连接数
        dataSource.setMinimumIdle(5);

        String string ="";
        string = JDSMSServer.getInstance().getProperties().getString("db1.type", "");
        // Matching ignores case; an empty or unlisted db1.type sets no test query, and Hikari then
        // checks connections with JDBC isValid.
        if ("mysql".equalsIgnoreCase(string) || "oracle".equalsIgnoreCase(string) || "mysql8".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("DM7".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("OSCAR7".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("KINGBASE8".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("GBASE8A".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        // mssql and postgresql get a query without FROM dual.
        if ("mssql".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 ");
        }
        if ("postgresql".equalsIgnoreCase(string)) {
            dataSource.setConnectionTestQuery("select 1 ");
        }
    }

    /**
     * 获取连接
     *
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        // 判断数据源是否关闭,关闭则重新创建
        synchronized (this) {
            // A pool not yet created, or closed, is built from the current fields, and the lock
            // keeps two threads from building at once.
            if (dataSource == null || dataSource.isClosed()) {
                dataSource = null;
                createPool();
            }
        }

        // Runs outside the lock; Hikari blocks here until a connection is free or its timeout
        // throws SQLException.
        return dataSource.getConnection();
    }

    /**
     * 归还连接
     */
    public void returnConnection(Connection connection) {
        try {
            if (connection != null) {
                // On a pooled connection, close hands it back to the pool instead of ending it.
                connection.close();
            }
        } catch (SQLException e) {
            Logger.getInstance().logError("关闭连接时出现问题", e, null);
        }
    }

    /**
     * 关闭连接池方法
     */
    public void closeConnectionPool() {
        // A missing pool is only logged, not thrown.
        if (dataSource == null) {
            Logger.getInstance().logError(" 连接池不存在，无法关闭 !", null, null);
            return;
        }
        // The next getConnection sees isClosed and builds a fresh pool from the current fields.
        dataSource.close();
    }


}
