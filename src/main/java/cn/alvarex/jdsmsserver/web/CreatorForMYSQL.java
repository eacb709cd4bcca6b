/*
 * Builds a MySQL schema through one JDBC statement. The constructor sets the inherited url and
 * driver, createDatabase creates and selects the database, and each create*Table method sends
 * CREATE TABLE IF NOT EXISTS. Every database and table name comes from the datasource and is
 * quoted by quoteName. Every table uses MyISAM and utf8. stmt is never assigned here, so it must
 * be open before these methods run, and createDatabase must come first so unqualified table names
 * resolve to the new database.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForMYSQL extends DatabaseCreator{

	public CreatorForMYSQL(DataSourceBean datasource) {
		super();
		this.datasource = datasource;
		url = "jdbc:mysql://"+datasource.getIp()+":"+datasource.getPort()+"/";
		driver = "com.mysql.jdbc.Driver";
	}
	
	/**
	 * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A
	 * null name becomes `null` through String.valueOf.
	 */
	private static String quoteName(String name) {
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}
	
	@Override
	public void createDatabase() throws SQLException {
		
		// if not exists makes a rerun against an existing database do nothing, and it raises no
		// error.
		String sql = "create database if not exists "+quoteName(datasource.getDatabaseName());
		stmt.execute(sql);
		sql = "use "+quoteName(datasource.getDatabaseName());
		stmt.execute(sql);
		
	}

	/**
	 * IF NOT EXISTS keeps an existing table of this name even when its columns differ.
	 * AUTO_INCREMENT=2 makes the first issued id 2. create_date has no default, so each insert
	 * must give it.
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
	 * AUTO_INCREMENT=9 gives the first inserted row id 9. gateway_id may be null here.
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

	/**
	 * caller_id takes at most 16 characters. Longer caller numbers must be cut or rejected before
	 * they are inserted.
	 */
	@Override
	public void createCallTable() throws SQLException {
		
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
	 * user_desc is NOT NULL with no default, so each insert must give it. surplus_number falls
	 * back to 0 and sendlimit falls back to 1.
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
	 * Rows are keyed by ccid_id, so a second insert with an existing ccid_id is rejected.
	 * maxLimit_number is stored as text.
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
	 * Every column is NOT NULL without a default. memlocation is limited to two characters and
	 * pdustring to 500.
	 */
	@Override
	public void createTmpMsgTable() throws SQLException {
		
		String sql = "CREATE TABLE if not exists "+quoteName(datasource.getTablesTmpMsg())+" ("
			+"`id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
			+"`pdustring` varchar(500) NOT NULL , "
			+"`memindex` int(10) NOT NULL,"
			+"`memlocation` varchar(2) NOT NULL,"
			+"`ml` int(10) NOT NULL,"
			+"`ccid` varchar(50) NOT NULL,"
			+"PRIMARY KEY (`id`)"+
		") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

}
