/*
 * Backs the settings page for the database interface with id db1: it loads that interface's
 * settings from the shared server configuration, tests a connection, saves the settings back and
 * creates the schema. Init builds the DataSourceBean in the datasource field from the "db1.*"
 * properties and forwards to database-config.jsp. save, test and initDatabase all work on that
 * same field, so they rely on it having been set first. save turns the bean into a JDBC URL and
 * driver class for each database type, persists them and then restarts or registers the matching
 * Interface; splitURL reverses that URL building when settings are read back.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.jdsmsserver.interfaces.Database;
import cn.alvarex.jdsmsserver.interfaces.Interface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;

public class DataSourceAction
  extends JDWebAction
{
  private static final long serialVersionUID = -7235907240359901762L;
  /**
   * Form state shared by every action method; it is only assigned in Init, so the other methods
   * throw a NullPointerException on an instance where Init has not run.
   */
  private DataSourceBean datasource;
  /**
   * save reads this as the stored URL when the type is oracle-rac, while test and initDatabase
   * take the RAC URL from the datasource.racurl request parameter instead.
   */
  private String racurl;
  
  /**
   * Rebuilds the bean from the saved configuration, then lets a few request parameters override it
   * before showing the form; save also calls this at the end to redisplay fresh values.
   */
  public void Init(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    this.datasource = findDataSourceFromConfig("db1");
    if (request.getParameter("datasource.type") != null) {
      // The combined values mssql2000 and mssql2005-2017 are not copied into type, so requesting
      // one of them leaves the configured type in place.
      if ((!request.getParameter("datasource.type").equals("mssql2000")) && 
        (!request.getParameter("datasource.type").equals("mssql2005-2017"))) {
        this.datasource.setType(request.getParameter("datasource.type"));
      }
    }
    if (request.getParameter("datasource.port") != null) {
      // A non-numeric port makes Integer.parseInt throw NumberFormatException, which escapes Init.
      this.datasource.setPort(Integer.parseInt(request.getParameter("datasource.port")));
    }
    if (request.getParameter("datasource.mstype") != null) {
      this.datasource.setMssqltype(request.getParameter("datasource.mstype"));
    }
    findForward("database-config.jsp", true, request, response);
  }
  
  public void save(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    String url = "";
    
    Interface inf = null;
    // Looks for an already running interface with the same id, so that later it is restarted
    // rather than registered a second time.
    for (int i = 0; i < JDSMSServer.getInstance().getInfList().size(); i++)
    {
      Interface tmpinf = (Interface)JDSMSServer.getInstance().getInfList().get(i);
      if (tmpinf.getId().equals(this.datasource.getInfid()))
      {
        inf = tmpinf;
        break;
      }
    }
    // Runs before the type is written so that a combined value such as mssql2005-2017 is stored as
    // type mssql plus mssqltype mssql2005-2017.
    setMssqltype();
    PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
    // Stores a comma-separated value such as "db1 ,Database"; findDataSourceFromConfig reads it
    // back as a two-element array and trims the second element before comparing.
    config.setProperty(this.datasource.getInterfaceid(), this.datasource.getInfid() + " ,Database");
    
    config.setProperty(this.datasource.getInfid() + ".type", this.datasource.getType());
    config.setProperty(this.datasource.getInfid() + ".mssqltype", this.datasource.getMssqltype());
    
    String driver = "";
    // Type matching ignores case here, and each branch yields the URL form that splitURL later
    // parses for the same type.
    if (this.datasource.getType().equalsIgnoreCase("mysql"))
    {
      url = "jdbc:mysql://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName() + "?useUnicode=true&characterEncoding=utf8";
      driver = "com.mysql.jdbc.Driver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("mysql8"))
    {
      url = "jdbc:mysql://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName() + "?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=Asia/Shanghai";
      driver = "com.mysql.cj.jdbc.Driver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("DM7"))
    {
        url = "jdbc:dm://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "dm.jdbc.driver.DmDriver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("OSCAR7"))
    {
        url = "jdbc:oscar://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "com.oscar.Driver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("KINGBASE8"))
    {
        url = "jdbc:kingbase8://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "com.kingbase8.Driver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("GBASE8A"))
    {
        url = "jdbc:gbase://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName() + "?useUnicode=true&characterEncoding=utf8";
        driver = "com.gbase.jdbc.Driver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("mssql"))
    {
      url = "jdbc:sqlserver://" + this.datasource.getIp() + ":" + this.datasource.getPort() + ";SelectMethod=cursor;DatabaseName=" + this.datasource.getDatabaseName();
      // If mssqltype matches neither value, driver stays the empty string and is written that way.
      if (this.datasource.getMssqltype().equalsIgnoreCase("mssql2000")) {
        driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
      } else if (this.datasource.getMssqltype().equalsIgnoreCase("mssql2005-2017")) {
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      }
    }
    else if (this.datasource.getType().equalsIgnoreCase("oracle"))
    {
      url = "jdbc:oracle:thin:@" + this.datasource.getIp() + ":" + this.datasource.getPort() + ":" + this.datasource.getDatabaseName();
      driver = "oracle.jdbc.OracleDriver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("oracle-rac"))
    {
      // No URL is built from host and port for RAC; the stored RAC string is used as is.
      url = this.racurl;
      driver = "oracle.jdbc.OracleDriver";
    }
    else if (this.datasource.getType().equalsIgnoreCase("postgresql"))
    {
      url = "jdbc:postgresql://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
      driver = "org.postgresql.Driver";
    }
    else
    {
      // Unknown type: shows an error naming the type and returns before config.save, so the file
      // is untouched; the interface, type and mssqltype properties set above remain in the
      // in-memory configuration.
      request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_info1") + "[" + this.datasource.getType() + "]" + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_info2"));
      findForward("/database-config.jsp", true, request, response);
      return;
    }
    config.setProperty(this.datasource.getInfid() + ".url", url);
    config.setProperty(this.datasource.getInfid() + ".driver", driver);
    
    config.setProperty(this.datasource.getInfid() + ".username", this.datasource.getUsername());
    
    // The "1" flag tells findDataSourceFromConfig to run PwdConf.decPwd on the stored password,
    // which pairs with encPwd on the next line.
    config.setProperty(this.datasource.getInfid() + ".enc", "1");
    
    config.setProperty(this.datasource.getInfid() + ".password", PwdConf.encPwd(
      this.datasource.getPassword()));
    
    config.setProperty(this.datasource.getInfid() + ".tables.sms_in", this.datasource.getTablesIn());
    
    config.setProperty(this.datasource.getInfid() + ".tables.sms_out", this.datasource.getTablesOut());
    
    config.setProperty(this.datasource.getInfid() + ".tables.calls", this.datasource.getTablesCall());
    
    // Concatenating with "" turns the int into a String; findDataSourceFromConfig parses it back
    // with Integer.parseInt.
    config.setProperty(this.datasource.getInfid() + ".retries", "" + this.datasource.getRetries());
    
    config.setProperty(this.datasource.getInfid() + ".update_outbound_on_statusreport", this.datasource
      .getUpdate_outbound_on_statusreport());
    
    config.setProperty(this.datasource.getInfid() + ".batch_size", "" + this.datasource.getBatch_size());
    if (this.datasource.getType().equalsIgnoreCase("oracle-rac")) {
      config.setProperty(this.datasource.getInfid() + ".url.rac", this.racurl);
    }
    try
    {
      // Writes the file first, then opens and closes the connection pool as a check that the new
      // settings work; any failure in the three calls goes to the same handler.
      config.save();
      
      ConnectionPool.getInstance().initConnectionPool();
      
      ConnectionPool.getInstance().closeConnectionPool();
    }
    catch (Exception e)
    {
      Logger.getInstance().logError("保存操作时出现异常", e, null);
      String info = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_save_failure_info");
      
      // reload the configuration file to discard the unsaved changes
      InputStream is = null;
      try
      {
        // The file to reload is chosen in order: configdir plus JDSMSServer.conf, then configfile,
        // then the file the configuration was loaded from. A missing file throws
        // FileNotFoundException, which is not caught here and leaves save as an IOException.
        if (System.getProperty("jdsmsserver.configdir") != null) {
          is = new FileInputStream(System.getProperty("jdsmsserver.configdir") + "JDSMSServer.conf");
        } else if (System.getProperty("jdsmsserver.configfile") != null) {
          is = new FileInputStream(System.getProperty("jdsmsserver.configfile"));
        } else {
          is = new FileInputStream(JDSMSServer.getInstance().getProperties().getFile());
        }
        // PropertiesConfiguration.load adds to the current contents, so clearing first is what
        // actually drops the values set above.
        JDSMSServer.getInstance().getProperties().clear();
        JDSMSServer.getInstance().getProperties().load(is);
      }
      catch (ConfigurationException e1)
      {
        Logger.getInstance().logError("加载配置文件时出现异常", e1, null);
      }
      request.setAttribute("global_info", info);
      findForward("/database-config.jsp", true, request, response);
      return;
    }
    String info = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_save_success_info");
    // With no existing interface of this id, a new INOUTBOUND Database interface is built from the
    // saved configuration and added to the server list.
    if (inf == null)
    {
      Database dbinf = new Database(this.datasource.getInfid(), config, JDSMSServer.getInstance(), Interface.InterfaceTypes.INOUTBOUND);
      JDSMSServer.getInstance().getInfList().add(dbinf);
    }
    else
    {
      try
      {
        // Stopping and then starting makes the existing interface pick up the new settings;
        // failures of either step are only logged, and the page still reports success.
        inf.stop();
      }
      catch (Exception e)
      {
        Logger.getInstance().logError("保存数据源时停止数据库服务失败", e, null);
      }
      try
      {
        inf.start();
      }
      catch (Exception e)
      {
        Logger.getInstance().logError("保存数据源时启动数据库服务失败", e, null);
      }
    }
    request.setAttribute("global_info", info);
    // Init reloads the bean from the configuration just saved and forwards, carrying the success
    // text set on the line above.
    Init(request, response);
  }
  
  /**
   * Opens one connection with the form's settings and runs a trivial query, then reports the
   * outcome; the configuration is never changed here.
   */
  public void test(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    String url = "";
    String driver = "";
    String sql = "";
    setMssqltype();
    // These are independent ifs, not an else-if chain. Because the type values are distinct, at
    // most one branch sets url, driver and sql.
    if (this.datasource.getType().equalsIgnoreCase("mysql"))
    {
      // The mysql, mysql8, mssql and GBASE8A test URLs name no database, so only the server and
      // login are checked; the other types include the database name.
      url = "jdbc:mysql://" + this.datasource.getIp() + ":" + this.datasource
        .getPort() + "/" + "?" + "useUnicode" + "=true" + "&" + "characterEncoding" + "=gb2312";
      driver = "com.mysql.jdbc.Driver";
      sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("mysql8"))
    {
      url = "jdbc:mysql://" + this.datasource.getIp() + ":" + this.datasource
        .getPort() + "/" + "?" + "useUnicode" + "=true" + "&" + "characterEncoding" + "=gb2312" + "&useSSL=false&serverTimezone=Asia/Shanghai";
      driver = "com.mysql.cj.jdbc.Driver";
      sql = "select 1 from dual";
    }
    if ((this.datasource.getType().equalsIgnoreCase("mssql")) && (this.datasource.getMssqltype().equalsIgnoreCase("mssql2000")))
    {
      url = "jdbc:sqlserver://" + this.datasource.getIp() + ":" + this.datasource.getPort() + ";SelectMethod=cursor;";
      driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
      sql = "select abs(-1) value";
    }
    if ((this.datasource.getType().equalsIgnoreCase("mssql")) && (this.datasource.getMssqltype().equalsIgnoreCase("mssql2005-2017")))
    {
      url = "jdbc:sqlserver://" + this.datasource.getIp() + ":" + this.datasource.getPort() + ";SelectMethod=cursor;";
      driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      sql = "select abs(-1) value";
    }
    if (this.datasource.getType().equalsIgnoreCase("DM7"))
    {
        url = "jdbc:dm://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "dm.jdbc.driver.DmDriver";
        sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("OSCAR7"))
    {
        url = "jdbc:oscar://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "com.oscar.Driver";
        sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("KINGBASE8"))
    {
        url = "jdbc:kingbase8://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
        driver = "com.kingbase8.Driver";
        sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("GBASE8A"))
    {
        url = "jdbc:gbase://" + this.datasource.getIp() + ":" + this.datasource
        	      .getPort() + "/" + "?" + "useUnicode" + "=true" + "&" + "characterEncoding" + "=gb2312";
        driver = "com.gbase.jdbc.Driver";
        sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("oracle"))
    {
      url = "jdbc:oracle:thin:@" + this.datasource.getIp() + ":" + this.datasource.getPort() + ":" + this.datasource.getDatabaseName();
      driver = "oracle.jdbc.OracleDriver";
      sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("oracle-rac"))
    {
      // For oracle-rac the URL comes straight from the request parameter rather than from the
      // bean.
      url = request.getParameter("datasource.racurl");
      driver = "oracle.jdbc.OracleDriver";
      sql = "select 1 from dual";
    }
    if (this.datasource.getType().equalsIgnoreCase("postgresql"))
    {
      url = "jdbc:postgresql://" + this.datasource.getIp() + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
      driver = "org.postgresql.Driver";
      sql = "select 1 from user";
    }
    Connection conn = null;
    try
    {
      // A type that matched no branch leaves driver empty, so Class.forName fails and the catch
      // below reports a failed test.
      conn = connectWithDriver(driver, url, this.datasource.getUsername(), this.datasource.getPassword());
      Statement stmt = conn.createStatement();
      stmt.executeQuery(sql);
      stmt.close();
      conn.close();
      // The RAC URL is copied into the bean in both outcomes, so the form shows what was entered
      // even when the test fails.
      if (this.datasource.getType().equalsIgnoreCase("oracle-rac")) {
        this.datasource.setUrlRac(url);
      }
    }
    catch (Exception e)
    {
      if (this.datasource.getType().equalsIgnoreCase("oracle-rac")) {
        this.datasource.setUrlRac(url);
      }
      Logger.getInstance().logInfo("数据库错误: driver=" + driver, null, null);
      Logger.getInstance().logInfo("数据库错误: url=" + url, null, null);
      this.log.error("测试数据库连接失败", e);
      request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_test_failure_info1"));
      findForward("/database-config.jsp", true, request, response);
      return;
    }
    // Success path: the message is read from the resource key settings.db_test_failure_info2.
    request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_test_failure_info2"));
    findForward("/database-config.jsp", true, request, response);
  }
  
  /**
   * Creates the database objects through a creator class that is looked up by database type; any
   * failure is logged and reported with one generic message.
   */
  public void initDatabase(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    try
    {
      setMssqltype();
      // The class name is built from the upper-cased type; for example, type mysql8 gives
      // cn.alvarex.jdsmsserver.web.CreatorForMYSQL8.
      String classname = "cn.alvarex.jdsmsserver.web.CreatorFor" + this.datasource.getType().toUpperCase();
      if (this.datasource.getType().equals("oracle-rac"))
      {
        // oracle-rac reuses the ORACLE creator, because the upper-cased name would contain a
        // hyphen. This check is case-sensitive, unlike the type checks in save and test.
        classname = "cn.alvarex.jdsmsserver.web.CreatorForORACLE";
        this.datasource.setUrlRac(request.getParameter("datasource.racurl"));
      }
      // Each creator class must have a public constructor that takes a DataSourceBean; a missing
      // class or constructor ends in the catch below.
      DatabaseCreator creator = (DatabaseCreator)Class.forName(classname)
        .getConstructor(new Class[] { DataSourceBean.class })
        .newInstance(new Object[] { this.datasource });
      
      creator.initDataBase();
    }
    catch (Exception e)
    {
      Logger.getInstance().logError("连接数据库时失败", e, null);
      request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_init_failure_info1"));
      findForward("/database-config.jsp", true, request, response);
      return;
    }
    request.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.db_init_failure_info2"));
    findForward("/database-config.jsp", true, request, response);
  }
  
  /**
   * Finds the Database entry among the numbered interface keys, then fills a bean from the
   * "<infid>.*" properties, undoing the URL building and password encryption that save performs.
   */
  private DataSourceBean findDataSourceFromConfig(String infid)
  {
    DataSourceBean ds = new DataSourceBean();
    PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
    int count = 0;
    // Scans interface.0, interface.1 and so on until a key is missing or its second element is
    // Database. Either way, count ends at that key: the existing Database slot or the first free
    // one.
    for (count = 0; count < Integer.MAX_VALUE; count++)
    {
      String[] s = config.getStringArray("interface." + count);
      if (ArrayUtils.isEmpty(s)) {
        break;
      }
      if (s[1].trim().equals("Database")) {
        break;
      }
    }
    ds.setInterfaceid("interface." + count);
    
    ds.setInfid(infid);
    // With no entry at that slot, nothing is configured yet, and a bean holding only the two ids
    // is returned.
    String p = config.getString("interface." + count, "");
    if (p.length() == 0) {
      return ds;
    }
    String url = config.getString(ds.getInfid() + ".url");
    ds.setType(config.getString(ds.getInfid() + ".type"));
    ds.setMssqltype(config.getString(ds.getInfid() + ".mssqltype"));
    
    // v holds host, port and database name in that order; for types splitURL does not parse, such
    // as oracle-rac, all three are empty.
    String[] v = splitURL(url, ds.getType());
    // Integer.parseInt throws if batch_size is missing or not numeric, so a partly written
    // configuration fails here.
    ds.setBatch_size(Integer.parseInt(config.getString(ds.getInfid() + ".batch_size")));
    ds.setDatabaseName(v[2]);
    ds.setIp(v[0]);
    String enc = config.getString(ds.getInfid() + ".enc");
    String password = config.getString(ds.getInfid() + ".password");
    if ((enc != null) && (enc.equals("1"))) {
      password = PwdConf.decPwd(password);
    }
    ds.setPassword(password);
    // oracle-rac gets a fixed port because v[1] is empty for it, and parsing it would throw.
    if (ds.getType().equals("oracle-rac")) {
      ds.setPort(1521);
    } else {
      ds.setPort(Integer.parseInt(v[1]));
    }
    ds.setRetries(Integer.parseInt(config.getString(ds.getInfid() + ".retries")));
    
    ds.setTablesCall(config.getString(ds.getInfid() + ".tables.calls"));
    
    ds.setTablesIn(config.getString(ds.getInfid() + ".tables.sms_in"));
    
    ds.setTablesOut(config.getString(ds.getInfid() + ".tables.sms_out"));
    
    ds.setType(config.getString(ds.getInfid() + ".type"));
    
    ds.setUpdate_outbound_on_statusreport(config.getString(ds.getInfid() + ".update_outbound_on_statusreport"));
    ds.setUsername(config.getString(ds.getInfid() + ".username"));
    // When no .url.rac key exists, a built-in RAC URL is supplied so the form has an example to
    // edit.
    ds.setUrlRac(config.getString(ds.getInfid() + ".url.rac", "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.0.186)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.0.187)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=jdsms)))"));
    
    return ds;
  }
  
  /**
   * Splits a stored JDBC URL into {host, port, database}. indexOf('/') finds the first slash of
   * "//", so +2 starts at the host.
   */
  String[] splitURL(String url, String type)
  {
    if ((type.equalsIgnoreCase("mysql")) || (type.equalsIgnoreCase("mysql8")))
    {
    	// the mysql8 URL ends with serverTimezone=Asia/Shanghai, whose slash is cut off first
    	if(type.equalsIgnoreCase("mysql8")) url =url.substring(0,url.lastIndexOf('/'));
      String IP = url.substring(url.indexOf('/') + 2, url.lastIndexOf('/'));
      
      String[] ips = IP.split(":");
      
      String databasename = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
      String[] vars = { ips[0], ips[1], databasename };
      return vars;
    }
    if (type.equalsIgnoreCase("oracle"))
    {
      // Example: "jdbc:oracle:thin:@dbhost:1521:orcl" splits after '@' into {dbhost, 1521, orcl},
      // which already matches the host, port, name order.
      String IP = url.substring(url.indexOf('@') + 1);
      
      String[] ips = IP.split(":");
      return ips;
    }
    if (type.equalsIgnoreCase("mssql"))
    {
      String databasename = "";
      String IP = url.substring(url.indexOf('/') + 2, url.indexOf(';'));
      
      String[] ips = IP.split(":");
      databasename = url.substring(url.indexOf(';') + 1);
      
      String[] dbname = databasename.split(";");
      for (int i = 0; i < dbname.length; i++) {
        if (dbname[i].startsWith("Database")) {
          databasename = dbname[i].split("=")[1];
        }
      }
      String[] vars = { ips[0], ips[1], databasename };
      return vars;
    }
    if ((type.equalsIgnoreCase("postgresql")) || (type.equalsIgnoreCase("DM7")))
    {
      String IP = url.substring(url.indexOf('/') + 2, url.lastIndexOf('/'));
      
      String[] ips = IP.split(":");
      
      // These URLs end with the database name and carry no query string, so everything after the
      // last slash is the name.
      String databasename = url.substring(url.lastIndexOf('/') + 1);
      databasename = databasename.trim();
      String[] vars = { ips[0], ips[1], databasename };
      return vars;
    }
    if (type.equalsIgnoreCase("OSCAR7"))
    {
        String IP = url.substring(url.indexOf('/') + 2, url.lastIndexOf('/'));
        
        String[] ips = IP.split(":");
        
        String databasename = url.substring(url.lastIndexOf('/') + 1);
        databasename = databasename.trim();
        String[] vars = { ips[0], ips[1], databasename };
        return vars;
    }
    if (type.equalsIgnoreCase("KINGBASE8"))
    {
        String IP = url.substring(url.indexOf('/') + 2, url.lastIndexOf('/'));
        
        String[] ips = IP.split(":");
        
        String databasename = url.substring(url.lastIndexOf('/') + 1);
        databasename = databasename.trim();
        String[] vars = { ips[0], ips[1], databasename };
        return vars;
    }
    if (type.equalsIgnoreCase("GBASE8A"))
    {
        String IP = url.substring(url.indexOf('/') + 2, url.lastIndexOf('/'));      
        String[] ips = IP.split(":");
        
        // The GBASE8A URL written by save ends in a query string, so the name is cut at '?', as
        // with mysql.
        String databasename = url.substring(url.lastIndexOf('/') + 1,url.indexOf('?'));
        String[] vars = { ips[0], ips[1], databasename };
        return vars;
    }

    // Unrecognised types yield three empty strings instead of failing, so the caller has to treat
    // the port specially.
    String vars[] = { "", "", "" } ;
    return vars;
  }
  
  /**
   * Loads and instantiates the named Driver class itself and connects through it directly, so the
   * connection does not depend on any registration with DriverManager. Null user or password is
   * simply left out of the properties.
   */
  private static Connection connectWithDriver(String driver, String url, String user, String password)
    throws Exception
  {
    Driver d = (Driver)Class.forName(driver).getDeclaredConstructor().newInstance();
    Properties info = new Properties();
    if (user != null) {
      info.setProperty("user", user);
    }
    if (password != null) {
      info.setProperty("password", password);
    }
    Connection c = d.connect(url, info);
    // Driver.connect returns null when the driver does not accept the URL format; turning that
    // into an SQLException sends the caller into its failure path.
    if (c == null) {
      throw new SQLException("No suitable driver found for " + url);
    }
    return c;
  }
  
  /**
   * Splits the combined form values mssql2000 and mssql2005-2017 into type mssql plus mssqltype.
   * Other values, including plain mssql, are left unchanged, and the startsWith check is
   * case-sensitive.
   */
  private void setMssqltype()
  {
    if (this.datasource.getType().startsWith("mssql"))
    {
      if (this.datasource.getType().equalsIgnoreCase("mssql2000"))
      {
        this.datasource.setType("mssql");
        this.datasource.setMssqltype("mssql2000");
      }
      if (this.datasource.getType().equalsIgnoreCase("mssql2005-2017"))
      {
        this.datasource.setType("mssql");
        this.datasource.setMssqltype("mssql2005-2017");
      }
    }
  }
}
