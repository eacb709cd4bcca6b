/*
 * Creates the configured database and seven tables on GBase 8a with MySQL-style DDL, using the URL
 * and driver class set by the constructor and the inherited stmt. createDatabase must run first:
 * the URL names no database, so it creates one and switches to it with USE, and every later CREATE
 * TABLE uses an unqualified name. Each table statement uses IF NOT EXISTS, so a rerun leaves
 * existing tables untouched, even ones whose columns differ from those written here.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForGBASE8A extends DatabaseCreator{
	public CreatorForGBASE8A(DataSourceBean datasource) {
		this.datasource = datasource;
		url = "jdbc:gbase://" + this.datasource.getIp() + ":"+this.datasource.getPort() + "/";
		driver = "com.gbase.jdbc.Driver";

	}

	@Override
	public void createDatabase() throws SQLException {
		// The name is concatenated unquoted, so it must be a valid bare identifier; IF NOT EXISTS
		// keeps a rerun from failing when the database already exists.
		String sql1 = "create database if not exists " + datasource.getDatabaseName();
		stmt.execute(sql1);
		// USE sets the default database for the session behind stmt, so the table methods must run
		// on that same connection afterward.
		String sql2 = "use " + datasource.getDatabaseName();
		stmt.execute(sql2);

	}

	@Override
	public void createOutTable() throws SQLException {
		// AUTO_INCREMENT=2 makes the first generated id 2, then 3 and so on. The server fills
		// defaults such as status 'U', gateway_id '*' and src_port and dst_port -1 when an insert
		// leaves those columns out.
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesOut() + "` (" +
				" `id` int(10) NOT NULL AUTO_INCREMENT," +
				"`type` varchar(1) NOT NULL DEFAULT 'O'," +
				" `recipient` varchar(25) NOT NULL," +
				"`text` varchar(1000) NOT NULL," +
				"`wap_url` varchar(100) DEFAULT NULL,"   +
				"`wap_expiry_date` datetime DEFAULT NULL," +
				"`wap_signal` varchar(1) DEFAULT NULL,"   +
				"`create_date` datetime NOT NULL,"        +
				"`originator` varchar(16) NOT NULL DEFAULT ''," +
				"`encoding` varchar(1) NOT NULL DEFAULT '7'," +
				"`status_report` int(1) NOT NULL DEFAULT '0'," +
				"`flash_sms` int(1) NOT NULL DEFAULT '0'," +
				"`src_port` int(6) NOT NULL DEFAULT '-1'," +
				"`dst_port` int(6) NOT NULL DEFAULT '-1'," +
				"`sent_date` datetime DEFAULT NULL," +
				"`ref_no` varchar(64) DEFAULT NULL,"     +
				"`priority` int(5) NOT NULL DEFAULT '0'," +
				"`status` varchar(1) NOT NULL DEFAULT 'U',"  +
				"`errors` int(2) NOT NULL DEFAULT '0',"   +
				"`gateway_id` varchar(64) NOT NULL DEFAULT '*',"  +
				"`user_id` varchar(20) DEFAULT NULL , "+
				"PRIMARY KEY (`id`)" +
				") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);

	}

	@Override
	public void createInTable()  throws SQLException {
		// Process, originator, type, encoding, both dates and text are NOT NULL with no default,
		// so every insert must supply them. AUTO_INCREMENT=9 makes the first id 9.
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesIn() + "` (" +
			    	" `id` int(10) NOT NULL AUTO_INCREMENT," +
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
			    	") ENGINE=EXPRESS AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesCall() + "` (" +
				"`id` int(10) NOT NULL AUTO_INCREMENT," +
				"`call_date` datetime NOT NULL," +
				"`gateway_id` varchar(64) NOT NULL," +
				"`caller_id` varchar(16) NOT NULL," +
				"PRIMARY KEY (`id`)" +
				") ENGINE=EXPRESS AUTO_INCREMENT=2  DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createUserTable() throws SQLException {
		// Rows are keyed by a caller-supplied user_id with no generated key, so inserting an
		// existing user_id fails; surplus_number defaults to 0 and sendlimit to 1.
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesUser() + "` (" +
				"`user_id` varchar(20) NOT NULL , " +
				"`password` varchar(20) NOT NULL," +
				"`user_desc` varchar(60) NOT NULL," +
				"`surplus_number` int(10) NOT NULL DEFAULT '0'," +
				"`flag` int(1) NOT NULL DEFAULT '0'," +
				"`sendlimit` int(1) NOT NULL DEFAULT '1'," +
				"PRIMARY KEY (`user_id`)" +
				") ENGINE=EXPRESS DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesAddRecord() + "` (" +
				"`record_id`int(10) NOT NULL AUTO_INCREMENT," +
				"`add_time` datetime NOT NULL , " +
				"`user_id` varchar(20) NOT NULL," +
				"`add_number` int(10) NOT NULL," +
				"PRIMARY KEY (`record_id`)" +
				") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void rollBack() {
	}

	@Override
	public void createAlertTable() throws SQLException {
		// Keyed by the caller-supplied ccid_id; all seven columns are NOT NULL with no defaults.
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesAlert() + "` (" +
				"`ccid_id` varchar(30) NOT NULL," +
				"`alert_number` varchar(20) NOT NULL , " +
				"`sent_number` varchar(20) NOT NULL," +
				"`call_number` varchar(20) NOT NULL," +
				"`alert_msg`  varchar(1000) NOT NULL," +
				"`maxLimit_number` varchar(20) NOT NULL, "+
				"`add_time` datetime NOT NULL," +
				"PRIMARY KEY (`ccid_id`)" +
				") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		String sql = "CREATE TABLE if not exists `" + datasource.getTablesTmpMsg() + "` (" +
				"`id` int(10) NOT NULL AUTO_INCREMENT," +
				"`pdustring` varchar(500) NOT NULL , " +
				"`memindex` int(10) NOT NULL," +
				"`memlocation` varchar(2) NOT NULL," +
				"`ml` int(10) NOT NULL," +
				"`ccid` varchar(50) NOT NULL," +
				"PRIMARY KEY (`id`)" +
				") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

}
