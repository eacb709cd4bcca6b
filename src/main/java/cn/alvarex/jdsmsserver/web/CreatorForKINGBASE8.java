/*
 * For the in, out, calls, add-record and temporary-message tables, the methods run three
 * statements in a fixed order: a guarded CREATE SEQUENCE, a guarded CREATE TABLE with a numeric ID
 * primary key, then a CREATE OR REPLACE TRIGGER that fills the ID from that sequence before each
 * insert. The trigger names the sequence, so the sequence must exist before the trigger is
 * compiled. Every statement goes through the inherited stmt, which must be open before any create
 * method is called. The first statement that fails throws SQLException and skips the rest of that
 * method.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/**
 * Creates the same objects on Kingbase using Oracle-style PL/SQL blocks. Each CREATE is wrapped in
 * a count over user_tables or user_sequences, so rerunning skips objects that already exist. The
 * in, out and calls tables take the datasource's names in upper case; the others are fixed.
 */
public class CreatorForKINGBASE8 extends DatabaseCreator{

	@Override
	public void createUserTable() throws SQLException {
		// There is no sequence or trigger here: USER_ID is supplied by the caller and is the
		// primary key, so a duplicate user id is rejected. The CREATE text sits inside the
		// single-quoted EXECUTE IMMEDIATE literal, so it cannot contain an unescaped single quote.
		String sql = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; if num1 < 1 then "+
				"execute immediate ' " +
				"CREATE TABLE \"SMSSERVER_USER\" ("+
				"\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, "+
				"\"PASSWORD\" VARCHAR2(20) NOT NULL, "+
				"\"USER_DESC\" VARCHAR2(60), "+
				"\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "+
				"\"FLAG\" NUMBER(1,0) DEFAULT 0, "+
				"\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1  "+
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql);
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		// The count guard runs CREATE SEQUENCE only when no sequence of that name exists. START
		// WITH 107 makes the first RECORD_ID 107 and the next 108; CACHE 20 lets the server hand
		// out values in blocks of twenty, so gaps may appear after a restart.
		String sql1 = "declare num1 integer:=0;"+
				"begin "+
				"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; if num1 < 1 then "+
				"execute immediate ' " +
				"CREATE TABLE \"SMSSERVER_ADDRECORD\" ("+
				"\t\"RECORD_ID\" NUMBER(10,0) NOT NULL, "+
				"\"ADD_TIME\" TIMESTAMP (6), "+
				"\"USER_ID\" VARCHAR2(20), "+
				"\"ADD_NUMBER\" NUMBER(10,0) NOT NULL, "+
				" CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\")  "+
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		// CREATE OR REPLACE lets this statement run on every call. The trigger assigns nextval to
		// :NEW.RECORD_ID on each insert, overwriting any RECORD_ID the insert itself supplies.
		String sql3 = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  before insert on \"SMSSERVER_ADDRECORD\"  "+
				" for each row begin    "+
				"select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";
		stmt.execute(sql3);
	}

	public CreatorForKINGBASE8(DataSourceBean datasource) {
		this.datasource = datasource;
		url = "jdbc:kingbase8://" + this.datasource.getIp() + ":"+this.datasource.getPort() + "/"+this.datasource.getDatabaseName();
		driver = "com.kingbase8.Driver";
	}

	@Override
	public void createDatabase() throws SQLException {
		//数据库名已在连接URL中指定，这里不单独创建
	}

	@Override
	public void createOutTable() throws SQLException {
		// The sequence name is fixed, while the table it feeds takes its name from the datasource.
		String sql1= "declare num1 integer:=0;"+
				"begin "+
				"select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);

		// The configured name is upper-cased both in the user_tables check and in the quoted
		// CREATE, so the check finds a table made by an earlier run. For example, a configured
		// smsserver_out is checked and created as SMSSERVER_OUT. Columns that need string defaults
		// get none here; the ALTER statements below add them.
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='" + datasource.getTablesOut().toUpperCase() + "'; "+
				"if num1 < 1 then "+
				"execute immediate ' "+
				"CREATE TABLE \"" + datasource.getTablesOut().toUpperCase() + "\" ("+
				"\t\"ID\" NUMBER(10,0) NOT NULL , "+
				"\"TYPE\" VARCHAR2(1), "+
				"\t\"RECIPIENT\" VARCHAR2(25), "+
				"\"TEXT\" VARCHAR2(1000), "+
				"\t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,"+
				"\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,"+
				"\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,"+
				"\t\"CREATE_DATE\" TIMESTAMP (6), "+
				"\"ORIGINATOR\" VARCHAR2(16), "+
				"\"ENCODING\" VARCHAR2(1), "+
				"\"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, "+
				"\"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, "+
				"\"SRC_PORT\" NUMBER(6,0) DEFAULT -1, "+
				"\"DST_PORT\" NUMBER(6,0) DEFAULT -1, "+
				"\"USER_ID\" VARCHAR2(20) DEFAULT NULL, "+
				"\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, "+
				"\"REF_NO\" VARCHAR2(64) DEFAULT NULL, "+
				"\"PRIORITY\" NUMBER(3,0) DEFAULT 0, "+
				"\"STATUS\" VARCHAR2(1), "+
				"\"ERRORS\" NUMBER(2,0) DEFAULT 0, "+
				"\"GATEWAY_ID\" VARCHAR2(16), "+
				"CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") "+
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		// The trigger name is fixed, so a rerun replaces it in place; it writes nextval into
		// :NEW.ID for every inserted row.
		String sql3="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" "+
				"before insert on \"" + datasource.getTablesOut().toUpperCase() + "\" for each row begin select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;";
		stmt.execute(sql3);
		//type alter添加默认
		String sql4="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter type set default ('O') ";
		// These run after the table exists. The CREATE text sits inside a single-quoted literal,
		// so string defaults such as 'O' are set by these separate, unguarded statements, which
		// run on every call. Setting the same default again leaves the column unchanged.
		stmt.execute(sql4);
		String sql5="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter originator set default (' ') ";
		stmt.execute(sql5);
		String sql6="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter encoding set default ('7') ";
		stmt.execute(sql6);
		String sql7="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter status set default ('U') ";
		stmt.execute(sql7);
		stmt.execute(sql7);
		String sql8="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter gateway_id set default ('*') ";
		stmt.execute(sql8);
	}

	@Override
	public void createInTable() throws SQLException {
		String sql1= "declare num1 integer:=0;"+
				"begin "+
				"select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);
		// The configured in-table name is checked and created in upper case, as for the out table.
		// IDs come from SMSSERVER_IN_SEQ through the trigger below, starting at 107.
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='" + datasource.getTablesIn().toUpperCase() + "'; "+
				"if num1 < 1 then "+
				"execute immediate ' "+
				"CREATE TABLE  \"" + datasource.getTablesIn().toUpperCase() + "\" ("+
				"\t\"ID\" NUMBER(10,0) NOT NULL , "+
				"\"PROCESS\" NUMBER(10,0), "+
				"\"ORIGINATOR\" VARCHAR2(25), "+
				"\"TYPE\" VARCHAR2(1), "+
				"\"ENCODING\" VARCHAR2(1), "+
				"\"MESSAGE_DATE\" TIMESTAMP (6), "+
				"\"RECEIVE_DATE\" TIMESTAMP (6), "+
				"\"TEXT\" VARCHAR2(1000), "+
				"\"ORIGINAL_REF_NO\" VARCHAR2(64), "+
				"\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), "+
				"\"GATEWAY_ID\" VARCHAR2(64), "+
				" CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\") "+
				" " +
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		String sql3="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\" "+
				" before insert on \"" + datasource.getTablesIn().toUpperCase() + "\"   " +
				" for each row "+
				" begin "+
				"    select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql3);
	}

	@Override
	public void createCallTable() throws SQLException {
		String sql1= "declare num1 integer:=0;"+
				"begin "+
				"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);
		// The calls table follows the same pattern with SMSSERVER_CALLS_SEQ. CALL_DATE, GATEWAY_ID
		// and CALLER_ID are nullable here, whereas the GBase version declares them NOT NULL.
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='" + datasource.getTablesCall().toUpperCase() + "'; "+
				"if num1 < 1 then "+
				"execute immediate ' "+
				"CREATE TABLE \"" + datasource.getTablesCall().toUpperCase() + "\" ("+
				"\t\"ID\" NUMBER(10,0) NOT NULL , "+
				"\"CALL_DATE\" TIMESTAMP (6), "+
				"\"GATEWAY_ID\" VARCHAR2(64), "+
				"\"CALLER_ID\" VARCHAR2(16), "+
				" CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\")  "+
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		String sql3="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "+
				" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"  " +
				" for each row "+
				"begin  "+
				"  select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql3);
	}

	@Override
	public void rollBack() {
	}

	@Override
	public void createAlertTable() throws SQLException{
		String sql1= "declare num1 integer:=0;"+
				"begin "+
				"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);
		// The column names are quoted in lower and mixed case, so that exact spelling is kept and
		// SQL against this table must quote them the same way. ccid_id is the caller-supplied
		// primary key.
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; "+
				"if num1 < 1 then "+
				"execute immediate ' "+
				"CREATE TABLE \"SMSSERVER_ALERT\" ("+
				"\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "+
				"\"alert_number\" VARCHAR2(20), "+
				"\"sent_number\" VARCHAR2(20), "+
				"\"call_number\" VARCHAR2(20), "+
				"\"alert_msg\" VARCHAR2(1000), "+
				"\"maxLimit_number\" VARCHAR2(20), "+
				"\"add_time\"  TIMESTAMP (6) "+
				" " +
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		String sql3="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "+
				" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"  " +
				" for each row "+
				"begin  "+
				"  select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql3);
	}

	@Override
	public void createTmpMsgTable() throws SQLException{
		// The sequence, table and trigger are created in that order, and IDs start at 107.
		String sql1 = "declare num1 integer:=0;"+
				"begin "+
				"select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';"+
				"if num1 < 1 then "+
				"execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;"+
				"end;";
		stmt.execute(sql1);
		// Only ID is NOT NULL; the other five columns accept NULL, whereas the GBase version
		// requires every column.
		String sql2 = "declare num1 integer:=0; "+
				"begin "+
				"select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; if num1 < 1 then "+
				"execute immediate ' " +
				"CREATE TABLE  \"SMSSERVER_TMPMSG\" ("+
				"\t\"ID\" NUMBER(10,0) NOT NULL , "+
				"\"PDUSTRING\" VARCHAR2(500), "+
				"\"MEMINDEX\" NUMBER(10,0), "+
				"\"ML\" NUMBER(10,0), "+
				"\"MEMLOCATION\" VARCHAR2(2), "+
				"\"CCID\" VARCHAR2(50), "+
				" CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\")  "+
				")';"+
				"end if;"+
				"end;";
		stmt.execute(sql2);
		String sql3 = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\"  before insert on \"SMSSERVER_TMPMSG\"   "+
				" for each row "+ " begin "+
				"    select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql3);
	}
}
