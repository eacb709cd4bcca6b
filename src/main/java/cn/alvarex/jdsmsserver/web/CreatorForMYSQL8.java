/*
 * Builds a MySQL schema through one JDBC statement, using the Connector/J driver class under the
 * cj package and a URL that carries connection options. The constructor sets url and driver,
 * createDatabase creates and selects the database, and each create*Table method sends a CREATE
 * TABLE IF NOT EXISTS whose name comes from the datasource through quoteName. stmt is not set
 * here, so it must be open before any method runs, and createDatabase must run before the table
 * methods.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForMYSQL8 extends DatabaseCreator{

	public CreatorForMYSQL8(DataSourceBean datasource) {
		super();
		this.datasource = datasource;
		url = "jdbc:mysql://"+datasource.getIp()+":"+datasource.getPort()+"/"+"?useSSL=false&serverTimezone=Asia/Shanghai";
		driver = "com.mysql.cj.jdbc.Driver";
	}
	
	/**
	 * Backtick-quotes the name and doubles inner backticks, so x`y becomes `x``y`. A null name
	 * yields `null`.
	 */
	private static String quoteName(String name) {
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}
	
	@Override
	public void createDatabase() throws SQLException {
		
		// if not exists leaves an existing database as it is, so this step can be repeated.
		String sql = "create database if not exists "+quoteName(datasource.getDatabaseName());
		stmt.execute(sql);
		// Selecting the database here is what sends the unqualified CREATE TABLE statements after
		// it into this schema.
		sql = "use "+quoteName(datasource.getDatabaseName());
		stmt.execute(sql);
		
	}

	/**
	 * An existing table of this name is left untouched whatever its columns. The first id issued
	 * is 2 because of AUTO_INCREMENT=2. create_date has no default and must be supplied on insert.
	 */
	@Override
	public void createOutTable() throws SQLException {
		
		String sql ="CREATE TABLE if not exists "+quoteName(datasource.getTablesOut())+" ("
			+" `id` int(10) unsigned NOT NULL AUTO_INCREMENT," +
			"`type` varchar(1) NOT NULL DEFAULT 'O'," +
			" `recipient` varchar(25) NOT NULL," +
			"`text` varchar(1000) NOT NULL," +
			"`wap_url` varchar(100) DEFAULT NULL," +
			"`wap_expiry_date` datetime DEFAULT NULL," +
			"`wap_signal` varchar(1) DEFAULT NULL," +
			"`create_date` datetime NOT NULL," +
			"`originator` varchar(16) NOT NULL DEFAULT ''," +
			"`encoding` varchar(1) NOT NULL DEFAULT '7'," +
			"`status_report` int(1) NOT NULL DEFAULT '0'," +
			"`flash_sms` int(1) NOT NULL DEFAULT '0'," +
			"`src_port` int(6) NOT NULL DEFAULT '-1'," +
			"`dst_port` int(6) NOT NULL DEFAULT '-1'," +
			"`sent_date` datetime DEFAULT NULL," +
			"`ref_no` varchar(64) DEFAULT NULL," +
			"`priority` int(5) NOT NULL DEFAULT '0'," +
			"`status` varchar(1) NOT NULL DEFAULT 'U'," +
			"`errors` int(2) NOT NULL DEFAULT '0'," +
			"`gateway_id` varchar(64) NOT NULL DEFAULT '*',"
			+"`user_id` varchar(20) DEFAULT NULL , "
			+"PRIMARY KEY (`id`)" +
			") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
			
		stmt.execute(sql);
		
	}

	/**
	 * The first row inserted gets id 9 from AUTO_INCREMENT=9. gateway_id here accepts null.
	 */
	@Override
	public void createInTable() throws SQLException {
		
		String sql = "CREATE TABLE if not exists "+quoteName(datasource.getTablesIn())+" ("
			+" `id` int(10) unsigned NOT NULL AUTO_INCREMENT," +
			"`process` int(11) NOT NULL," +
			"`originator` varchar(25) NOT NULL," +
			"`type` varchar(1) NOT NULL," +
			"`encoding` char(1) NOT NULL," +
			"`message_date` datetime NOT NULL," +
			"`receive_date` datetime NOT NULL," +
			" `text` varchar(1000) NOT NULL," +
			" `original_ref_no` varchar(64) DEFAULT NULL," +
			"`original_receive_date` datetime DEFAULT NULL," +
			"`gateway_id` varchar(64) DEFAULT NULL," +
			"PRIMARY KEY (`id`)" +
			") ENGINE=MyISAM AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";
							
		stmt.execute(sql);
		
	}

	@Override
	public void createCallTable() throws SQLException {
		
		// caller_id is limited to 16 characters.
		String sql ="CREATE TABLE if not exists "+quoteName(datasource.getTablesCall())+" ("
			+"`id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
			+ "`call_date` datetime NOT NULL,"
			+"`gateway_id` varchar(64) NOT NULL,"
			+"`caller_id` varchar(16) NOT NULL,"
			+"PRIMARY KEY (`id`)" +
			") ENGINE=MyISAM AUTO_INCREMENT=2  DEFAULT CHARSET=utf8;";
		
		stmt.execute(sql);
		
	}

	/**
	 * user_desc must be given on every insert, since it is NOT NULL with no default. Omitted
	 * surplus_number becomes 0, and omitted sendlimit becomes 1.
	 */
	@Override
	public void createUserTable() throws SQLException {
		
		String sql="CREATE TABLE if not exists "+quoteName(datasource.getTablesUser())+" ("
			  +"`user_id` varchar(20) NOT NULL , " 
			  +"`password` varchar(20) NOT NULL,"
			  +"`user_desc` varchar(60) NOT NULL,"
			  +"`surplus_number` int(10) NOT NULL DEFAULT '0',"
			  +"`flag` int(1) NOT NULL DEFAULT '0',"
			  +"`sendlimit` int(1) NOT NULL DEFAULT '1',"
			  +"PRIMARY KEY (`user_id`)"
			  +") ENGINE=MyISAM DEFAULT CHARSET=utf8;";
		
		stmt.execute(sql);
		
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		
		String sql=  "CREATE TABLE if not exists "+quoteName(datasource.getTablesAddRecord())+" ("
			+"`record_id`int(10) unsigned NOT NULL AUTO_INCREMENT,"
			+"`add_time` datetime NOT NULL , "
			+"`user_id` varchar(20) NOT NULL,"
			+"`add_number` int(10) NOT NULL,"
			+"PRIMARY KEY (`record_id`)"+
		") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
		
	}

	@Override
	public void rollBack() {
		
	}

	/**
	 * ccid_id is the primary key, so a duplicate ccid_id cannot be inserted.
	 */
	@Override
	public void createAlertTable() throws SQLException {
		
		
		String sql = "CREATE TABLE if not exists "+quoteName(datasource.getTablesAlert())+" ("
			+"`ccid_id` varchar(30) NOT NULL,"
			+"`alert_number` varchar(20) NOT NULL , "
			+"`sent_number` varchar(20) NOT NULL,"
			+"`call_number` varchar(20) NOT NULL,"
			+"`alert_msg`  varchar(1000) NOT NULL,"
			+"`maxLimit_number` varchar(20) NOT NULL, "
			+"`add_time` datetime NOT NULL,"
			+"PRIMARY KEY (`ccid_id`)"+
		") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	/**
	 * All columns are required with no defaults. ccid is declared before ml, which matters only
	 * for inserts that list no column names.
	 */
	@Override
	public void createTmpMsgTable() throws SQLException {
		
		String sql = "CREATE TABLE if not exists "+quoteName(datasource.getTablesTmpMsg())+" ("
			+"`id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
			+"`pdustring` varchar(500) NOT NULL , "
			+"`memindex` int(10) NOT NULL,"
			+"`memlocation` varchar(2) NOT NULL,"
			+"`ccid` varchar(50) NOT NULL,"
			+"`ml` int(10) NOT NULL,"
			+"PRIMARY KEY (`id`)"+
		") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

}
