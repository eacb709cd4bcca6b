/*
 * A mutable settings holder for one SMS database source, with a default for every field, so an
 * unconfigured bean points at a MySQL source with the "smsserver_" table names. DatabaseCreator
 * reads it to connect and to build SQL: it checks the type to choose the connection URL, passes
 * username and password to the driver, and puts the user table name into its statements. Callers
 * set values through the setters before that class connects, because connect reads the bean at
 * call time.
 */
package cn.alvarex.jdsmsserver.web;

public class DataSourceBean {
	private String interfaceid = "interface.1";
	private String infid = "db1";
	/**
	 * Compared as an exact string: only "oracle-rac" makes DatabaseCreator.connect take urlrac in
	 * place of its own url. A null here fails that comparison with a NullPointerException.
	 */
	private String type = "mysql";
	private String mssqltype = "";		//mssql的类型
	private String ip = "";
	/**
	 * 3306 goes with the default "mysql" type, so a bean that sets only ip and credentials keeps
	 * both.
	 */
	private int port = 3306;
	private String username = "";
	private String password = "";
	private String databaseName = "";
	private int scanInterval = 10;
	/**
	 * The table names are put straight into SQL text, since JDBC cannot bind identifiers as
	 * parameters, so each must be a valid table name for the target database.
	 */
	private String tablesOut = "smsserver_out";
	private String tablesIn = "smsserver_in";
	private String tablesCall = "smsserver_calls";
	/**
	 * No setter is declared for this name, so through this class's methods the user table stays
	 * "smsserver_user". The same holds for tablesAddRecord and tablesAlert.
	 */
	private String tablesUser = "smsserver_user";
	private String tablesAddRecord = "smsserver_addrecord";
	private String tablesAlert = "smsserver_alert";//告警表
	private String tablesTmpMsg = "smsserver_tmpmsg";

	private int batch_size = 50;
	private int retries = 2;

	private String update_outbound_on_statusreport = "yes";
	/**
	 * Used only when type is "oracle-rac"; for every other type it stays unused and the empty
	 * default has no effect.
	 */
	private String urlrac = "";

	public String getTablesTmpMsg() {
		return tablesTmpMsg;
	}

	public void setTablesTmpMsg(String tablesTmpMsg) {
		this.tablesTmpMsg = tablesTmpMsg;
	}

	public String getTablesOut() {
		return tablesOut;
	}

	public void setTablesOut(String tablesOut) {
		this.tablesOut = tablesOut;
	}

	/**
	 * The accessor pair is spelled UrlRac rather than following the field name, so property-name
	 * binding sees "urlRac".
	 */
	public String getUrlRac() {
		return urlrac;
	}

	public void setUrlRac(String urlrac) {
		this.urlrac = urlrac;
	}

	public String getTablesIn() {
		return tablesIn;
	}

	public void setTablesIn(String tablesIn) {
		this.tablesIn = tablesIn;
	}

	public String getTablesCall() {
		return tablesCall;
	}

	public String getTablesUser() {
		return tablesUser;
	}

	public String getTablesAddRecord() {
		return tablesAddRecord;
	}

	public String getTablesAlert() {
		return tablesAlert;
	}

	public void setTablesCall(String tablesCall) {
		this.tablesCall = tablesCall;
	}

	public int getBatch_size() {
		return batch_size;
	}

	public void setBatch_size(int batch_size) {
		this.batch_size = batch_size;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public String getUpdate_outbound_on_statusreport() {
		return update_outbound_on_statusreport;
	}

	public void setUpdate_outbound_on_statusreport(
			String update_outbound_on_statusreport) {
		this.update_outbound_on_statusreport = update_outbound_on_statusreport;
	}

	public String getInterfaceid() {
		return interfaceid;
	}

	public void setInterfaceid(String interfaceid) {
		this.interfaceid = interfaceid;
	}

	public String getInfid() {
		return infid;
	}

	public String getMssqltype() {
		return mssqltype;
	}
	public void setMssqltype(String mssqltype) {
		this.mssqltype = mssqltype;
	}
	
	public void setInfid(String infid) {
		this.infid = infid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public int getScanInterval() {
		return scanInterval;
	}

	public void setScanInterval(int scanInterval) {
		this.scanInterval = scanInterval;
	}


}
