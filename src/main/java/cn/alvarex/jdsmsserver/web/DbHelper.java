/*
 * Gives the SMS server's web layer its database access. A factory builds a dialect-specific
 * subclass from the configured type. The shared methods run JDBC statements against tables whose
 * names come from configuration keys under the dbid prefix. Almost every method borrows a
 * connection from the ConnectionPool singleton and hands it back in finally after closing its
 * statements, so the pool owns the connections and no method keeps one between calls. The methods
 * cover the outbound queue and its status changes, user accounts and quotas, alert records,
 * temporary message fragments serialized on one shared lock, inbound processing states and
 * billing-period counts. Subclasses supply the paged queries and dialect SQL.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.InboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Abstract base for the dialect helpers. getDbHelper can only build a subclass named DbHelperFor
 * plus the upper-cased type, in this same package, with a public constructor taking
 * (PropertiesConfiguration, String).
 */
public abstract class DbHelper {
  /**
   * Configuration shared with the subclass. Every lookup through getProperty reads the key dbid +
   * "." + key, so several databases can live in one properties file.
   */
  protected PropertiesConfiguration props;
  /**
   * Key prefix for this database's settings. For example, with dbid "db1" the table key
   * "tables.sms_out" is read as "db1.tables.sms_out".
   */
  protected String dbid;
  
  /**
   * Static, so it is one monitor for every DbHelper instance in the JVM. The temporary-message
   * methods that synchronize on it are serialized across all helpers, not per object.
   */
  private static final Object LOCK = new Object();
  /**
   * Builds the concrete helper by reflection, so the configured type must match an existing class
   * name exactly once upper-cased. A missing class or constructor surfaces as one of the declared
   * reflective exceptions, and nothing here catches them.
   */
  public static DbHelper getDbHelper(PropertiesConfiguration props,String dbid) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
	  // Example: type "mysql" gives the class name DbHelper's full name + "ForMYSQL". A type
	  // containing characters that are not legal in a class name can never resolve, which is why
	  // the next check exists.
	  String classType=DbHelper.class.getName()+"For"+props.getString(dbid+".type").toUpperCase();
	  // Runs after the default name is built and replaces it, so "oracle-rac" shares the ORACLE
	  // helper instead of looking for a class named ...ForORACLE-RAC. The comparison is
	  // case-sensitive on the raw configured value.
	  if(props.getString(dbid+".type").equals("oracle-rac"))
		  classType=DbHelper.class.getName()+"For"+"ORACLE";
	  
