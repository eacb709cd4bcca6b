/*
 * Creates the SMS server's Oracle schema: user, top-up record, outbound, inbound, call, alert and
 * temporary message tables, with sequences and insert triggers that number rows. The constructor
 * fills the inherited datasource, url and driver fields, and each create method then runs DDL
 * through the inherited stmt, so stmt must be open before any create method is called. Each table
 * and sequence is created inside an anonymous PL/SQL block that first counts matching rows in
 * user_tables or user_sequences, so repeated runs skip objects that already exist.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForORACLE extends DatabaseCreator {

	@Override
	public void createUserTable() throws SQLException {
		// The user table has no sequence or trigger, so USER_ID must be supplied on insert; new
		// rows get SURPLUS_NUMBER 0, FLAG 0 and SENDLIMIT 1 by default.
		stmt
				.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; "
						+ "if num1 < 1 then execute immediate ' CREATE TABLE "
						+ "\"SMSSERVER_USER\" (" + "\t" + "\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, "
						+ "\"PASSWORD\" VARCHAR2(20) NOT NULL, " + "\"USER_DESC\" VARCHAR2(60), "
						+ "\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, " + "\"FLAG\" NUMBER(1,0) DEFAULT 0, "
						+ "\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1 " + " )';" + "end if;end;");

	}

	@Override
	public void createAddRecordTable() throws SQLException {
		// The sequence must exist before the trigger below is compiled against it; it starts at
		// 107 and caches 20 values per fetch.
		stmt.execute("declare num1 integer:=0;" + "begin select count(1) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_ADDRECORD_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER "
				+ " NOCYCLE';" + "end if;end;");

		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='SMSSERVER_ADDRECORD'; " + "if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_ADDRECORD\" (" + "\t\"RECORD_ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"ADD_TIME\" TIMESTAMP (6), " + "\"USER_ID\" VARCHAR2(20), "
				+ "\"ADD_NUMBER\" NUMBER(10,0) NOT NULL, "
				+ " CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") ENABLE " + ")';"
				+ "end if;end;");

		// CREATE OR REPLACE makes the trigger step rerunnable; on each insert it fills RECORD_ID
		// from the sequence, so inserts may omit the key.
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  "
				+ "before insert on \"SMSSERVER_ADDRECORD\"   " + "for each row " + "begin   "
				+ " select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE");

	}

	public CreatorForORACLE(DataSourceBean datasource) {
		this.datasource = datasource;
		url = "jdbc:oracle:thin:@" + this.datasource.getIp() + ":" + this.datasource.getPort() + ":"
				+ datasource.getDatabaseName();
		driver = "oracle.jdbc.OracleDriver";
	}

	@Override
	public void createDatabase() throws SQLException {

	}

	@Override
	public void createOutTable() throws SQLException {
		// Uses count(*) where other sequence checks use count(1); both return the number of
		// matching sequences.
		stmt.execute("declare num1 integer:=0;" + "begin select count(*) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_OUT_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 "
				+ "CACHE 20 NOORDER  NOCYCLE';" + "end if;end;");

		// The configured name is upper-cased and quoted because Oracle stores quoted names exactly
		// as written and user_tables holds them in that case; for example "smsserver_out" becomes
		// SMSSERVER_OUT in both the check and the CREATE, so the existence test matches the table
		// it creates.
		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='" + datasource.getTablesOut().toUpperCase() + "'; " + "if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"" + datasource.getTablesOut().toUpperCase() + "\" (" + "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, " + "\"TYPE\" VARCHAR2(1), "
				+ "\t\"RECIPIENT\" VARCHAR2(25), " + "\"TEXT\" VARCHAR2(1000), " + "\t\"WAP_URL\" VARCHAR2(100) "
				+ "DEFAULT NULL," + "\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,"
				+ "\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,"
				+ "\t\"CREATE_DATE\" TIMESTAMP (6), \"ORIGINATOR\" VARCHAR2(16), "

				+ "\"ENCODING\" VARCHAR2(1), " + "\"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, "
				+ "\"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, " + "\"SRC_PORT\" NUMBER(6,0) DEFAULT -1, "
				+ "\"DST_PORT\" NUMBER(6,0) DEFAULT -1, " + "\"USER_ID\" VARCHAR2(20) DEFAULT NULL, "
				+ "\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, "

				+ "\"REF_NO\" VARCHAR2(64) DEFAULT NULL, " + "\"PRIORITY\" NUMBER(3,0) DEFAULT 0, "
				+ "\"STATUS\" VARCHAR2(1), " + "\"ERRORS\" NUMBER(2,0) DEFAULT 0, " + "\"GATEWAY_ID\" VARCHAR2(16), "
				+ "CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") ENABLE)';" + "end if;end;");

		// The trigger targets the configured outbound table but always draws IDs from
		// SMSSERVER_OUT_SEQ, whatever the table is named.
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" "
				+ "before insert on \"" + datasource.getTablesOut().toUpperCase() + "\" for each row "
				+ "begin select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE");

		// Runs on every call, outside the existence check, so it also resets these column defaults
		// on a table that already existed; new rows default to type O, encoding 7, status U and
		// gateway *.
		stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" modify(type default 'O',originator default ' ',"
				+ "encoding DEFAULT '7',status DEFAULT 'U',gateway_id DEFAULT '*')");

	}

	@Override
	public void createInTable() throws SQLException {

		stmt.execute("declare num1 integer:=0;" + "begin select count(*) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_IN_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER "
				+ " NOCYCLE';" + "end if;end;");

		// Same upper-cased, quoted naming as the outbound table, keyed by ID from SMSSERVER_IN_SEQ
		// through the trigger below.
		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='" + datasource.getTablesIn().toUpperCase() + "'; " + "if num1 < 1 then execute immediate ' CREATE TABLE "
				+ " \"" + datasource.getTablesIn().toUpperCase() + "\" (" + "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"PROCESS\" NUMBER(10,0), " + "\"ORIGINATOR\" VARCHAR2(25), " + "\"TYPE\" VARCHAR2(1), "
				+ "\"ENCODING\" VARCHAR2(1), " + "\"MESSAGE_DATE\" TIMESTAMP (6), "
				+ "\"RECEIVE_DATE\" TIMESTAMP (6), " + "\"TEXT\" VARCHAR2(1000), "
				+ "\"ORIGINAL_REF_NO\" VARCHAR2(64), " + "\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), "
				+ "\"GATEWAY_ID\" VARCHAR2(64), " + " CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\") ENABLE "
				+ ")';" + "end if;end;");

		// CREATE OR REPLACE lets this rerun against an existing table; ALTER ENABLE then makes
		// sure the trigger is active.
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\"  " + "before insert on \"" + datasource.getTablesIn().toUpperCase() + "\"   "
				+ " for each row " + " begin    " + " select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE");

	}

	@Override
	public void createCallTable() throws SQLException {
		// The call sequence and trigger follow the same pattern as the other tables, keyed by the
		// configured call table name.
		stmt.execute("declare num1 integer:=0;" + "begin select count(1) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_CALLS_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER "
				+ " NOCYCLE';" + "end if;end;");

		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='" + datasource.getTablesCall().toUpperCase() + "'; " + "if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"" + datasource.getTablesCall().toUpperCase() + "\" (" + "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"CALL_DATE\" TIMESTAMP (6), " + "\"GATEWAY_ID\" VARCHAR2(64), " + "\"CALLER_ID\" VARCHAR2(16), "
				+ " CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\") ENABLE " + ")';" + "end if;end;");
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  " + "before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"  "
				+ " for each row " + "begin  " + "  select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE");
	}

	@Override
	public void rollBack() {

	}

	@Override
	public void createAlertTable() throws SQLException {
		// Runs the same existence check and creation for SMSSERVER_CALLS_SEQ as createCallTable,
		// so whichever of the two runs first creates it and the other skips it.
		stmt.execute("declare num1 integer:=0;" + "begin select count(1) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_CALLS_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER "
				+ " NOCYCLE';" + "end if;end;");
		// The column names are quoted in lower and mixed case, so Oracle keeps that case and any
		// SQL touching them must quote them the same way; the key ccid_id has no sequence and must
		// be supplied on insert.
		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='SMSSERVER_ALERT'; " + "if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_ALERT\" (" + "\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "
				+ "\"alert_number\" VARCHAR2(20), " + "\"sent_number\" VARCHAR2(20), "
				+ "\"call_number\" VARCHAR2(20), " + "\"alert_msg\" VARCHAR2(1000), "
				+ "\"maxLimit_number\" VARCHAR2(20), " + "\"add_time\"  TIMESTAMP (6)  " + ")';" + "end if;end;");
		// Replaces the trigger on the configured call table, not on SMSSERVER_ALERT, and relies on
		// the call sequence ensured above; the call table must already exist, or this statement
		// fails.
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  " + "before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"  "
				+ " for each row " + "begin  " + "  select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE");
	}

	@Override
	public void createTmpMsgTable() throws SQLException {

		// Ensures the message sequence exists before the trigger that reads it is created.
		stmt.execute("declare num1 integer:=0;" + "begin select count(*) into num1  from user_sequences "
				+ "where sequence_name='SMSSERVER_TMPMSG_SEQ';" + "if num1 < 1 then execute immediate "
				+ "'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  "
				+ "MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER "
				+ " NOCYCLE';" + "end if;end;");

		// The table name is fixed here rather than taken from the data source, unlike the
		// outbound, inbound and call tables.
		stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables "
				+ "where table_name='SMSSERVER_TMPMSG'; " + "if num1 < 1 then execute immediate ' CREATE TABLE  "
				+ "\"SMSSERVER_TMPMSG\" (" + "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, " + "\"PDUSTRING\" VARCHAR2(500), "
				+ "\"MEMINDEX\" NUMBER(10,0), " + "\"ML\" NUMBER(10,0), " + "\"MEMLOCATION\" VARCHAR2(2), "
				+ "\"CCID\" VARCHAR2(50), "
				+ " CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\") ENABLE " + ")';" + "end if;end;");

		// Fills ID from SMSSERVER_TMPMSG_SEQ on insert; CREATE OR REPLACE keeps this step
		// rerunnable alongside the guarded CREATE statements.
		stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\"  "
				+ "before insert on \"SMSSERVER_TMPMSG\"    for each row  " + "begin     select "
				+ "\"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ");
		stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE");

	}

}
