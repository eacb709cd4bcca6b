/*
 * Sets up the SMS server's tables, sequences and triggers on a DM7 database reached through the
 * jdbc:dm driver. The constructor builds the connection URL and driver name from a DataSourceBean,
 * and each create method then runs DDL through the inherited stmt, which must be set before any of
 * them is called. Tables and sequences are created only when a catalog lookup finds them missing,
 * so repeated calls do not recreate them. The out, in and call table names come from the data
 * source, and the other table names are fixed. Most tables get a before-insert trigger that fills
 * the key from a sequence, so each sequence has to exist before its trigger is created.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForDM7 extends DatabaseCreator {

  @Override
public void createUserTable() throws SQLException {
    // The anonymous block counts matching rows in user_tables and runs the CREATE through execute
    // immediate only when that count is 0. The DDL sits inside a single-quoted string, so it uses
    // only double-quoted identifiers and no character literals. SURPLUS_NUMBER, FLAG and SENDLIMIT
    // default to 0, 0 and 1.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; if num1 < 1 then execute immediate ' " +
            "CREATE TABLE \"SMSSERVER_USER\" (" +
            "\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, \"PASSWORD\" VARCHAR2(20) NOT NULL, \"USER_DESC\" VARCHAR2(60), \"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, \"FLAG\" NUMBER(1,0) DEFAULT 0, \"SENDLIMIT\" NUMBER(1,0) DEFAULT 1 " +
            " )" +
            "';end if;end;");
  };

  @Override
public void createAddRecordTable() throws SQLException {

    // The sequence is created first because the trigger added below reads its nextval. The
    // user_sequences lookup makes this step do nothing once the sequence exists.
    stmt.execute("declare num1 integer:=0;"+
            "begin "+
            "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';"+
            "if num1 < 1 then "+
            "execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"+
            "end if;end;");

    // RECORD_ID is NOT NULL, yet inserts need not supply it, because the trigger below sets
    // :NEW.RECORD_ID from the sequence before each row is stored.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; if num1 < 1 then execute immediate ' " +
            "CREATE TABLE \"SMSSERVER_ADDRECORD\" (" +
            "\t\"RECORD_ID\" NUMBER(10,0) NOT NULL, \"ADD_TIME\" TIMESTAMP (6), \"USER_ID\" VARCHAR2(20), \"ADD_NUMBER\" NUMBER(10,0) NOT NULL, " +
            " CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") "+
            " )" +
            "';end if;end;");

    // CREATE OR REPLACE needs no existence check, so each call redefines the trigger. It must run
    // after both the table and the sequence exist, since it names the table and reads the
    // sequence.
    stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\" "
            +" before insert on \"SMSSERVER_ADDRECORD\" "
            +"  for each row begin "
            +   "   select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ");
    stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE");
  }


  public CreatorForDM7(DataSourceBean datasource){
      this.datasource = datasource;
      url = "jdbc:dm://" + this.datasource.getIp()  + ":" + this.datasource.getPort() + "/" + this.datasource.getDatabaseName();
      driver = "dm.jdbc.driver.DmDriver";
  }

  /**
   * No statements run here for this target; the database named in the URL is used as it is.
   */
  @Override
public void createDatabase() throws SQLException {
  }
 @Override
public void createOutTable() throws SQLException {

    // The sequence name stays SMSSERVER_OUT_SEQ whatever getTablesOut returns, so giving the out
    // table another name does not rename its sequence.
    stmt.execute("declare num1 integer:=0;"+
            "begin "+
            "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';"+
            "if num1 < 1 then "+
            "execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"+
            "end if;end;");

    // The configured name is upper-cased both in the lookup and in the quoted CREATE, so the two
    // agree: smsserver_out is looked up as 'SMSSERVER_OUT' and created as "SMSSERVER_OUT".
    // STATUS_REPORT, FLASH_SMS, PRIORITY and ERRORS default to 0, and SRC_PORT and DST_PORT
    // default to -1.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesOut().toUpperCase() + "'; if num1 < 1 then execute immediate ' " +
            "CREATE TABLE \"" + datasource.getTablesOut().toUpperCase() + "\" (" +
            "\t\"ID\" NUMBER(10,0) NOT NULL , \"TYPE\" VARCHAR2(1), " +
            "\t\"RECIPIENT\" VARCHAR2(25), \"TEXT\" VARCHAR2(1000), " +
            "\t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL," +
            "\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL," +
            "\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL," +
            "\t\"CREATE_DATE\" TIMESTAMP (6), \"ORIGINATOR\" VARCHAR2(16), \"ENCODING\" VARCHAR2(1), " +
            "\"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, \"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, \"SRC_PORT\" NUMBER(6,0) DEFAULT -1, \"DST_PORT\" NUMBER(6,0) DEFAULT -1, \"USER_ID\" VARCHAR2(20) DEFAULT NULL, " +
            "\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, \"REF_NO\" VARCHAR2(64) DEFAULT NULL, " +
            "\"PRIORITY\" NUMBER(3,0) DEFAULT 0, \"STATUS\" VARCHAR2(1), " +
            "\"ERRORS\" NUMBER(2,0) DEFAULT 0, \"GATEWAY_ID\" VARCHAR2(16), " +
            "CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") "+
            ")" +
            "';end if;end;");
    // The trigger keeps the fixed name BI_SMSSERVER_OUT but is attached to the configured table.
    stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" before insert on \"" + datasource.getTablesOut().toUpperCase() + "\" " +
            "for each row begin select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;");
    stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE");

    // Character defaults are set by separate ALTER statements, outside the execute immediate
    // string, where an undoubled single quote would end the quoted DDL. They run on every call and
    // set the same values again on an existing table: TYPE 'O', ORIGINATOR a single space,
    // ENCODING '7', STATUS 'U' and GATEWAY_ID '*'.
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter type set default ('O') ");
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter originator set default (' ') ");
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter encoding set default ('7') ");
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter status set default ('U') ");
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter status set default ('U') ");
    stmt.execute("alter table \"" + datasource.getTablesOut().toUpperCase() + "\" alter gateway_id set default ('*') ");

  }

 @Override
