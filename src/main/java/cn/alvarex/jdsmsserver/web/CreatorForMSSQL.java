/*
 * Builds a SQL Server schema through one JDBC statement. The constructor fills the inherited url
 * and driver fields from the datasource. createDatabase creates the database if it is absent and
 * switches to it, and each create*Table method then sends one guarded CREATE TABLE. Names go into
 * the SQL through quoteLiteral where they are string arguments and through quoteName where they
 * are identifiers. stmt is used but never assigned here, so it must be open before any create
 * method runs, and createDatabase must run first so the tables land in the new database.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/**
 * Creates the SQL Server schema; the in, out and calls tables take the datasource's names, the others
 * are fixed. Each CREATE is guarded, so rerunning it against an existing database leaves that
 * database untouched.
 */
public class CreatorForMSSQL extends DatabaseCreator {

	public CreatorForMSSQL(DataSourceBean datasource) {
		super();
		this.datasource = datasource;
		url = "jdbc:sqlserver://" + datasource.getIp() + ":"
				+ datasource.getPort() + ";";
		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	/**
	 * Makes a T-SQL string literal and doubles each single quote so it cannot end the literal
	 * early: a'b becomes 'a''b'. String.valueOf turns a null value into the text null, so null
	 * gives 'null'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Makes a double-quoted identifier and doubles each embedded double quote: sms"out becomes
	 * "sms""out". SQL Server reads a double-quoted token as a name only while QUOTED_IDENTIFIER is
	 * on.
	 */
	private static String quoteName(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	@Override
	public void createDatabase() throws SQLException {
		// The batch runs in master, where db_id returns null for a missing database. The create
		// therefore happens once, and a second run skips it.
		String sql = "use master if db_id(" + quoteLiteral(datasource.getDatabaseName())
				+ ") is null begin create database "
				+ quoteName(datasource.getDatabaseName()) + " end";
		stmt.execute(sql);
		// This switch makes each later unqualified CREATE TABLE on the same statement land in the
		// new database instead of master.
		sql = "use " + quoteName(datasource.getDatabaseName());
		stmt.execute(sql);
	}

	/**
	 * object_id with type 'u' is null only when no user table has that name, so an existing table
	 * is kept even if its columns differ. The DF_ default-constraint names are schema-scoped
	 * objects, so these fixed names allow one such table per schema.
	 */
	@Override
	public void createOutTable() throws SQLException {
		// create_date defaults to getdate(), which the MySQL schema does not do.
		String sql = "if object_id("
				+ quoteLiteral(datasource.getTablesOut())
				+ ",'u') is null "
				+ "CREATE TABLE " + quoteName(datasource.getTablesOut()) + "("
				+ "[id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[type] [char](1) NOT NULL CONSTRAINT [DF_smsserver_out_type]  DEFAULT ('O'),"
				+ "[recipient] [nvarchar](25) NOT NULL,"
				+ "[text] [nvarchar](1000) NOT NULL,"
				+ "[wap_url] [nvarchar](100) NULL,"
				+ "[wap_expiry_date] [datetime] NULL,"
				+ "[wap_signal] [char](1) NULL,"
				+ "[create_date] [datetime] NOT NULL CONSTRAINT [DF_smssvr_out_create_date]  DEFAULT (getdate()),"
				+ "[originator] [nvarchar](16) NOT NULL CONSTRAINT [DF_smssvr_out_from]  DEFAULT (''),"
				+ "[encoding] [char](1) NOT NULL CONSTRAINT [DF_smssvr_out_encoding]  DEFAULT ('7'),"
				+ "[status_report] [int] NOT NULL CONSTRAINT [DF_smssvr_out_status_report]  DEFAULT ((0)),"
				+ "[flash_sms] [int] NOT NULL CONSTRAINT [DF_smssvr_out_flash_sms]  DEFAULT ((0)),"
				+ "[src_port] [int] NOT NULL CONSTRAINT [DF_smssvr_out_src_port]  DEFAULT ((-1)),"
				+ "[dst_port] [int] NOT NULL CONSTRAINT [DF_smssvr_out_dst_port]  DEFAULT ((-1)),"
				+ "[sent_date] [datetime] NULL CONSTRAINT [DF_smssvr_out_dispatch_date]  DEFAULT (NULL),"
				+ "[ref_no] [nvarchar](64) NULL CONSTRAINT [DF_smssvr_out_ref_no]  DEFAULT (NULL),"
				+ "[priority] [int] NOT NULL CONSTRAINT [DF_smssvr_out_priority]  DEFAULT ((0)),"
				+ "[status] [char](1) NOT NULL CONSTRAINT [DF_smssvr_out_status]  DEFAULT ('U'),"
				+ "[errors] [int] NOT NULL CONSTRAINT [DF_smssvr_out_errors]  DEFAULT ((0)),"
				+ "[gateway_id] [nvarchar](64) NOT NULL CONSTRAINT [DF_smssvr_out_gateway_id]  DEFAULT ('*'),"
				+ "user_id [nvarchar](20) DEFAULT (NULL) ,"
				+ "primary key ([id]))";
		stmt.execute(sql);
	}

	/**
	 * No column here has a default, so each insert must give every NOT NULL column. IDENTITY(1,1)
	 * numbers rows from 1, rising by 1.
	 */
	@Override
	public void createInTable() throws SQLException {
		String sql = "if object_id(" + quoteLiteral(datasource.getTablesIn())
				+ ",'u') is null "
				+ "CREATE TABLE " + quoteName(datasource.getTablesIn()) + "("
				+ "[id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[process] [int] NOT NULL,"
				+ "[originator] [nvarchar](25) NOT NULL,"
				+ "[type] [char](1) NOT NULL,"
				+ "[encoding] [char](1) NOT NULL,"
				+ "[message_date] [datetime] NOT NULL,"
				+ "[receive_date] [datetime] NOT NULL,"
				+ "[text] [nvarchar](1000) NOT NULL,"
				+ "[original_ref_no] [nvarchar](64) NULL,"
				+ "[original_receive_date] [datetime] NULL,"
				+ "[gateway_id] [nvarchar](64) NOT NULL,"
				+ "primary key(id)) ";

		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
		// The same name goes to object_id as a literal and to CREATE TABLE as an identifier, so
		// each use is escaped by its own quoting rule.
		String sql ="if object_id(" + quoteLiteral(datasource.getTablesCall()) + ",'u') is null CREATE TABLE " + quoteName(datasource.getTablesCall()) + "(id bigint IDENTITY(1,1) NOT NULL,call_date datetime NOT NULL,gateway_id [nvarchar](64) NOT NULL,caller_id nvarchar(64) NOT NULL,primary key (id)) ";
		stmt.execute(sql);
	}

	/**
	 * An insert that omits surplus_number gets 0, and one that omits sendlimit gets 1. user_desc
	 * is the only column that may be null.
	 */
	@Override
	public void createUserTable() throws SQLException {
		String sql = "if object_id('smsserver_user','u') is null CREATE TABLE smsserver_user(user_id [nvarchar](20) NOT NULL ,"
				+ "password [nvarchar](20) NOT NULL,"
				+ "user_desc [nvarchar](20) ,"
				+ "surplus_number [int] NOT NULL DEFAULT ((0)),"
				+ "primary key(user_id) ," + "flag [int] NOT NULL DEFAULT ((0))"
				+ ",sendlimit [int] NOT NULL DEFAULT ((1)))";

		stmt.execute(sql);
	}

	/**
	 * add_time has no default, so each insert must give it along with user_id and add_number.
	 */
	@Override
	public void createAddRecordTable() throws SQLException {
		String sql = "if object_id('smsserver_addrecord','u') is null CREATE TABLE [smsserver_addrecord]("
				+ "[record_id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[add_time] [datetime] NOT NULL,"
				+ "[user_id] [nvarchar](20) NOT NULL ,"
				+ "add_number [int] NOT NULL, primary key(record_id))";
		stmt.execute(sql);
	}

	@Override
	public void rollBack() {

	}

	/**
	 * Rows are keyed by ccid_id, not by a generated id, so inserting a second row with the same
	 * ccid_id fails with a primary key violation.
	 */
	@Override
	public void createAlertTable() throws SQLException {
		
		String sql = "if object_id('smsserver_alert','u') is null CREATE TABLE [smsserver_alert]("
				+ "[ccid_id] [nvarchar] (30) NOT NULL,"
				+ "[alert_number] [nvarchar](20) NOT NULL,"
				+ "[sent_number] [nvarchar](20) NOT NULL ,"
				+ "[call_number] [nvarchar](20) NOT NULL ,"
				+ "[alert_msg] [nvarchar](1000) NOT NULL ,"
				+ "[maxLimit_number] [nvarchar](20) NOT NULL,"
				+ "[add_time] [datetime] NOT NULL,"
				+ "primary key(ccid_id))";
		stmt.execute(sql);
		
	}

	/**
	 * Every column is NOT NULL with no default. memlocation holds at most two characters, and
	 * pdustring holds at most 500.
	 */
	@Override
	public void createTmpMsgTable() throws SQLException {
		
		String sql = "if object_id('smsserver_tmpmsg','u') is null CREATE TABLE [smsserver_tmpmsg]("
				+ "[id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[pdustring] [nvarchar](500) NOT NULL,"
				+ "[memindex] [int] NOT NULL,"
				+ "[ml] [int] NOT NULL,"
				+ "[memlocation] [nvarchar](2) NOT NULL,"
				+ "[ccid] [nvarchar](50) NOT NULL,"
				+ "primary key(id))";
		stmt.execute(sql);
		
	}

}