	  JDSMSServer.getInstance().userConsolePrint("m", "db classType:"+classType);
	  // The new instance receives the same props and dbid, so every getProperty call on it
	  // resolves against this database's prefix.
	  return ((DbHelper)Class.forName(classType).getConstructor(PropertiesConfiguration.class, String.class).newInstance(props,dbid));
	
  }
  
  /**
   * Missing keys yield "" rather than null. That is why callers can concatenate or compare the
   * result without null checks, and why a missing table key produces SQL with an empty table name.
   */
  public String getProperty(String key){
    return props.getString(dbid+"."+key,"");
  }
  
  public String getDbUserName(){
    return getProperty("username");
  }
  /**
   * The password is decrypted through PwdConf.decPwd only when the enc key is exactly "1". Any
   * other value, including the "" default for a missing key, returns the stored password
   * unchanged.
   */
  public String getDbPassword(){
    String enc = getProperty("enc");
    String password = getProperty("password");
    if(enc!=null && enc.equals("1")){
      password=PwdConf.decPwd(password);
    }
    return password;
  }
  
  /**
   * Dialect-specific query for reading received messages after lastId. The overload with timeout
   * lets a subclass add a time bound.
   */
  public abstract String getHttpReceiveApiSQL(String gatewayId,int lastId);
  public abstract String getHttpReceiveApiSQL(String gatewayId,int lastId,int timeout);
  
  /**
   * Queues one outbound row per recipient. number is split on single spaces, and one prepared
   * statement is rebound and executed for each entry. Every row is executed on its own as soon as
   * it is bound, so rows for recipients before a failing one have already been sent to the
   * database when the exception is rethrown.
   */
  public void insertMessage(boolean isWap,String number,String txt,String wapinfo,String wap_url,String user_id) throws Exception{
    // The 20 placeholders follow the column list in order. The parameter indexes below must stay
    // aligned with it if a column is added or moved.
    String sql=String.format("insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",getProperty("tables.sms_out"));
    Connection con = null;
    PreparedStatement ps = null;
    try {
    	con=ConnectionPool.getInstance().getConnection();
    	ps = con.prepareStatement(sql);
    	// String.split with a single space means "a b" yields two recipients, but "a  b" yields
    	// "a", "" and "b". The empty entry is inserted as a row with an empty recipient.
    	String[] phones = number.split(" ");
    	for(int i=0 ; i< phones.length ; i++){
    		// Type "O" marks a plain message and "W" a WAP message. Only the type column depends
    		// on isWap; wap_url is bound either way.
    		if(!isWap){
    		      ps.setString(1, "O");
    		}else{
    		      ps.setString(1, "W");
    		}
    		ps.setString(2, phones[i]);
    		ps.setString(3, txt);
    		ps.setString(4,wap_url);
    		ps.setTimestamp(5,null);  
    		ps.setString(6, null);
    		// create_date is taken per row at bind time, so recipients of one call can differ by
    		// milliseconds.
    		ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
    		ps.setString(8, "");
    		ps.setString(9, "U");
    		ps.setInt(10, 0);
    	    ps.setInt(11, 0);
    	    // Ports -1 and the zero flags and priority are fixed defaults; only recipient, text,
    	    // wap_url, gateway_id and user_id come from the caller.
    	    ps.setInt(12, -1);
    	    ps.setInt(13, -1);
    	    ps.setTimestamp(14,null);  
    	    ps.setString(15, null);
    	    ps.setInt(16, 0);
    	    // Status "U" is the pending state. updateMessages and the bulk updateFaultRecord
    	    // select rows by this value.
    	    ps.setString(17, "U");
    	    ps.setInt(18, 0);
    	    // The gateway_id column receives the wapinfo argument. If wapinfo is one of '*', '#'
    	    // or '$', updateMessages will later reassign the row.
    	    ps.setString(19, wapinfo);
    	    ps.setString(20, user_id);
    	    // Logs the SQL template with its placeholders, not the bound values.
    	    JDSMSServer.getInstance().userConsolePrint("A", sql);
    	    ps.executeUpdate();
    	}
    }catch(Exception e){
    	e.printStackTrace();
    	// Rethrown after printing, so callers see the failure. This differs from most methods
    	// below, which only print.
    	throw e;
    }finally{
    	if(ps!=null){
    		ps.close();
    		ps=null;
    	}
    	ConnectionPool.getInstance().returnConnection(con);
    }
  }
  /**
   * Moves every pending ('U') outbound row whose gateway_id is one of the placeholders '*', '#' or
   * '$' to the single placeholder chosen by getGatewayFlag, and resets errors to 0. Failures,
   * including a non-numeric using_sorted setting, are caught inside and only printed.
   */
  public void updateMessages() throws Exception{
	  Connection con = null;
	  PreparedStatement ps = null;
	  // The new value is itself one of the three placeholders. Repeated calls therefore keep
	  // matching the same rows, and each call simply moves all of them to whichever flag the
	  // settings currently choose.
	  String sql = "update "+getProperty("tables.sms_out")+" set errors = 0, gateway_id=? where status = 'U' and (gateway_id='*' or "
	      								+ "gateway_id='#' or gateway_id='$')";
	  JDSMSServer.getInstance().userConsolePrint("m", "update messages: " + sql);
	  try{
		  con=ConnectionPool.getInstance().getConnection();
		  ps = con.prepareStatement(sql);
		  // getGatewayFlag is called inside the try, so a NumberFormatException from its settings
		  // parse is caught by the handler below.
		  ps.setString(1, getGatewayFlag());
		  ps.executeUpdate();
	  }catch(Exception e){
		  e.printStackTrace();
	  }finally{
		  if(ps!=null){
			  ps.close();
			  ps=null;
		  }
		  ConnectionPool.getInstance().returnConnection(con);
	  }
  }
  
  /**
   * Opens a fresh connection outside the pool, using the driver, url, username and decrypted
   * password keys. The caller owns it and must close it; returning it to ConnectionPool is not
   * required here.
   */
  public java.sql.Connection getConnection() throws Exception {
	Class.forName(getProperty("driver")).newInstance();
	java.sql.Connection conn = java.sql.DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());  
	return conn;
  }

  /**
   * Formats as "yyyy-MM-dd HH:mm:ss" in the default time zone and returns "" for null. A new
   * SimpleDateFormat per call avoids sharing a non-thread-safe formatter between threads.
   */
  protected String DateFormat(java.util.Date date){
	  if(null == date){ return ""; }
	  SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  String dateString = formate.format(date);
	  
	  return dateString;
  }
  
  /**
   * Parses a 14-digit string with the pattern "yyyyMMddhhmmss". Null, empty or anything that is
   * not exactly 14 digits falls back to the current time, formatted and parsed back through the
   * same pattern, so the fallback carries no milliseconds.
   */
  protected Timestamp DateFromString(String str) throws ParseException{
	  
	  SimpleDateFormat formate = new SimpleDateFormat("yyyyMMddhhmmss");
 	  Date date = new Date();
 	  // The regex guarantees only the length and digit content. An out-of-range field still goes
 	  // to formate.parse, which may throw ParseException to the caller.
 	  if(str == null || "".equals(str) || !str.matches("\\d{14}")){
 		 return new Timestamp(formate.parse(formate.format(date)).getTime());
 	  }else{
 		 return new Timestamp(formate.parse(str).getTime());
 	  }
	  
  }
  
  /**修改user数据*/
  public void modifyUser(User user) throws InstantiationException, 
		  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  // Overwrites password and user_desc for one user_id. An id with no row updates nothing, and
	  // SQL errors are printed but not rethrown, so the caller cannot tell either case from
	  // success.
	  String sql=String.format("update  %s set password = ?, user_desc = ? where user_id = ?",getProperty("tables.sms_user"));
     
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setString(1, user.getPassword());
          ps.setString(2, user.getUserDesc()); 
          ps.setString(3, user.getUserId());      
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
  }
  
  /**修改user数据中的password*/
  public void modifyUserPassword(User user) throws InstantiationException, 
		  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  // Changes only the password column. The value is written as given by user.getPassword(),
	  // with no transformation in this method.
	  String sql=String.format("update  %s set password = ? where user_id = ?",getProperty("tables.sms_user"));
     
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setString(1, user.getPassword());
          ps.setString(2, user.getUserId());      
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
  }
 
  /**
   * 
   * 修改用户剩余条数
   * **/
  public void modifyUserSurplusNumber(User user) throws InstantiationException, 
		  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  // Writes an absolute surplus_number rather than adding to it, so the caller must compute the
	  // new balance first. Two callers doing this at once can overwrite each other's count.
	  String sql=String.format("update  %s set surplus_number = ? where user_id = ?",getProperty("tables.sms_user"));
     
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setInt(1, user.getSurplusNumber());
          ps.setString(2, user.getUserId());      
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
  }
  
  /*** 删除用户*******/
  public void delUser(String[] userIds) throws InstantiationException, 
		  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  // All ids are bound to one statement and sent as a single batch. Errors are printed and
	  // swallowed, so a partly applied batch is not reported.
	  String sql=String.format("delete  from %s where user_id = ?",getProperty("tables.sms_user"));
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  for(int i=0;i<userIds.length;i++){
    		  ps.setString(1, userIds[i]);	    	  		 
    		  ps.addBatch();
    	  }      
    	  ps.executeBatch();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
  }

  /**分配权限
   * @throws SQLException 
   * @throws ClassNotFoundException 
   * @throws IllegalAccessException 
   * @throws InstantiationException 
   */
  public void assignUserPermission(String[] userIds) throws InstantiationException, IllegalAccessException, 
  											ClassNotFoundException, SQLException, IOException {
	  // Grants by setting flag to '1' for every listed user in one batch. findUserById later reads
	  // this column with getInt, so it must stay numeric text.
	  String sql=String.format("update %s set flag = '1' where user_id = ?",getProperty("tables.sms_user"));
	  Connection con = null;
	  PreparedStatement ps = null;
	  try {
		  con=ConnectionPool.getInstance().getConnection();
		  ps = con.prepareStatement(sql);
		  for(int i=0;i<userIds.length;i++){
			  ps.setString(1, userIds[i]);
			  ps.addBatch();
		  }      
		  ps.executeBatch();
	  }catch(Exception e){
	    	   e.printStackTrace();
	  }finally{
	     if(ps!=null){
	    	 ps.close();
	    	 ps=null;
	     }
	     ConnectionPool.getInstance().returnConnection(con);
	  }
  
  }
  
  /**取消用户权限  
   * @throws SQLException 
   * @throws ClassNotFoundException 
   * @throws IllegalAccessException 
   * @throws InstantiationException 
   * 
   * */
  public void revokePermission(String[] userIds) throws InstantiationException, IllegalAccessException, 
  												ClassNotFoundException, SQLException, IOException {
	  
	  // Counterpart of assignUserPermission: the same batch shape, setting flag back to '0'.
	  String sql=String.format("update %s set flag = '0' where user_id = ?",getProperty("tables.sms_user"));
 	  Connection con = null;
	  PreparedStatement ps = null;
	  try {
		  con=ConnectionPool.getInstance().getConnection();
		  ps = con.prepareStatement(sql);
		  for(int i=0;i<userIds.length;i++){
			  ps.setString(1, userIds[i]);
			  ps.addBatch();
		  }      
		  ps.executeBatch();
	  }catch(Exception e){
	    	   e.printStackTrace();
	  }finally{
	     if(ps!=null){
	    	 ps.close();
	    	 ps=null;
	     }
	     ConnectionPool.getInstance().returnConnection(con);
	  }
  }
  
  public void setnolimit(String[] userIds) throws InstantiationException, IllegalAccessException, 
														ClassNotFoundException, SQLException, IOException {
		  
		  // Sets sendlimit to '0' for each listed user in one batch. This is the value
		  // findUserById reports through setSendlimit.
		  String sql=String.format("update %s set sendlimit = '0' where user_id = ?",getProperty("tables.sms_user"));
	 	  Connection con = null;
		  PreparedStatement ps = null;
		  try {
			  con=ConnectionPool.getInstance().getConnection();
			  ps = con.prepareStatement(sql);
			  for(int i=0;i<userIds.length;i++){
				  ps.setString(1, userIds[i]);
				  ps.addBatch();
			  }      
			  ps.executeBatch();
		  }catch(Exception e){
		    	   e.printStackTrace();
		  }finally{
		     if(ps!=null){
		    	 ps.close();
		    	 ps=null;
		     }
		     ConnectionPool.getInstance().returnConnection(con);
		  }
	  }
  
  public void setlimit(String[] userIds) throws InstantiationException, IllegalAccessException, 
  																ClassNotFoundException, SQLException, IOException {
	  
	  // Sets sendlimit to '1', the opposite of setnolimit. The batching and error handling are
	  // identical.
	  String sql=String.format("update %s set sendlimit = '1' where user_id = ?",getProperty("tables.sms_user"));
 	  Connection con = null;
	  PreparedStatement ps = null;
	  try {
		  con=ConnectionPool.getInstance().getConnection();
		  ps = con.prepareStatement(sql);
		  for(int i=0;i<userIds.length;i++){
			  ps.setString(1, userIds[i]);
			  ps.addBatch();
		  }      
		  ps.executeBatch();
	  }catch(Exception e){
	    	   e.printStackTrace();
	  }finally{
	     if(ps!=null){
	    	 ps.close();
	    	 ps=null;
	     }
	     ConnectionPool.getInstance().returnConnection(con);
	  }
  }

  /**短信发送成功后更新剩余条数数据**/
  public void updateSendRecord(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  
	  // Same statement as modifyUserSurplusNumber: it stores the balance already held in the User
	  // object, so the caller must decrement it after a send before calling.
	  String sql=String.format("update  %s set  surplus_number = ? where user_id = ?",getProperty("tables.sms_user"));
      
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setInt(1, user.getSurplusNumber());	    	  
    	  ps.setString(2, user.getUserId());	    	  		 
    	  ps.executeUpdate();
      }catch(Exception se){
    	  se.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
       
  }
  
  /**删除短信记录*/
  public void delRecord(List<String> ids,User user,String objId) throws InstantiationException, 
	  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  
	  String str = "";
	  String sql = "";
	  
	  // The SQL is built once before the loop, so its placeholder count (one or two) must match
	  // the bindings chosen per id inside the loop.
	  if("0".equals(objId)){
		  str = "delete from %s where id = ? and status = 'Z' ";
   	      if("admin".equals(user.getUserId())){
   	    		sql=String.format(str,getProperty("tables.sms_out"));			      
   	      }else{
   	  			str += "and user_id = ?";
   	  			sql=String.format(str,getProperty("tables.sms_out"));			      
   	      }
	  }
	  else if(!"3".equals(objId)){
		  str = "delete  from %s where id = ? ";
   	      if("admin".equals(user.getUserId())){
   	    		sql=String.format(str,getProperty("tables.sms_out"));			      
   	      }else{
   	  			str += "and user_id = ?";
   	  			sql=String.format(str,getProperty("tables.sms_out"));			      
   	      }
	  }else{
		  str = "delete  from %s where id = ?";  
		  sql=String.format(str,getProperty("tables.sms_in"));
	  }
	  

      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
     	  // Each id is parsed with Integer.parseInt and executed at once. A non-numeric id throws
     	  // NumberFormatException after the earlier ids were already deleted, and the exception is
     	  // printed and rethrown.
     	  for(int i=0;i<ids.size();i++){
     		  
     		if("0".equals(objId)){  //等待发送
     			
     			// Parameter 2 is bound only for non-admin users, mirroring the extra user_id
     			// clause appended to the SQL above.
     			ps.setInt(1, Integer.parseInt(ids.get(i)));
     			if(!"admin".equals(user.getUserId())){    					 				
   					ps.setString(2, user.getUserId());
   				}
     		}else if(!"3".equals(objId)){  //成功或者发送失败
     			ps.setInt(1, Integer.parseInt(ids.get(i)));
     			if(!"admin".equals(user.getUserId())){
   					ps.setString(2, user.getUserId());
   				}
     		}else{
     			// The sms_in delete has a single placeholder and no user filter, so this branch
     			// binds only the id whoever the caller is.
     			ps.setInt(1, Integer.parseInt(ids.get(i)));
     		}			    	  		 
     		ps.execute();
     	  }      
     	  ps.executeBatch();
      }catch(Exception e){
    	  e.printStackTrace();
    	  throw e;
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }  
  }
  
  /**
   * Array form of the list overload with identical table selection, admin rule and per-id
   * execution; only the id source differs.
   */
  public void delRecord(String[] ids,User user,String objId) throws InstantiationException, 
  	  IllegalAccessException, ClassNotFoundException, SQLException, IOException {
  	  
  	  String str = "";
  	  String sql = "";
  	  
  	  if("0".equals(objId)){
  		  str = "delete from %s where id = ? and status = 'Z' ";
     	      if("admin".equals(user.getUserId())){
     	    		sql=String.format(str,getProperty("tables.sms_out"));			      
     	      }else{
     	  			str += "and user_id = ?";
     	  			sql=String.format(str,getProperty("tables.sms_out"));			      
     	      }
  	  }
  	  else if(!"3".equals(objId)){
  		  str = "delete  from %s where id = ? ";
     	      if("admin".equals(user.getUserId())){
     	    		sql=String.format(str,getProperty("tables.sms_out"));			      
     	      }else{
     	  			str += "and user_id = ?";
     	  			sql=String.format(str,getProperty("tables.sms_out"));			      
     	      }
  	  }else{
  		  str = "delete  from %s where id = ?";  
  		  sql=String.format(str,getProperty("tables.sms_in"));
  	  }
  	  

        Connection con = null;
        PreparedStatement ps = null;
        try {
      	  con=ConnectionPool.getInstance().getConnection();
      	  ps = con.prepareStatement(sql);
       	  for(int i=0;i<ids.length;i++){
       		  
       		if("0".equals(objId)){  //等待发送
       			
       			// Same binding rule as the list version: the user_id parameter exists only when
       			// the SQL was built for a non-admin.
       			ps.setInt(1, Integer.parseInt(ids[i]));
       			if(!"admin".equals(user.getUserId())){    					 				
     					ps.setString(2, user.getUserId());
     				}
       		}else if(!"3".equals(objId)){  //成功或者发送失败
       			ps.setInt(1, Integer.parseInt(ids[i]));
       			if(!"admin".equals(user.getUserId())){
     					ps.setString(2, user.getUserId());
     				}
       		}else{
       			ps.setInt(1, Integer.parseInt(ids[i]));
       		}			    	  		 
       		ps.execute();
       	  }      
       	  ps.executeBatch();
        }catch(Exception e){
      	  e.printStackTrace();
      	  throw e;
        }finally{
      	  if(ps!=null){
      		  ps.close();
      		  ps=null;
      	  }
      	  ConnectionPool.getInstance().returnConnection(con);
        }  
    }
  
  /**检查待发短信是否还在发送*/
  public boolean isSending(String id) throws InstantiationException,IllegalAccessException,ClassNotFoundException, SQLException, IOException {

	  String sql = "select * from "+getProperty("tables.sms_out")+" where id = ? and status = 'Q'";
	  boolean hasRecord = false;
      Connection con = null;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  st = con.prepareStatement(sql);
    	  st.setLong(1, Long.parseLong(id.trim()));
    	  rs = st.executeQuery();
    	  // Returning inside try still runs the finally block, so the result set, statement and
    	  // connection are released before the caller gets the answer.
    	  if(rs.next()){
    		  return true;
    	  }else{
    		  return false;
    	  }
      }catch(Exception e){
    	  e.printStackTrace();
    	  hasRecord=false;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
      return hasRecord;
  }
  /**添加记录**/	
  public void updateAddRecord(String userId,int addNumber) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  
	  // Logs a top-up in the sms_record table with the current time. It does not change
	  // surplus_number; that is written separately through modifyUserSurplusNumber or
	  // updateSendRecord.
	  String sql=String.format("insert into %s (add_time,user_id,add_number) values(?,?,?)",getProperty("tables.sms_record"));
	  
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
    	  ps.setString(2, userId);
    	  ps.setInt(3, addNumber); 
    	  //执行修改
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  
  }
  
  /**获取所有用户信息*/
  public List<User> getAllUser() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  List<User> ulist = new ArrayList<User>();
	  
      Connection con = null;
      Statement st = null;
      
	  // Loads every user without paging or filtering. flag and sendlimit are not read here, so
	  // those fields keep the defaults of a new User, unlike findUserById.
	  String sql = "select * from "+getProperty("tables.sms_user");
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  st = con.createStatement();
    	  rs = st.executeQuery(sql);
    	  while(rs.next()){
    		  User user = new User();
    		  user.setUserId(rs.getString("user_id"));
    		  user.setPassword(rs.getString("password"));
    		  user.setUserDesc(rs.getString("user_desc"));
    		  user.setSurplusNumber(rs.getInt("surplus_number"));
    		  ulist.add(user);
    	  }
      }catch(Exception e){
    	  // On error the users read so far are returned, so a failure midway yields a partial list
    	  // rather than an exception.
    	  e.printStackTrace();
    	  return ulist;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  return ulist;
  }
  
  /**添加user**/
  public boolean addUser(User user) throws InstantiationException,IllegalAccessException,ClassNotFoundException, SQLException, IOException{
	  
	  // Inserts id, password, description and balance only; flag and sendlimit are left to the
	  // table's defaults. Insert errors are printed and not rethrown, and the method returns true
	  // after them as well, so the result does not report success.
	  String sql=String.format("insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)",getProperty("tables.sms_user"));
	  
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setString(1, user.getUserId());
    	  ps.setString(2, user.getPassword());
    	  ps.setString(3, user.getUserDesc()); 
    	  ps.setInt(4, user.getSurplusNumber()); 	
    	    	  
    	  //执行修改
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  
	  
	  return true;
  }
  
  public User findUserById(String id) throws InstantiationException,IllegalAccessException,ClassNotFoundException, SQLException, IOException{
	  
	  // Returns null when no row matches or when an error occurs before a row is read. Unlike
	  // getAllUser it also fills flag and sendlimit.
	  String sql = "select * from "+getProperty("tables.sms_user")+" where user_id = ?";
	  User user = null;
      Connection con = null;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  st = con.prepareStatement(sql);
    	  st.setString(1, id);
    	  rs = st.executeQuery();
    	  if(rs.next()){
    		  user = new User();
    		  user.setUserId(rs.getString("user_id"));
    		  user.setPassword(rs.getString("password"));
    		  user.setUserDesc(rs.getString("user_desc"));
    		  user.setSurplusNumber(rs.getInt("surplus_number"));
      		  user.setFlag(rs.getInt("flag"));
      		  user.setSendlimit(rs.getInt("sendlimit"));
    	  }
      }catch(Exception e){
    	  e.printStackTrace();
    	  return user;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  return user;
	  
	  
	  
  }
  
  /**
   * Sets status on each listed outbound row, one execute per id. A non-admin can only touch rows
   * with its own user_id. The update for a non-numeric id fails with NumberFormatException after
   * earlier ids were applied; the error is printed and rethrown.
   */
  public void updateFaultRecord(List<String> ids,User user,String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  
	  String sql="update  %s set  status = ? where id = ? ";
      if(!"admin".equals(user.getUserId())){
    	  sql += "and user_id = ?";
	  }
      sql=String.format(sql,getProperty("tables.sms_out"));
      
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  for(int i=0;i<ids.size();i++){
    		  ps.setString(1, status);	    	  
         	  ps.setInt(2, Integer.parseInt(ids.get(i))); 
         	  if(!"admin".equals(user.getUserId())){
      			ps.setString(3, user.getUserId());
      		  }
      		 ps.execute();
    	  }
      }catch(Exception se){
    	  se.printStackTrace();
    	  throw se;
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
       
  }
  
  public void updateFaultRecord(User user,String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  
	  // Bulk form: every pending ('U') outbound row gets the new status in one statement, limited
	  // to the caller's own rows unless the user id is "admin".
	  String sql="update  %s set  status = ? where status = 'U'";
      if(!"admin".equals(user.getUserId())){
    	  // The leading space matters here because the base string ends without one; the per-id
    	  // overloads end with a space instead.
    	  sql += " and user_id = ?";
	  }
      sql=String.format(sql,getProperty("tables.sms_out"));
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setString(1, status);	    	  
	  	  if(!"admin".equals(user.getUserId())){
	  		  ps.setString(2, user.getUserId());
	  	  }
      	  ps.execute();	    	  
      }catch(Exception se){
    	  se.printStackTrace();
    	  throw se;
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
       
  }
  
  public void updateFaultRecord(String[] ids,User user,String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
	  
	  // Array twin of the list overload, with the same SQL, binding order and rethrow behaviour.
	  String sql="update  %s set  status = ? where id = ? ";
      if(!"admin".equals(user.getUserId())){
    	  sql += "and user_id = ?";
	  }
      sql=String.format(sql,getProperty("tables.sms_out"));
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  for(int i=0;i<ids.length;i++){
    		  ps.setString(1, status);	    	  
         	  ps.setInt(2, Integer.parseInt(ids[i])); 
         	  if(!"admin".equals(user.getUserId())){
      			ps.setString(3, user.getUserId());
      		  }
      		  ps.execute();
    	  }
      }catch(Exception se){
    	  se.printStackTrace();
    	  throw se;
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
       
  }
  
  /**
   * Keeps at most one alert row per CCID by replacing it: select by ccid_id, delete the old row if
   * one exists, then insert the new values. The numeric fields are stored as strings, which
   * getAlertInfoFromDB parses back with Integer.valueOf. Any exception returns false.
   */
  public boolean AddAlertInfoToDB(AlertInfo info) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  
      Connection con = null;
      PreparedStatement st = null;
      PreparedStatement ps = null;
      PreparedStatement psDelete = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  
    	  String ccidFromReport = info.getCCID();
    	  String alertTable = getProperty("tables.sms_alert");
    	  
    	  st = con.prepareStatement("select * from " + alertTable + " where ccid_id = ?");
    	  st.setString(1, ccidFromReport);
    	  rs = st.executeQuery();
    	  
    	  // Only the first matching row is checked. The delete removes every row with that
    	  // ccid_id, so duplicates left by earlier writes are cleared as well.
    	  if(rs.next()){
    		  psDelete = con.prepareStatement("delete from " 
    				  + alertTable + " where ccid_id = ?");
    		  psDelete.setString(1, ccidFromReport);
    		  psDelete.executeUpdate();
    		  psDelete.close();
    	  }
    	  
    	  String sql=String.format("insert into %s (ccid_id,alert_number," +
    	  		"sent_number,call_number,alert_msg,maxLimit_number,add_time) values(?,?,?,?,?,?,?)",alertTable);
    	  ps = con.prepareStatement(sql);
    	  ps.setString(1, info.getCCID());
    	  ps.setString(2, String.valueOf(info.getAlertNumber()));
    	  ps.setString(3, String.valueOf(info.getSentNumber()));
    	  ps.setString(4, info.getCallNumber());
    	  ps.setString(5, info.getAlertMsg());
    	  ps.setString(6, String.valueOf(info.getMaxLimitNumber()));
    	  // add_time is this insert's time, so it changes each time the alert is replaced.
    	  ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
    	  //执行修改
    	  ps.executeUpdate();
      }catch(Exception e){
    	  e.printStackTrace();
    	  return false;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  if(psDelete!=null){
    		  psDelete.close();
    		  psDelete=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  
	  
	  return true;
  }
  
  
  /**
   * Stores one PDU fragment with its memory index, memory location, ml and CCID. The body runs
   * under the shared LOCK so it cannot interleave with getTmpMsg or the other locked deletes.
   * Insert errors are printed and the method still returns true.
   */
  public boolean addTmpMsg(String rsData, int index, String location, int ml, String ccid) throws InstantiationException, 
	  								IllegalAccessException, ClassNotFoundException, SQLException, IOException{
      synchronized (LOCK) {
    	  JDSMSServer.getInstance().userConsolePrint("A","addTmpMsg-----");
    	  String tmpMsgTable = getProperty("tables.sms_tmp_msg");
          Connection con = null;
          PreparedStatement ps = null;
          Statement st = null;
          try{
        	  con=ConnectionPool.getInstance().getConnection();
        	  st = con.createStatement();
        	  ps = con.prepareStatement(String.format("insert into %s (pdustring,memindex,memlocation,ml,ccid) values(?,?,?,?,?)",tmpMsgTable));
        	  ps.setString(1, rsData);
        	  ps.setInt(2, index);
        	  ps.setString(3, location);
        	  ps.setInt(4, ml);
        	  ps.setString(5, ccid);
        	  ps.executeUpdate();
          }catch(Exception e){
        	  e.printStackTrace();
          }finally{
        	  if(ps != null){
        		  ps.close();
        		  ps = null;
        	  }
        	  if(st != null){
        		  st.close();
        		  st = null;
        	  } 
        	  ConnectionPool.getInstance().returnConnection(con);
          }
      }
     return true;
  }
  
  /**
   * Reads fragments in id order, filtered to one CCID when ccid is non-blank and across all CCIDs
   * otherwise. opt chooses between two subsets. Runs under LOCK so concurrent adds or deletes do
   * not change the table mid-read.
   */
  public List<TmpMsg> getTmpMsg(boolean opt, String ccid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
      synchronized (LOCK) {
    	  List<TmpMsg> tmpList = new ArrayList<TmpMsg>();
    	  ResultSet rs = null;
    	  PreparedStatement st = null;
          Connection con = null;
          try{
        	  con=ConnectionPool.getInstance().getConnection();
        	  String tmpMsgTable = getProperty("tables.sms_tmp_msg");
        	  String ccidWhere = "";
        	  // A ccid of only spaces counts as absent, so the select has no WHERE clause and no
        	  // parameter is bound.
        	  boolean hasCcid = ccid != null && !ccid.trim().equals("");
        	  if(hasCcid){
            	  ccidWhere = " where ccid = ?";
              }
        	  st = con.prepareStatement("select * from " + tmpMsgTable + ccidWhere + " order by id");
        	  if(hasCcid){
        		  st.setString(1, ccid);
        	  }
        	  rs = st.executeQuery();
              while(rs.next()){
            	  TmpMsg info = new TmpMsg();
            	  info.setId(rs.getInt("id"));
            	  info.setPdustring(rs.getString("pdustring"));
            	  info.setMemindex(rs.getInt("memindex"));
            	  info.setMemlocation(rs.getString("memlocation"));
            	  info.setMl(rs.getInt("ml"));
            	  info.setCCID(rs.getString("ccid"));
            	  
            	  // opt true drops rows that have memindex 0, ml 0 and a memlocation that is empty
            	  // or in Const.TMP_MSG_TYPE, and keeps everything else. Example: memindex 3 is
            	  // always kept; memindex 0 with ml 0 and an empty location is dropped.
            	  if(opt){
            		  if(info.getMemindex() == 0
            				  && (Utils.isEmptyStr(info.getMemlocation()) || Const.TMP_MSG_TYPE.contains(info.getMemlocation()))
            				  && info.getMl() == 0){
            			  continue;
            		  }
            		  tmpList.add(info);
            	  }
            	  
            	  // opt false keeps only rows with memindex 0, ml 0 and a memlocation in
            	  // Const.TMP_MSG_TYPE. A row with a nonzero memindex reaches neither add call and
            	  // is skipped, so this is not a plain complement of the opt true set.
            	  if(!opt){
            		  if(info.getMemindex() == 0){
        	        		if(Const.TMP_MSG_TYPE.contains(info.getMemlocation())){
        	        			if(info.getMl() == 0){
        	        				tmpList.add(info);
        	        			}
        	        		}else{
        	        			continue;
        	        		}
            		  }
            	  }
              }
              // The list is returned from inside try, and the finally block still closes the
              // result set and statement and returns the connection.
              return tmpList;
          }catch(Exception e){
        	  e.printStackTrace();
        	  return tmpList;
          }finally{
        	  if(rs != null){
        		  rs.close();
        		  rs = null;
        	  }
        	  if(st != null){
        		  st.close();
        		  st = null;
        	  } 
        	  ConnectionPool.getInstance().returnConnection(con);
          }
      }
  }
  
  /**
   * Deletes one fragment by id without taking LOCK. JDBC's Statement.execute returns true only
   * when the statement produces a ResultSet, so for this DELETE the result is false whether or not
   * a row was removed.
   */
  public boolean deleteTmpMsg(int id) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  JDSMSServer.getInstance().userConsolePrint("A","delete----"+id);
      Connection con = null;
      Statement st = null;
      try{
    	  con=ConnectionPool.getInstance().getConnection();
    	  String tmpMsgTable = getProperty("tables.sms_tmp_msg");
    	  st = con.createStatement();
    	  String sql = "delete from "+tmpMsgTable+" where id = '"+id+"'";
    	  st.execute(sql);
    	  return st.execute(sql);
      }catch(Exception e){
    	  e.printStackTrace();
    	  return false;
      }finally{
    	  if(st != null){
    		  st.close();
    		  st = null;
    	  } 
    	  ConnectionPool.getInstance().returnConnection(con);
      }
  }
  /**
   * Deletes fragments whose pdustring starts with pdustring1, then any four characters, then
   * pdustring2. In SQL LIKE each underscore is a single-character wildcard, so "AB" and "CD" give
   * the pattern "AB____CD%", which matches "ABxxxxCD..." and not only four literal underscores.
   */
  public boolean deleteTmpMsg(String pdustring1, String pdustring2) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
      synchronized (LOCK) {
    	  JDSMSServer.getInstance().userConsolePrint("A","delete----"+pdustring1+"____"+pdustring2);
    	  Connection con = null;
          PreparedStatement st = null;
          
          String tmpMsgTable = getProperty("tables.sms_tmp_msg");
          String sql = "delete from "+tmpMsgTable+" where pdustring like ?";
          
          try{
        	  con=ConnectionPool.getInstance().getConnection();
        	  st = con.prepareStatement(sql);
        	  st.setString(1, pdustring1+"____"+pdustring2+"%");
        	  // execute on a DELETE returns false in JDBC, so the boolean reports false both on
        	  // success and on caught errors.
        	  return st.execute();
          }catch(Exception e){
        	  e.printStackTrace();
        	  return false;
          }finally{
        	  if(st != null){
        		  st.close();
        		  st = null;
        	  } 
        	  ConnectionPool.getInstance().returnConnection(con);
          }
      }
  }
  
  /**
   * Deletes fragments whose pdustring starts with pdustring1 and whose memlocation equals type
   * exactly, under LOCK. Every exception, including a failed connection, returns false without
   * being printed.
   */
  public boolean deleteTmpMsgByType(String pdustring1, String type){
	  synchronized (LOCK) {
          PreparedStatement st = null;
          Connection con = null;
          try{
        	  con=ConnectionPool.getInstance().getConnection();
        	  String tmpMsgTable = getProperty("tables.sms_tmp_msg");
        	  st = con.prepareStatement("delete from "+tmpMsgTable+" where pdustring like ? and memlocation = ?");
        	  st.setString(1, pdustring1+"%");
        	  st.setString(2, type);
        	  return st.execute();
          }catch(Exception e){
        	  return false;
          }finally{
        	  if(st != null){
        		  // Closing is wrapped here because this method declares no checked exceptions,
        		  // unlike its siblings, which let close() throw.
        		  try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
        		  st = null;
        	  } 
        	  ConnectionPool.getInstance().returnConnection(con);
          }
	  }
  }
  
  /**
   * Housekeeping under LOCK. It first deletes fragments with memindex 0, empty memlocation and ml
   * 0. Then it caps every inbound process value above 99 down to 99. Both statements run on one
   * Statement in that order; if the delete fails, the update is skipped and the error only
   * printed. The method returns false on every path.
   */
  public boolean dealOldMsg() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  synchronized (LOCK) {
	      JDSMSServer.getInstance().userConsolePrint("A","delete----");
	      Connection con = null;
	      Statement st = null;
	      try{
	    	  String tmpMsgTable = getProperty("tables.sms_tmp_msg");
	    	  String deleteSql = "delete from "+tmpMsgTable+" where memindex =0"+" and "+"memlocation ='' and ml =0";
	    	  String inTable = getProperty("tables.sms_in");
	    	  // Example: rows with process 100 or 150 become 99, while rows at 99 or below are
	    	  // untouched.
	    	  String updateSql = "update "+inTable+" set process = 99 where process >99";
	    	  con=ConnectionPool.getInstance().getConnection();
	    	  st = con.createStatement();
	    	  st.execute(deleteSql);
	    	  st.execute(updateSql);
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }finally{
	    	  if(st != null){
	    		  st.close();
	    		  st = null;
	    	  } 
	    	  ConnectionPool.getInstance().returnConnection(con);
	      }
		return false;
  }
}
  /**
   * 取出报警信息
   * @throws SQLException 
   * @throws ClassNotFoundException 
   * @throws IllegalAccessException 
   * @throws InstantiationException 
   * */
  
  public AlertInfo getAlertInfoFromDB(String ccid) throws InstantiationException, IllegalAccessException, 
  											ClassNotFoundException, SQLException, IOException{
	  // Created before the query, so the caller always gets a non-null AlertInfo. With no matching
	  // row it only holds the defaults of a new AlertInfo.
	  AlertInfo info = new AlertInfo();
	  String alertTable = getProperty("tables.sms_alert");
	  
	  String sql = "select * from "+alertTable+" where ccid_id = ?";
      Connection con = null;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    		 st = con.prepareStatement(sql);
    		 st.setString(1, ccid);
    		 rs = st.executeQuery();
    		 if(rs.next()){
    			 info.setCCID(rs.getString("ccid_id"));
    			 // Integer.valueOf on the string columns written by AddAlertInfoToDB. A null or
    			 // non-numeric value throws inside the try, so the fields set before it remain and
    			 // that partly filled object is returned.
    			 info.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
    			 info.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
    			 info.setCallNumber(rs.getString("call_number"));
    			 info.setAlertMsg(rs.getString("alert_msg"));
    			 info.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
    		 }
      }catch(Exception e){
    	  e.printStackTrace();
    	  return info;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  return info;
  }
  
  /**统计每一个gateway每计费周期内的发送的短信条数*/
  public int getPhoneMsgSentCount(String gatewayId) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	   Calendar cal = Calendar.getInstance();
       int year = cal.get(Calendar.YEAR);
       // Calendar.MONTH counts from 0, so 1 is added to get the usual 01 to 12 month used in the
       // strings below.
       int month = cal.get(Calendar.MONTH)+1;
       int day = cal.get(Calendar.DAY_OF_MONTH);
       int hour = cal.get(Calendar.HOUR_OF_DAY);
       int minute = cal.get(Calendar.MINUTE);
       int second = cal.get(Calendar.SECOND);
       
       String yearStr = ""+year;
       String monthStr = ""+month;
       String dayStr = ""+day;
       String hourStr = ""+hour;
       String minuteStr = ""+minute;
       String secondStr = ""+second;
       
       // Zero-padding every field to two digits keeps the strings equal in length, which the
       // compareTo calls depend on; for example day 5 at 9:03:07 becomes "05090307".
       if(monthStr.length()==1)monthStr = "0"+monthStr;
       if(dayStr.length()==1)dayStr = "0"+dayStr;
       if(hourStr.length()==1)hourStr = "0"+hourStr;
       if(minuteStr.length()==1)minuteStr = "0"+minuteStr;
       if(secondStr.length()==1)secondStr = "0"+secondStr;
       String str = dayStr+hourStr+minuteStr+secondStr;
       
       
       /**以下是通过配置文件得到短信结算周期*/
       String dayBeginStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_day_begin","15");
	   String hourBeginStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_hour_begin","00");
	   String minuteBeginStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_min_begin","00");
	   String secondBeginStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_second_begin","00");
	   // Only one-character settings are padded. A value longer than two characters is kept as is
	   // and would shift the positions of the compared string.
	   if(dayBeginStr.length()==1)dayBeginStr = "0"+dayBeginStr;
       if(hourBeginStr.length()==1)hourBeginStr = "0"+hourBeginStr;
       if(minuteBeginStr.length()==1)minuteBeginStr = "0"+minuteBeginStr;
       if(secondBeginStr.length()==1)secondBeginStr = "0"+secondBeginStr;
       
	   String beginStr = dayBeginStr+hourBeginStr+minuteBeginStr+secondBeginStr;
	   String dayEndStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_day_end","14");
	   String hourEndStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_hour_end","23");
	   String minuteEndStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_min_end","59");
	   String secondEndStr = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_second_end","59");
	   
	   if(dayEndStr.length()==1)dayEndStr = "0"+dayEndStr;
       if(hourEndStr.length()==1)hourEndStr = "0"+hourEndStr;
       if(minuteEndStr.length()==1)minuteEndStr = "0"+minuteEndStr;
       if(secondEndStr.length()==1)secondEndStr = "0"+secondEndStr;
       
	   String endStr = dayEndStr+hourEndStr+minuteEndStr+secondEndStr;
       /********************************************************/
	   
	   String start = "";
	   String end = "";
	   
	   /**计算短信结算区间*/
       if(str.compareTo(beginStr)>=0){  //计费起始点为当月的计费开始点
    	   start = yearStr+monthStr+beginStr;
    	   if(str.compareTo(endStr)<=0){
    		   end = yearStr+monthStr+endStr;
    	   }else{  //计费结束点在下一个月
    		   // December rolls the end point into January of the next year, built by adding 1 to
    		   // the year string.
    		   if(monthStr.equals("12")){
    			   end = String.valueOf(Integer.parseInt(yearStr)+1)+"01"+endStr;
    		   }else{
    			   end = yearStr+String.format("%02d", Integer.parseInt(monthStr)+1)+endStr;
    		   }
    	   }
       }else{   //计费起始点在上一个月
    	   // January rolls the start point back to December of the previous year.
    	   if(monthStr.equals("01")){
    		   start = String.valueOf(Integer.parseInt(yearStr)-1)+"12"+beginStr;
    	   }else{
    		   start = yearStr+String.format("%02d", Integer.parseInt(monthStr)-1)+beginStr;
    	   }
    	   if(str.compareTo(endStr)<=0){
    		   end = yearStr+monthStr+endStr;
    	   }else{  //计费结束点在下一个月
    		   if(monthStr.equals("12")){
    			   end = String.valueOf(Integer.parseInt(yearStr)+1)+"01"+endStr;
    		   }else{
    			   end = yearStr+String.format("%02d", Integer.parseInt(monthStr)+1)+endStr;
    		   }
    	   }
       }
       Timestamp beginDate = null;
       Timestamp endDate = null;
       try {
		 // start and end are 14-digit strings here. A parse failure is printed and leaves the
		 // bound null, which then reaches setTimestamp in the query below.
		 beginDate = DateFromString(start);
		 endDate = DateFromString(end);
	   } catch (ParseException e) {
 		e.printStackTrace();
	   }
	   int msgSentCount = 0;
	   
       // count(1) over rows whose sent_date lies in the inclusive range [beginDate, endDate] for
       // this gateway_id. Unsent rows with a null sent_date fall outside the range.
       String sql = "select count(1) as MsgSentCount from "+getProperty("tables.sms_out")+" where gateway_id = ? and"+
        " sent_date >= ? and sent_date <= ?";
       Connection con = null;
       PreparedStatement st = null;
       ResultSet rs = null;
       try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  st = con.prepareStatement(sql);
    	  st.setString(1, gatewayId);
    	  st.setTimestamp(2, beginDate);
    	  st.setTimestamp(3, endDate);
    	  rs = st.executeQuery();
    	  if(rs.next()){
    		  msgSentCount = rs.getInt("MsgSentCount");
    	  } 
    	  
       }catch(Exception e){
    	  e.printStackTrace();
    	  // On error the count is still 0 here, so callers cannot tell a failed query from an
    	  // empty period.
    	  return msgSentCount;
       }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(st!=null){
    		  st.close();
    		  st=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
       }
       
       return msgSentCount;
       
  }
  
  /**修改Process**/
  public void updateProcess(int id,int process) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  
	  // Sets the process stage of one inbound row in sms_in by id. Errors are printed and
	  // swallowed, and a missing id updates nothing.
	  String sql=String.format("update  %s set  process = ? where id = ? ",getProperty("tables.sms_in"));
	  
      Connection con = null;
      PreparedStatement ps = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  ps.setInt(1, process);	    	  
     	  ps.setInt(2, id); 
     	  
     	  //执行修改
     	  ps.execute();
      }catch(Exception se){
    	  se.printStackTrace();
      }finally{
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  
	  
  }
  
  
  /** 获取指定process的短信 */
  public List<InboundMessage> getProcess(int process) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  List<InboundMessage> msglist = new ArrayList<InboundMessage>(); 
	  // process is an int, so concatenating it into the SQL can only insert digits and a sign. The
	  // table name is filled in by String.format afterwards.
	  String sql=String.format("select id,gateway_id,text,originator from  %s where  process = "+process+"",getProperty("tables.sms_in"));
      Connection con = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  rs = ps.executeQuery();
    	  while(rs.next()){
    		  InboundMessage msg = new InboundMessage(new Date(),rs.getString("originator"),
			        		  rs.getString("text"), rs.getString("gateway_id"));
    		  msg.setPushMsgId(rs.getInt("id"));
    		  msglist.add(msg);
    	  } 
      }catch(Exception e){
    	  e.printStackTrace();
    	  return msglist;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  return msglist;
  }
  
  /** 获取指定process且在最近time天内接收的短信 */
  public List<InboundMessage> getProcessFail(int process, long time) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
	  List<InboundMessage> msgList = new ArrayList<InboundMessage>();
	  long now = new Date().getTime();
	  long date2 = now - time * 24 * 60 * 60 * 1000;
	  Timestamp time2 = new Timestamp(date2);
	  String sql = "select id,gateway_id,text,originator from  %s where  process = "
				    +process+" and receive_date >= "+"'"+time2+"'";
	  sql=String.format(sql,getProperty("tables.sms_in"));
      Connection con = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
    	  con=ConnectionPool.getInstance().getConnection();
    	  ps = con.prepareStatement(sql);
    	  rs = ps.executeQuery();
    	  while(rs.next()){
    		  InboundMessage msg = new InboundMessage(new Date(),rs.getString("originator"),
			        		  rs.getString("text"), rs.getString("gateway_id"));
    		  msg.setPushMsgId(rs.getInt("id"));
    		  msgList.add(msg);
    	  } 
      }catch(Exception e){
    	  e.printStackTrace();
    	  return msgList;
      }finally{
    	  if(rs!=null){
    		  rs.close();
    		  rs=null;
    	  }
    	  if(ps!=null){
    		  ps.close();
    		  ps=null;
    	  }
    	  ConnectionPool.getInstance().returnConnection(con);
      }
	  return msgList;
  }
  
  /**
   * Paged and dialect-specific queries are left to each subclass, since their row limiting and
   * paging syntax differ between databases.
   */
  public abstract Page waitForSendMsgList(int pageNo,User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
  
  public abstract Page getUserList(int pageNo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
  
  public abstract Page getAddRecordList(String userId,int pageNo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
  
  public abstract void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;
  
  public abstract void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;
  
  public abstract Page findMsgByCondition(Condition condition,User user)throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException;
  
  public abstract List findAllMsgByCondition(Condition condition,User user)throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException;


  /**
   * Subclass hook that changes the outbound table used for sending; the meaning of its boolean
   * result is defined by the subclass.
   */
  public abstract boolean modifySendTable(String tableName) ;
  /**
   * Builds the WHERE fragment for received messages. An empty gatewayId gives "", so every gateway
   * matches. "G1" gives " where gateway_id='G1' ", with the value inlined between quotes. A null
   * gatewayId is not equal to "", so it produces gateway_id='null'.
   */
  protected  String GenerateRecvSQL(String gatewayId){
	  String restrictSQL="";
	    if(!"".equals(gatewayId)){
	      restrictSQL=" where gateway_id='"+gatewayId+"' ";
	    }
	    return restrictSQL;
  }
  /**
   * The same as the one-argument version, plus the id bound. Example: "G1" and 42 give " where
   * gateway_id='G1' and id>42"; an empty gatewayId and 42 give " where id>42". The result starts
   * with a space so it can be appended directly after a table name.
   */
  protected  String GenerateRecvSQL(String gatewayId,int lastId){
	  String restrictSQL="";
	    if(!"".equals(gatewayId)){
	      restrictSQL=" where gateway_id='"+gatewayId+"' and id>"+lastId;
	    }else{
	      restrictSQL=" where id>"+lastId;
	    }
	    return restrictSQL;
  }
  
  /**
   * Chooses which placeholder updateMessages writes: '*' for device, '#' for gateway, '$' for
   * phone. settings.using_sorted picks a priority order, and the first option whose using setting
   * is exactly "yes" wins. Example: order 3 with gateway_using "no" and phone_using "yes" gives
   * "$". If no option is "yes", or using_sorted is outside 0 to 5, the initial "*" is returned.
   */
  private String getGatewayFlag(){
	    String gatewayFlag = "*";
	    int usingSort = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
	    String deviceUsing = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
	    String phoneUsing = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
	    String gatewayUsing = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
	    switch(usingSort){
			// Order 0: device, then gateway, then phone. With all defaults at "yes", cases 0 and 1
			// both return "*".
			case 0:
			      if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      else if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      else if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      break;
			// Order 1: device, then phone, then gateway.
			case 1:
			      if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      else if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      else if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      break;
			// Order 2: gateway, then device, then phone.
			case 2:
			      if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      else if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      else if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      break;
			// Order 3: gateway, then phone, then device.
			case 3:
			      if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      else if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      else if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      break;
			// Order 4: phone, then device, then gateway.
			case 4:
			      if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      else if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      else if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      break;
			// Order 5: phone, then gateway, then device. There is no default branch, so any other
			// number keeps "*".
			case 5:
			      if(phoneUsing.equals("yes")){gatewayFlag = "$";}
			      else if(gatewayUsing.equals("yes")){gatewayFlag = "#";}
			      else if(deviceUsing.equals("yes")){gatewayFlag = "*";}
			      break;
	    }
	    return gatewayFlag;
	}
}