public void createInTable() throws SQLException {


    // As with the out table, the sequence comes first and its name does not follow the configured
    // in-table name.
    stmt.execute("declare num1 integer:=0;" +
            "begin " +
            "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';" +
            "if num1 < 1 then " +
            "execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" +
            "end if;end;");

    // Apart from the triggered ID, no column has a default, so values left unset stay null. The
    // constraint keeps the name SMSSERVER_IN_PK even when the table has another name.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesIn().toUpperCase() + "'; if num1 < 1 then execute immediate ' " +
            "CREATE TABLE  \"" + datasource.getTablesIn().toUpperCase() + "\" (" +
            "\t\"ID\" NUMBER(10,0) NOT NULL , \"PROCESS\" NUMBER(10,0), " +
            "\"ORIGINATOR\" VARCHAR2(25), \"TYPE\" VARCHAR2(1), \"ENCODING\" VARCHAR2(1), \"MESSAGE_DATE\" TIMESTAMP (6), \"RECEIVE_DATE\" TIMESTAMP (6), " +
            "\"TEXT\" VARCHAR2(1000), \"ORIGINAL_REF_NO\" VARCHAR2(64), \"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64),  CONSTRAINT \"SMSSERVER_IN_PK\" " +
            "PRIMARY KEY (\"ID\") " +
            " )" +
            "';end if;end;");

    // Fills ID from SMSSERVER_IN_SEQ on every insert into the configured in table.
    stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\" "
            +" before insert on \"" + datasource.getTablesIn().toUpperCase() + "\" "
            +"   for each row  begin "
            +"    select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ");
    stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE");

  }

  @Override
public void createCallTable() throws SQLException {

    // Created only if missing, and before the trigger below that reads it.
    stmt.execute("declare num1 integer:=0;"+
            "begin "+
            "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
            "if num1 < 1 then "+
            "execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"+
            "end if;end;");

    // Call rows hold only the date, gateway and caller id, plus the ID that the trigger below
    // fills in.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='" + datasource.getTablesCall().toUpperCase() + "'; if num1 < 1 then execute immediate ' " +
            "CREATE TABLE \"" + datasource.getTablesCall().toUpperCase() + "\" (" +
            "\t\"ID\" NUMBER(10,0) NOT NULL , \"CALL_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64), \"CALLER_ID\" VARCHAR2(16),  CONSTRAINT \"SMSSERVER_CALLS_PK\" " +
            "PRIMARY KEY (\"ID\") " +
            " )" +
            "';end if;end;");

    stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "
            +" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\" "
    +"  for each row begin "
            +"   select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ");
    stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE");
  }
  /**
   * Nothing runs here, so objects made by earlier create calls stay in place.
   */
  @Override
public void rollBack() {
    
  }

  @Override
  public void createAlertTable() throws SQLException{

      stmt.execute("declare num1 integer:=0;"+
              "begin "+
              "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
              "if num1 < 1 then "+
              "execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"+
              "end if;end;");

      // SMSSERVER_ALERT uses quoted lower- and mixed-case column names, unlike the upper-case
      // names elsewhere. Its NOT NULL key ccid_id has no default, so each insert must supply it.
      // The numbers and the limit are stored as VARCHAR2 text.
      stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; if num1 < 1 then execute immediate ' " +
              "CREATE TABLE \"SMSSERVER_ALERT\" (\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, \"alert_number\" VARCHAR2(20), \"sent_number\" VARCHAR2(20), \"call_number\" VARCHAR2(20), \"alert_msg\" " +
              "VARCHAR2(1000), \"maxLimit_number\" VARCHAR2(20), \"add_time\"  TIMESTAMP (6) " +
              " )" +
              "';end if;end;");

      stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "
              +" before insert on \"" + datasource.getTablesCall().toUpperCase() + "\" "
              +"  for each row begin "
              +"   select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ");
      stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE");

  }

  @Override
public void createTmpMsgTable() throws SQLException {

      stmt.execute("declare num1 integer:=0;" +
              "begin " +
              "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';" +
              "if num1 < 1 then " +
              "execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" +
              "end if;end;");

    // The table name is fixed, so the lookup compares against the literal 'SMSSERVER_TMPMSG' with
    // no upper-casing step. PDUSTRING holds up to 500 characters.
    stmt.execute("declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; if num1 < 1 then execute immediate ' "+
            "CREATE TABLE  \"SMSSERVER_TMPMSG\" (" +
            "\t\"ID\" NUMBER(10,0) NOT NULL , \"PDUSTRING\" VARCHAR2(500), \"MEMINDEX\" NUMBER(10,0), \"ML\" NUMBER(10,0), \"MEMLOCATION\" VARCHAR2(2), \"CCID\" VARCHAR2(50),  CONSTRAINT \"SMSSERVER_TMPMSG_PK\" " +
            "PRIMARY KEY (\"ID\") " +
            " )" +
            "';end if;end;"

    );

    // Created after both SMSSERVER_TMPMSG and its sequence, since the trigger names the table and
    // reads the sequence.
    stmt.execute("CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\" "
            +" before insert on \"SMSSERVER_TMPMSG\" "
            +"   for each row  begin "
            +"    select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ");
    stmt.execute("ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE");

  }
}
