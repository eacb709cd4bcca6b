/*
 * Builds the SMS server's tables on an OSCAR database by running SQL through the inherited stmt,
 * one method per table. Most table methods work in the same order: create a sequence, create the
 * table, add a before-insert trigger that fills the id column from the sequence, then enable that
 * trigger. Sequence and table DDL sit inside anonymous blocks that count the name in
 * user_sequences or user_tables and run execute immediate only when the count is below 1, so
 * running a method again leaves existing objects in place. The constructor sets the inherited
 * datasource, JDBC url and driver class name.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForOSCAR7 extends DatabaseCreator {


	@Override
	public void createUserTable() throws SQLException {
	 // The lookup compares the exact string written in the quoted CREATE TABLE. If the two names
	 // ever differed, the count would stay 0 and every call would try the CREATE again and fail on
	 // the existing table.
	 String sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_USER\" (\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, \"PASSWORD\" VARCHAR2(20) NOT NULL, \"USER_DESC\" VARCHAR2(60), \"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, \"FLAG\" NUMBER(1,0) DEFAULT 0, \"SENDLIMIT\" NUMBER(1,0) DEFAULT 1  )';"
			+ "end if;end;";
		stmt.execute(sql);

	}
	@Override
	public void createAddRecordTable() throws SQLException {
		// The sequence is made first because the trigger built below reads its nextval. START WITH
		// and CACHE only take effect the first time, because an existing sequence is skipped.
		String sql=""
+"declare num1 integer:=0;"
+"begin "
+"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';"
+"if num1 < 1 then "
+"execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
+"end if;end;";	
	stmt.execute(sql);
	
	   // RECORD_ID is NOT NULL with no default, so an insert that leaves it out depends on the
	   // trigger below to supply it.
	   sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ADDRECORD\" (\t\"RECORD_ID\" NUMBER(10,0) NOT NULL, \"ADD_TIME\" TIMESTAMP (6), \"USER_ID\" VARCHAR2(20), \"ADD_NUMBER\" NUMBER(10,0) NOT NULL,  CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\")  )';"
				+ "end if;end;";
	
		stmt.execute(sql);
	
			// Runs on every call. CREATE OR REPLACE overwrites a trigger of the same name instead
			// of failing, and the body copies the next sequence value into :NEW.RECORD_ID before
			// each row is stored.
			sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  "
+"before insert on \"SMSSERVER_ADDRECORD\"   "
+"for each row begin    select "
+"\"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";			
	
	stmt.execute(sql);
		// Issued as its own statement so the trigger ends up enabled whatever state an earlier
		// trigger of this name was in.
		sql="ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE";
				stmt.execute(sql);
		
	}

	public CreatorForOSCAR7(DataSourceBean datasource) {
		 this.datasource=datasource;
		 this.url="jdbc:oscar://"+this.datasource.getIp()+":"+
												this.datasource.getPort()+
												"/"+this.datasource.getDatabaseName();
		 this.driver="com.oscar.Driver";  
	}
	@Override
	public void createDatabase() throws SQLException {
	}
	@Override
	public void createOutTable() throws SQLException {
		String sql=""
+"declare num1 integer:=0;"
+"begin "
+"select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';"
+"if num1 < 1 then "
+"execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
+"end if;end;";

		stmt.execute(sql);

		// The configured out-table name is upper-cased in both the lookup and the quoted CREATE,
		// so a name given as smsserver_out is created and found as SMSSERVER_OUT. Only ID is NOT
		// NULL; several columns get their character defaults afterwards through separate ALTER
		// statements.
		sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesOut().toUpperCase() + "'; if num1 < 1 then execute immediate ' CREATE TABLE \"" + datasource.getTablesOut().toUpperCase() + "\" (\t\"ID\" NUMBER(10,0) NOT NULL , \"TYPE\" VARCHAR2(1), \t\"RECIPIENT\" VARCHAR2(25), \"TEXT\" VARCHAR2(1000), \t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,\t\"CREATE_DATE\" TIMESTAMP (6), \"ORIGINATOR\" VARCHAR2(16), \"ENCODING\" VARCHAR2(1), \"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, \"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, \"SRC_PORT\" NUMBER(6,0) DEFAULT -1, \"DST_PORT\" NUMBER(6,0) DEFAULT -1, \"USER_ID\" VARCHAR2(20) DEFAULT NULL, \"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, \"REF_NO\" VARCHAR2(64) DEFAULT NULL, \"PRIORITY\" NUMBER(3,0) DEFAULT 0, \"STATUS\" VARCHAR2(1), \"ERRORS\" NUMBER(2,0) DEFAULT 0, \"GATEWAY_ID\" VARCHAR2(16), CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") )';"
				+ "end if;end;";
		stmt.execute(sql);
		// The trigger name is fixed, while the table it is attached to follows the configured
		// name.
		sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" "
+"before insert on \"" + datasource.getTablesOut().toUpperCase() + "\" "
+"for each row begin select "
+"\"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;";
			stmt.execute(sql);
		
        sql="ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE";
		stmt.execute(sql);
		
		// These ALTERs sit outside the existence check, so they run on every call and set the
		// defaults on an existing table as well as on a new one.
		String s_sql="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter "
		+ "\"TYPE\" set default ('O') ";
		stmt.execute(s_sql);
		
		s_sql="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter "
		+ "\"ORIGINATOR\" set default (' ') ";
		stmt.execute(s_sql);
		
		s_sql="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter "
		+ "\"ENCODING\" set default ('7') ";
		stmt.execute(s_sql);
		
		s_sql="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter "
				+ "\"STATUS\" set default ('U') ";
		stmt.execute(s_sql);
		stmt.execute(s_sql);
		
		s_sql="alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter "
				+ "\"GATEWAY_ID\" set default ('*') ";
		stmt.execute(s_sql);
		


	}

	@Override
	public void createInTable() throws SQLException {
		String sql=""
+"declare num1 integer:=0;"
+"begin "
+"select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';"

+"if num1 < 1 then" 
+" execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\""
 +"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
 +"end if;end;";
		stmt.execute(sql);
		// Uses the same upper-casing as the out table. ID is filled by the trigger, and every
		// other column accepts null.
		sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesIn().toUpperCase() + "'; if num1 < 1 then execute immediate ' CREATE TABLE "
+" \"" + datasource.getTablesIn().toUpperCase() + "\" (\t\"ID\" NUMBER(10,0) NOT NULL , \"PROCESS\" NUMBER(10,0), \"ORIGINATOR\" VARCHAR2(25), \"TYPE\" VARCHAR2(1), \"ENCODING\" VARCHAR2(1), "
+"\"MESSAGE_DATE\" TIMESTAMP (6), \"RECEIVE_DATE\" TIMESTAMP (6), \"TEXT\" VARCHAR2(1000), \"ORIGINAL_REF_NO\" VARCHAR2(64), "
+"\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64),  CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\")  )';"
			+"end if;end;";
		 stmt.execute(sql);
		 // The IN sequence must already exist before this trigger runs on an insert, which the
		 // first statement of this method guarantees.
		 sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\" "
+" before insert on \"" + datasource.getTablesIn().toUpperCase() + "\"   "
+" for each row  begin    "    
+" select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
	
		stmt.execute(sql);
			       
		sql="ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE";			    

				stmt.execute(sql);
			 }
	@Override
	public void createCallTable() throws SQLException {
		String sql=""
+"declare num1 integer:=0;"
+"begin "
+"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"

+"if num1 < 1 then" 

+" execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\""

 +"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
+"end if;end;";
		stmt.execute(sql);
		// The call table follows the configured name, and its primary key constraint name is fixed
		// as SMSSERVER_CALLS_PK.
		sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesCall().toUpperCase() + "'; if num1 < 1 then execute immediate ' CREATE TABLE \"" + datasource.getTablesCall().toUpperCase() + "\" (\t\"ID\" NUMBER(10,0) NOT NULL , \"CALL_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64), \"CALLER_ID\" VARCHAR2(16),  CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\")  )';"
				+ "end if;end;";
		
		stmt.execute(sql);
			    
		sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "
		+" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"   "
		+"for each row begin    select "
		+"\"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
		sql="ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
				stmt.execute(sql);
			    

	}

	@Override
	public void rollBack() {
	}
	@Override
	public void createAlertTable() throws SQLException {
		String sql=""
+"declare num1 integer:=0;"
+"begin "
+"select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"

+"if num1 < 1 then" 
+" execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\""

 +"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
+"end if;end;";
		stmt.execute(sql);
		
		// The column names are quoted in lower and mixed case, for example maxLimit_number. Under
		// SQL delimited-identifier rules, queries have to quote them with the same case to match.
		// The key is the text column ccid_id.
		sql="declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='"
		+"SMSSERVER_ALERT'; "
		+"if num1 < 1 then execute immediate ' CREATE TABLE "
		+"\"SMSSERVER_ALERT\" (\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "
		+"\"alert_number\" VARCHAR2(20), "
		+"\"sent_number\" VARCHAR2(20), "
		+"\"call_number\" VARCHAR2(20), "
		+"\"alert_msg\" VARCHAR2(1000), "
		+"\"maxLimit_number\" VARCHAR2(20), "
		+"\"add_time\"  TIMESTAMP (6)  )';"
				+ "end if;end;";
		
		stmt.execute(sql);
		
		sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "
		+" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\"   "
		+"for each row begin    select "
		+"\"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
		sql="ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
				stmt.execute(sql);
		
	

	}
	@Override
	public void createTmpMsgTable() throws SQLException {
		String sql="declare num1 integer:=0;"
+"begin select count(*) into num1  from user_sequences " 
+"where sequence_name='SMSSERVER_TMPMSG_SEQ';"
+"if num1 < 1 then "
+"execute immediate " 
+"'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\""
+"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';"
+"end if;end;";

		stmt.execute(sql);
        // The table name is fixed as SMSSERVER_TMPMSG rather than taken from the datasource, and
        // the trigger below is attached to that same name.
        sql="declare num1 integer:=0;"
+" begin select count(*) into num1 from user_tables " 
+"where table_name='SMSSERVER_TMPMSG';"
+" if num1 < 1 then "
+"execute immediate ' CREATE TABLE  \"SMSSERVER_TMPMSG\""
+" (\t\"ID\" NUMBER(10,0) NOT NULL , \"PDUSTRING\" VARCHAR2(500), \"MEMINDEX\" NUMBER(10,0), \"ML\" NUMBER(10,0),"
+" \"MEMLOCATION\" VARCHAR2(2), \"CCID\" VARCHAR2(50),  CONSTRAINT \"SMSSERVER_TMPMSG_PK\""
+" PRIMARY KEY (\"ID\")  )';"
		+"end if;end;";
		stmt.execute(sql);
		
		// Fills ID from SMSSERVER_TMPMSG_SEQ, which the first statement of this method creates
		// when it is missing.
		sql="CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\""
+"  before insert on \"SMSSERVER_TMPMSG\"   "
+" for each row  begin     select "
+"\"SMSSERVER_TMPMSG_SEQ\""
+".nextval into :NEW.ID from dual; end; ";

		stmt.execute(sql);
		sql="ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE";
				stmt.execute(sql);

	}

}
