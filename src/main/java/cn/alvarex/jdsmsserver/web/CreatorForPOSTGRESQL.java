/*
 * Builds the SMS server's tables on PostgreSQL, one method per table. Each method sends a single
 * CREATE TABLE IF NOT EXISTS through the inherited stmt, so repeated runs skip tables that already
 * exist. Ids come from serial columns, for which PostgreSQL creates and attaches a sequence
 * itself, so no sequence or trigger statements are issued. Table names come from the datasource
 * bean and are inserted unquoted, so PostgreSQL folds them to lower case.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForPOSTGRESQL extends DatabaseCreator {
 



	@Override
	public void createUserTable() throws SQLException {
		  // IF NOT EXISTS checks only the name: an existing table with different columns is left
		  // untouched. Integer defaults are written as quoted strings, which PostgreSQL casts to
		  // int when the default is applied.
		  String sql="create table if not exists "+datasource.getTablesUser()+"("
				  +"user_id varchar(20) not null"
				  +"," +"password varchar(20) not null,"
				  +"user_desc varchar(60) not null,"
				  +"surplus_number int not null default '0',"
				  +"flag int not null default '0',"
				  +"sendlimit int not null default '1',"
				  +"primary key(user_id)"
				  +")";
		  stmt.execute(sql);
	  }


	@Override
	public void createAddRecordTable() throws SQLException {
		// add_time and user_id are NOT NULL with no default, so every insert must supply both.
		// record_id is filled from the serial's sequence.
		String sql="create table if not exists "+datasource.getTablesAddRecord()+"(record_id serial  NOT NULL,"
						+"add_time timestamp(0)  without time zone NOT NULL,"
						+"user_id varchar(20) not null,"
						+"add_number int not null,"
						+"primary key(record_id)"
						+")";
				stmt.execute(sql);
		
	}


	public CreatorForPOSTGRESQL (DataSourceBean datasource) {
		 this.datasource=datasource;
		 this.url="jdbc:postgresql://"+this.datasource.getIp()+":"+
												this.datasource.getPort()+
												"/"+this.datasource.getDatabaseName();
		 this.driver="org.postgresql.Driver"; 		 
	}

	@Override
	public void createDatabase() throws SQLException {
	}

	@Override
	public void createOutTable() throws SQLException {
		// Defaults are written inline, and recipient, text and create_date are NOT NULL without
		// defaults, so an insert must provide them. An insert that leaves out status, type or
		// gateway_id gets U, O or *.
		String sql="create table if not exists "+datasource.getTablesOut()+"(id serial not null,"
		+"type varchar(1) not null default 'O',"
		+"recipient varchar(16) not null,"
		+"text varchar(1000) not null,"
		+"wap_url varchar(100) default null,"
		+"wap_expiry_date  timestamp(0) without time zone default null,"
		+"wap_signal varchar(1) default null,"
		+"create_date timestamp(0) without time zone not null,"
		+"originator varchar(16) not null default '',"
		+"encoding varchar(1) not null default '7',"
		+"status_report int not null default '0',"
		+"flash_sms int not null default '0',"
		+"src_port int not null default '-1',"
		+"dst_port int not null default '-1',"
		+"sent_date timestamp(0) without time zone default null,"
		+"ref_no varchar(64) default null,"
		+"priority int not null default '0',"
		+"status varchar(1) not null default 'U',"
		+"errors int not null default '0',"
		+"gateway_id varchar(64) not null default '*',"
		+"user_id varchar(20) default null,"
		+"primary key(id))";
                stmt.execute(sql);
		
	}

	@Override
	public void createInTable() throws SQLException {
		
    // Every column except original_ref_no, original_receive_date and gateway_id is NOT NULL, so
    // inbound inserts must fill process, originator, type, encoding, both dates and text.
    String sql="CREATE TABLE if not exists "+datasource.getTablesIn()+"( "
				+"id serial  NOT NULL," 							                                                                  
                +"process int  NOT NULL," 							                                                                  
                +"originator varchar(16) NOT NULL," 							                                                      
                +"type varchar(1) NOT NULL," 						                                                                  
                +"encoding char(1) NOT NULL," 						                                                                  
                +"message_date timestamp(0) without time zone NOT NULL," 
                +"receive_date timestamp(0) without time zone NOT NULL," 
                +"text varchar(1000) NOT NULL," 					                                                                  
                +"original_ref_no varchar(64) DEFAULT NULL," 		                                                                  
                +"original_receive_date timestamp(0) without time zone DEFAULT NULL," 
                +"gateway_id varchar(64) DEFAULT NULL," 			                                                                  
                +"PRIMARY KEY (id)" 								                                                                  
                +")"; 
                stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
        // Each call row needs a call_date, gateway_id and caller_id. id comes from the serial.
        String sql="CREATE TABLE if not exists "+datasource.getTablesCall()+"(" 
                +"id serial  NOT NULL," 
                +"call_date timestamp(0) without time zone NOT NULL," 
                +"gateway_id varchar(64) NOT NULL,"                       
                +"caller_id varchar(16) NOT NULL,"                   
                +"PRIMARY KEY (id)" 
                +")"; 
                stmt.execute(sql);
		
	}

	@Override
	public void rollBack() {
		
	}

	@Override
	public void createAlertTable() throws SQLException {
		 // Keyed on ccid_id with no serial column, so the caller supplies the key. maxLimit_number
		 // is unquoted and is stored as maxlimit_number.
		 String sql="CREATE TABLE if not exists "+datasource.getTablesAlert()+" ("
                +"ccid_id varchar(30) NOT NULL," 
                +"alert_number varchar(20) NOT NULL , "
                +"sent_number varchar(20) NOT NULL,"
                +"call_number varchar(20) NOT NULL,"
                +"alert_msg  varchar(1000) NOT NULL,"
                +"maxLimit_number varchar(20) NOT NULL, "
                +"add_time  timestamp(0) without time zone NOT NULL,"
                +"PRIMARY KEY (ccid_id))";
                stmt.execute(sql);
		
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
        // All columns are NOT NULL. Only id is generated, so pdustring, memindex, memlocation,
        // ccid and ml must all be supplied on insert.
        String sql="CREATE TABLE if not exists "+datasource.getTablesTmpMsg()+" ("
                +"id serial  NOT NULL,"  
                +"pdustring varchar(500) NOT NULL , " 
                +"memindex int NOT NULL,"     
                +"memlocation varchar(2) NOT NULL,"
                +"ccid varchar(50) NOT NULL,"       
                +"ml int NOT NULL,"
                +"PRIMARY KEY (id)"
                +")";
		stmt.execute(sql);
		
	}

}
