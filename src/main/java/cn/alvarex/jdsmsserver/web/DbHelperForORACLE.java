/*
 * Oracle-specific data access for the SMS web side, built on the inherited DbHelper configuration
 * and credentials. Methods that use the database load the JDBC driver named by the "driver"
 * property, open their own connection and close it before returning, so no connection is shared
 * between calls. Listing methods page with Oracle's nested ROWNUM query: they fill a Page with the
 * requested rows, then run a matching count query to set the total and the page count. For any
 * user id other than "admin", queries on the outgoing table are narrowed by user_id. Text from
 * callers is placed inside single quotes with each quote doubled, through quote and quoteList.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.Logger;
import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * The constructor sets the inherited props and dbid fields, which the inherited getProperty
 * lookups and credential getters rely on.
 */
public class DbHelperForORACLE extends DbHelper{

	/**
	 * Sets the default of the gateway_id column in the configured outgoing table to the given
	 * imsi, so later inserts that omit gateway_id take that value. Returns false if loading the
	 * driver, connecting or running the ALTER throws, and true otherwise.
	 */
	@Override
	public boolean modifySendTable(String imsi) 
	{
		Connection conn=null;
		PreparedStatement ps=null;
		boolean ok=true;
		try 
		{
			Class.forName(getProperty("driver")).newInstance();
			conn=DriverManager.getConnection(getProperty("url"), this.getDbUserName(),this.getDbPassword());
			conn.setAutoCommit(false);
			// The table name is filled in by the format, while imsi is joined into the text with
			// quotes doubled. A null imsi becomes the text "null" through String.valueOf in quote.
			String sql=String.format("alter table %s modify(gateway_id default '"+quote(imsi)+"')",getProperty("tables.sms_out"));
			ps=conn.prepareStatement(sql);
			ps.executeUpdate();
			
			DbUtils.close(ps);
		} catch (Exception e) 
		{
			ok=false;
		}finally
		{
			// closeQuietly releases the connection on both the success path and the exception
			// path.
			DbUtils.closeQuietly(conn);
		}		
		return ok;
	}
	
	/**
	 * Returns one page of users other than "admin", ordered by user_id, with the total count and
	 * the page count set. Exceptions raised inside the try are caught and dropped, so the caller
	 * gets a Page holding whatever was filled before the failure. Only closing resources in the
	 * finally block, or loading the driver before the try, can throw to the caller.
	 */
	@Override
	public Page getUserList(int pageIndex)throws InstantiationException,IllegalAccessException,ClassNotFoundException,SQLException,IOException  {
		Class.forName(getProperty("driver")).newInstance();
		Page page=new Page();
		Connection conn=null;
		Statement qs = null;
		String sql="select * from (";
		ResultSet rs=null;
		try 
		{
			conn=DriverManager.getConnection(getProperty("url"), this.getDbUserName(),
					this.getDbPassword());
			qs = conn.createStatement();
			
			page.setPageIndex(pageIndex);
			{
				// ROWNUM is assigned as rows are returned, so the ordering sits in the innermost
				// query. The middle query caps at pageIndex × size and exposes ROWNUM as RN, and
				// the outer query drops the earlier rows by RN. For example, with pageIndex 2 and
				// a size of 10, rows 11 to 20 are kept. A plain "ROWNUM > 10" at a single level
				// would return nothing, so the RN alias is needed.
				sql+="select a.*,ROWNUM RN from (select * from "+getProperty("tables.sms_user")+
						" where user_id <> 'admin' order by user_id) a "
						+ "where ROWNUM <="+page.getPageIndex()*page.getPageSize4User()+") "
						+ "where RN>"+(page.getPageIndex()-1)*page.getPageSize4User();
				rs=qs.executeQuery(sql);
			}
			
			ArrayList data  = page.getData();
			while(rs.next()){
				User record =new User();
				record.setUserId(rs.getString("user_id"));
				record.setPassword(rs.getString("password"));
				record.setUserDesc(rs.getString("user_desc"));
				record.setSurplusNumber(rs.getInt("surplus_number"));
				record.setFlag(rs.getInt("flag"));
				data.add(record);
			}
			// The first result set is closed before the same Statement runs the count query.
			rs.close();
			rs = qs.executeQuery("select count(1) as toatlnum from "+getProperty("tables.sms_user")+
					" where user_id <> 'admin'");
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				// This is a ceiling division. For example, 25 users with a size of 10 gives 2 + 1
				// = 3 pages, 20 users gives exactly 2, and 0 users gives 0 pages.
				if(page.getTotalNum()%page.getPageSize4User()==0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}
				else page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
			}
		}catch (Exception e) {

		}
		finally
		{
			if(rs!=null) rs.close();
			if(qs!=null) qs.close();
			if(conn!=null) conn.close();
		}
				
		return page;
	}
	
	/**
	 * Pages through add records, newest add_time first, using the same ROWNUM scheme and
	 * page-count rule as getUserList. A null userId lists the records of every user; otherwise
	 * both the row query and the count are restricted to that user_id. Exceptions inside the try
	 * are dropped in the same way.
	 */
	@Override
	public Page getAddRecordList(String userId, int pageIndex)throws InstantiationException,IllegalAccessException,ClassNotFoundException,SQLException,IOException  {
		Class.forName(getProperty("driver")).newInstance();
		Page page=new Page();
		Connection conn=null;
		Statement qs = null;
		String sql="select * from (";
		ResultSet rs=null;
		try {
			conn=DriverManager.getConnection(getProperty("url"), this.getDbUserName(),
					this.getDbPassword());
			qs = conn.createStatement();
			
			page.setPageIndex(pageIndex);
			String tableRecordName=getProperty("tables.sms_record");
			if(userId==null)
			{
				sql+=" select a.*,ROWNUM RN from (select * from "+tableRecordName+" order by add_time desc) a "
						+ "where ROWNUM <="+page.getPageIndex()*page.getPageSize4User()+") "
						+ "where RN>"+(page.getPageIndex()-1)*page.getPageSize4User();
				rs = qs.executeQuery(sql);
			}
			else
			{
				// The userId has its quotes doubled in place. For example, O'Neil becomes
				// 'O''Neil' in the WHERE clause.
				sql+=" select a.*,ROWNUM RN from (select * from "+tableRecordName+" where user_id ='"+userId.replace("'", "''")+"'"+" order by add_time desc) a "
						+ "where ROWNUM <="+page.getPageIndex()*page.getPageSize4User()+") "
						+ "where RN>"+(page.getPageIndex()-1)*page.getPageSize4User();
				rs = qs.executeQuery(sql);
			}
			
			ArrayList data  = page.getData();
			while(rs.next()){
				Record record =new Record();
				record.setRecordId(rs.getString("record_id"));
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				data.add(record);
			}
			rs.close();
			String sql2 ="";
			if(userId==null)
			{
				sql2 = "select count(1) as toatlnum from "+tableRecordName;
			}
			else sql2 = "select count(1) as toatlnum from "+tableRecordName + " where user_id='"+userId.replace("'", "''")+"'";
			rs = qs.executeQuery(sql2);
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize4User()==0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}
				else page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
			}
		}catch (Exception e) {
			
		}
		finally
		{
			if(rs!=null) rs.close();
			if(qs!=null) qs.close();
			if(conn!=null) conn.close();
		}
				
		return page;
	}
	
	public DbHelperForORACLE(PropertiesConfiguration props,String dbid)
	{
		
		this.props=props;
		this.dbid=dbid;
	}
	
	/**
	 * Lists the caller's pending outgoing messages, those with status U, Q or Z, ordered by
	 * create_date and then by priority descending. It uses getPageSize rather than the per-user
	 * page size. The "admin" user sees the rows of every user. Exceptions inside the try are
	 * dropped, so a failure returns a partly filled or empty Page.
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex, User user)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException 
	{
		Class.forName(getProperty("driver")).newInstance();
		Page page = new Page();
		page.setPageIndex(pageIndex);
		String sql = "select a.*,ROWNUM RN from (select * from "+getProperty("tables.sms_out")
					+" where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize();
		if(!"admin".equals(user.getUserId()))
		{
			sql = "select a.*,ROWNUM RN from (select * from "+getProperty("tables.sms_out")
			+" where status in ('U','Q','Z') and user_id='"+quote(user.getUserId())+"'"+" order by create_date,priority desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize();
		}
		// The ROWNUM cap on pageIndex × page size is inside sql, and this outer wrapper removes
		// the first (pageIndex − 1) × page size rows.
		String sql1 = "select * from ("+sql + ") where RN>"+(page.getPageIndex()-1)*page.getPageSize();
		Connection conn=null;
	    Statement stmt=null;
	    ResultSet rs=null;
				
		try{
			
			conn = DriverManager.getConnection(getProperty("url"), this.getDbUserName(), this.getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql1);
			ArrayList data  = page.getData();
			UserAddrBook msgAddrBook = user.getAddrBook();
			while(rs.next())
			{
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
				msg.setGateway_id(rs.getString("gateway_id"));
				// The display name is looked up in the user's address book by recipient, and the
				// raw recipient is kept alongside it.
				msg.setName(msgAddrBook.findAddrName(rs.getString("recipient"),msgAddrBook));
				msg.setRecipient(rs.getString("recipient"));
				// Only the first character of the status and type columns is read from the
				// character stream.
				msg.setStatus((char)rs.getCharacterStream("status").read());
				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));
				data.add(msg);
			}
			rs.close();
			
			String sqlcount = "select count(1) as toatlnum from "+getProperty("tables.sms_out")+" where status in ('U','Q','Z')";
			if(!"admin".equals(user.getUserId()))
			{
				sqlcount = "select count(1) as toatlnum from "+getProperty("tables.sms_out")+" "
							+ "where status in ('U','Q','Z') and user_id='"+quote(user.getUserId())+"'";
			}
			rs = stmt.executeQuery(sqlcount);
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize()==0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}
				else page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
			}
		}catch (Exception e) {
			
		}
		finally
		{
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(conn!=null) conn.close();
		}
		
		return page;
	}
	
	/**
	 * Marks the pending messages with status U or Q as Z, either for every user when called by
	 * "admin" or for the caller's own rows otherwise. Unlike the listing methods, failures reach
	 * the caller, with any non-SQL exception wrapped in an SQLException.
	 */
	@Override
	public void cancelWaitMsg(User user)throws InstantiationException,IllegalAccessException,ClassNotFoundException,SQLException  {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn=null;
	    Statement stmt=null;

		try 
		{
			conn = DriverManager.getConnection(getProperty("url"), this.getDbUserName(), this.getDbPassword());
			stmt = conn.createStatement();
			String sql = "update "+getProperty("tables.sms_out")+
					" set status = 'Z' where status in ('U','Q')";
			if(!"admin".equals(user.getUserId())) sql = "update "+getProperty("tables.sms_out")+
					" set status = 'Z' where status in ('U','Q') and user_id='"+quote(user.getUserId())+"'";
			
			stmt.executeUpdate(sql);
			
		}catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}
		finally
		{
			if(stmt!=null) stmt.close();
			if(conn!=null) conn.close();
		}
	}
	
	/**
	 * Deletes the outgoing rows in status Z, which includes rows that cancelWaitMsg set to Z, with
	 * the same "admin" scope rule and the same exception wrapping as cancelWaitMsg.
	 */
	@Override
	public void deleteCanceledMsg(User user)throws InstantiationException,IllegalAccessException,ClassNotFoundException,SQLException  {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn=null;
	    Statement stmt=null;

		try 
		{
			conn = DriverManager.getConnection(getProperty("url"), this.getDbUserName(), this.getDbPassword());
			stmt = conn.createStatement();
			String sql = "delete from "+getProperty("tables.sms_out")+" where status in ('Z')";
			if(!"admin".equals(user.getUserId())) sql = "delete from "+getProperty("tables.sms_out")
					+" where status in ('Z') and user_id='"+quote(user.getUserId())+"'";
			
			stmt.executeUpdate(sql);
			
		}catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}
		finally
		{
			if(stmt!=null) stmt.close();
			if(conn!=null) conn.close();
		}
	}
	
	/**
	 * Searches sent or failed outgoing messages, or incoming messages, by the fields of the
	 * Condition, and returns one page sorted by send or receive time. The WHERE clause, the count
	 * query and the paging wrapper are built from one StringBuffer, so their order matters: the
	 * count copy is taken before ORDER BY and paging are added. Exceptions while querying are
	 * dropped.
	 */
	@Override
	public Page findMsgByCondition(Condition c, User user)throws SQLException,InstantiationException,IllegalAccessException,ClassNotFoundException,IOException
	{
		UserAddrBook msgAddrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		
		String sent_date = c.getSendDate() == null?"":c.getSendDate();
		String end_date = c.getEndDate() == null?"":c.getEndDate();
		String startTime= null;
		String endTime = null;
		String prefix = null;
		String tel = c.getTelephone()==null?"":c.getTelephone();
		String txtcontent = c.getSendContent()== null?"":c.getSendContent();
		// Only yyyy-MM-dd, yyyyMMdd or a 14-digit timestamp turns on the date filter. Any other
		// value, including an empty one, clears sent_date so no date condition is added.
		if(!sent_date.matches("\\d{4}-\\d{2}-\\d{2}")&&!sent_date.matches("\\d{8}")
				&&!sent_date.matches("\\d{14}"))
		{
			sent_date = "";
		}else
		{
			try
			{
				sent_date = sent_date.replaceAll("-", "");
				if(sent_date.matches("\\d{14}"))
				{
					String hour = sent_date.substring(8,10);
					String minute = sent_date.substring(10, 12);
					
					// These are string comparisons on two digits, so an hour from "25" to "99" or
					// a minute from "60" to "99" is reset to "00". That reset then widens the
					// range to the whole day or to the whole hour.
					if(hour.compareTo("24")>0) hour = "00";
					if(minute.compareTo("59")>0) minute = "00";
					// a zero hour or minute widens the range to the whole day or hour
					if("00".equals(hour))
					{
						prefix = sent_date.substring(0, 8);
						sent_date = prefix+"000000";
						startTime = sent_date;
						endTime = prefix+"235959";
					}else if("00".equals(minute))
					{
						prefix = sent_date.substring(0, 10);
						sent_date = prefix+"0000";
						startTime = sent_date;
						endTime = prefix+"5959";
					}else
					{
						// When both the hour and the minute are non-zero, the range is that single
						// minute. For example, a value ending in 143027 gives a range from …143000
						// to …143059.
						prefix = sent_date.substring(0, 12);
						sent_date = prefix+"00";
						startTime = sent_date;
						endTime = sent_date.substring(0, 12)+"59";
					}
				}else
				{
					// A date-only value starts at midnight, and the end bound is the end date with
					// its dashes removed, or the start date when none is given, ending at 235959
					// on that day.
					sent_date = sent_date+"000000";
					startTime = sent_date;
					endTime = (end_date.isEmpty() ? sent_date.substring(0, 8) : end_date.replaceAll("-", "").replace("'", "''"))+"235959";
				}
			}catch(Exception e)
			{
				sent_date = "";
			}
		}
		
		StringBuffer sql = new StringBuffer();
		sql.append("select * from "); 
		
		// Type 3 reads the incoming table. Type 1 selects status 'S' from the outgoing table, and
		// any other type selects status 'F'.
		if(c.getType()==3)
		{
			sql.append(getProperty("tables.sms_in"));
		}else
		{
			sql.append(getProperty("tables.sms_out"));
		}
		
		if(c.getType()!=3)
		{
			sql.append(" where status = ");
			if(c.getType()==1)
			{
				sql.append("'S'");
			}else{
				sql.append("'F'");
			}
			
			if(!"admin".equals(user.getUserId())) sql.append(" and user_id='"+quote(user.getUserId())+"'");
			if(!"".equals(sent_date)) sql.append(" and sent_date between to_timestamp('"+
					startTime+"','YYYYMMDDHH24MISS') and to_timestamp('"+endTime+
					"','YYYYMMDDHH24MISS')");
			if(!"".equals(tel))
			{
				// The telephone is first resolved through the address book. If the result contains
				// a quote, an at sign and a quote in that order, it is treated as a
				// comma-separated list and matched exactly with IN. Otherwise it is matched as a
				// substring with LIKE.
				tel = msgAddrBook.findAddrTel(tel,msgAddrBook);
				if(tel.indexOf("'@'")!=-1) 
				{
					sql.append(" and recipient in("+quoteList(tel)+")");
				}
				else 
				{
					sql.append(" and recipient like '%"+tel.replace("'", "''")+"%'");
				}
			}
			
			// The send-content condition is matched as a substring against the user_id column.
			if(!"".equals(txtcontent)) sql.append(" and user_id like '%"+txtcontent.replace("'", "''")+"%'");
		}else
		{
			// Incoming messages are not narrowed by user: both branches add the same type = 'I'
			// filter.
			if(!"admin".equals(user.getUserId())) sql.append(" where type = 'I'");
			else  sql.append(" where type = 'I'");
			if(!"".equals(sent_date)) sql.append(" and receive_date between to_timestamp('"
			+startTime+"','YYYYMMDDHH24MISS') and to_timestamp('"+endTime+
			"','YYYYMMDDHH24MISS')");
			if(!"".equals(tel))
			{
				tel = msgAddrBook.findAddrTel(tel,msgAddrBook);
				if(tel.indexOf("'@'")!=-1) sql.append(" and originator in("+quoteList(tel)+")");
				else sql.append(" and originator like '%"+tel.replace("'", "''")+"%'");
			}
		}
		
		// getKeyWord must be non-null here. Unlike the telephone, date and content fields, it is
		// not defaulted to an empty string above.
		if(!c.getKeyWord().isEmpty())
		{
			sql.append(" and text like '%"+c.getKeyWord().replace("'", "''")+"%'");
		}
		
		// The first "*" is the select list of "select * from", because the WHERE text is only
		// appended after it. Replacing it turns the unpaged and unordered filter into a count
		// query with the same conditions.
		StringBuffer sqlcount = new StringBuffer(sql.toString());
		int index = sqlcount.indexOf("*");
		sqlcount.replace(index,index+1, "count(1) as totalnum");
		sql.append(" order by ");
		if(c.getType()!=3) sql.append("sent_date ");
		else sql.append("receive_date ");
		// An order of 0 sorts descending, newest first, and any other value sorts ascending.
		int order = c.getOrder();
		if(order==0)
		{
			sql.append("desc");
		}else
		{
			sql.append("asc");
		}
		
		Page page = new Page();
		page.setPageIndex(c.getPageIndex());
		// The paging wrapper is added last, around the ordered query, so ROWNUM numbers the rows
		// after sorting.
		sql.insert(0,"select * from (select a.*,ROWNUM RN from (");
		sql.append(") a where ROWNUM<="+page.getPageIndex()*page.getPageSize()+")"+
						" where RN > "+(page.getPageIndex()-1)*page.getPageSize());
		ArrayList data  = page.getData();
		
		Connection conn=null;
		Statement stmt = null;
		ResultSet rs=null;
		try
		{
			conn = DriverManager.getConnection(getProperty("url"), this.getDbUserName(), this.getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
					
			while(rs.next())
			{
				// The row type follows the same type-3 switch that picked the table. Outgoing rows
				// report sent_date as their create time, and incoming rows report both
				// message_date and receive_date.
				if(c.getType()!=3)
				{
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setName(msgAddrBook.findAddrName(rs.getString("recipient"),msgAddrBook));
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char)rs.getCharacterStream("status").read());
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					data.add(msg);
				}else
				{
					InMessage imsg = new InMessage();
					imsg.setId(rs.getLong("id"));
					imsg.setContent(rs.getString("text"));
					imsg.setGateway_id(rs.getString("gateway_id"));
					imsg.setType((char)rs.getCharacterStream("type").read());
					imsg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					imsg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					imsg.setName(msgAddrBook.findAddrName(rs.getString("originator"),msgAddrBook));
					imsg.setOriginator(rs.getString("originator"));
					data.add(imsg);
				}
			}
			rs.close();
			
			rs=stmt.executeQuery(sqlcount.toString());
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize()==0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}
				else page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
			}
			
		}catch (Exception e)
		{
				
		}finally
		{
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(conn!=null) conn.close();
		}
		
		return page;
	}
	
	/**
	 * Runs the same filter as findMsgByCondition, with the same date parsing, table choice,
	 * telephone and keyword rules, but without paging or a count, and returns every matching row
	 * as a list. Any failure during the query is rethrown as an SQLException instead of being
	 * dropped.
	 */
	@Override
	public List findAllMsgByCondition(Condition c, User user) throws SQLException,InstantiationException,IllegalAccessException,ClassNotFoundException,IOException {
		UserAddrBook msgAddrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		
		String sent_date = c.getSendDate() == null?"":c.getSendDate();
		String end_date = c.getEndDate() == null?"":c.getEndDate();
		String startTime= null;
		String endTime = null;
		String prefix = null;
		String tel = c.getTelephone()==null?"":c.getTelephone();
		String txtcontent = c.getSendContent()== null?"":c.getSendContent();
		
		if(!sent_date.matches("\\d{4}-\\d{2}-\\d{2}")&&!sent_date.matches("\\d{8}")
				&&!sent_date.matches("\\d{14}"))
		{
			sent_date = "";
		}else
		{
			try
			{
				sent_date = sent_date.replaceAll("-", "");
				if(sent_date.matches("\\d{14}"))
				{
					String hour = sent_date.substring(8,10);
					String minute = sent_date.substring(10, 12);
					
					if(hour.compareTo("24")>0) hour = "00";
					if(minute.compareTo("59")>0) minute = "00";
					// a zero hour or minute widens the range to the whole day or hour
					if("00".equals(hour))
					{
						prefix = sent_date.substring(0, 8);
						sent_date = prefix+"000000";
						startTime = sent_date;
						endTime = prefix+"235959";
					}else if("00".equals(minute))
					{
						prefix = sent_date.substring(0, 10);
						sent_date = prefix+"0000";
						startTime = sent_date;
						endTime = prefix+"5959";
					}else
					{
						prefix = sent_date.substring(0, 12);
						sent_date = prefix+"00";
						startTime = sent_date;
						endTime = sent_date.substring(0, 12)+"59";
					}
				}else
				{
					sent_date = sent_date+"000000";
					startTime = sent_date;
					endTime = (end_date.isEmpty() ? sent_date.substring(0, 8) : end_date.replaceAll("-", "").replace("'", "''"))+"235959";
				}
			}catch(Exception e)
			{
				sent_date = "";
			}
		}
		
		StringBuffer sql = new StringBuffer();
		sql.append("select * from "); 
		
		if(c.getType()==3)
		{
			sql.append(getProperty("tables.sms_in"));
		}else
		{
			sql.append(getProperty("tables.sms_out"));
		}
		
		if(c.getType()!=3)
		{
			sql.append(" where status = ");
			if(c.getType()==1)
			{
				sql.append("'S'");
			}else{
				sql.append("'F'");
			}
			
			if(!"admin".equals(user.getUserId())) sql.append(" and user_id='"+quote(user.getUserId())+"'");
			if(!"".equals(sent_date)) sql.append(" and sent_date between to_timestamp('"+
					startTime+"','YYYYMMDDHH24MISS') and to_timestamp('"+endTime+
					"','YYYYMMDDHH24MISS')");
			if(!"".equals(tel))
			{
				tel = msgAddrBook.findAddrTel(tel,msgAddrBook);
				if(tel.indexOf("'@'")!=-1) 
				{
					sql.append(" and recipient in("+quoteList(tel)+")");
				}
				else 
				{
					sql.append(" and recipient like '%"+tel.replace("'", "''")+"%'");
				}
			}
			
			if(!"".equals(txtcontent)) sql.append(" and user_id like '%"+txtcontent.replace("'", "''")+"%'");
		}else
		{
			if(!"admin".equals(user.getUserId())) sql.append(" where type = 'I'");
			else sql.append(" where type = 'I'");
			if(!"".equals(sent_date)) sql.append(" and receive_date between to_timestamp('"
			+startTime+"','YYYYMMDDHH24MISS') and to_timestamp('"+endTime+
			"','YYYYMMDDHH24MISS')");
			if(!"".equals(tel))
			{
				tel = msgAddrBook.findAddrTel(tel,msgAddrBook);
				if(tel.indexOf("'@'")!=-1) sql.append(" and originator in("+quoteList(tel)+")");
				else sql.append(" and originator like '%"+tel.replace("'", "''")+"%'");
			}
		}
		
		if(!c.getKeyWord().isEmpty())
		{
			sql.append(" and text like '%"+c.getKeyWord().replace("'", "''")+"%'");
		}
		
		sql.append(" order by ");
		if(c.getType()!=3) sql.append("sent_date ");
		else sql.append("receive_date ");
		int order = c.getOrder();
		if(order==0)
		{
			sql.append("desc");
		}else
		{
			sql.append("asc");
		}
		
		List list  = new ArrayList();
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs=null;
		try
		{
			conn = DriverManager.getConnection(getProperty("url"), this.getDbUserName(), this.getDbPassword());
			stmt = conn.createStatement();
		
			rs = stmt.executeQuery(sql.toString());
					
			while(rs.next())
			{
				if(c.getType()!=3)
				{
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setName(msgAddrBook.findAddrName(rs.getString("recipient"),msgAddrBook));
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char)rs.getCharacterStream("status").read());
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					list.add(msg);
				}else
				{
					InMessage imsg = new InMessage();
					imsg.setId(rs.getLong("id"));
					imsg.setContent(rs.getString("text"));
					imsg.setGateway_id(rs.getString("gateway_id"));
					imsg.setType((char)rs.getCharacterStream("type").read());
					imsg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					imsg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					imsg.setName(msgAddrBook.findAddrName(rs.getString("originator"),msgAddrBook));
					imsg.setOriginator(rs.getString("originator"));
					list.add(imsg);
				}
			}
		}catch (Exception e)
		{
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		}finally
		{
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(conn!=null) conn.close();
		}
		
		return list;
	}


	/**
	 * Keeps at most one alert row per card id: an existing row for the id is deleted before the
	 * new one is inserted. Both statements run on the same connection with its default commit
	 * behaviour.
	 */
	@Override
	public boolean AddAlertInfoToDB(AlertInfo ai) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// An empty card number is logged and treated as done. A database error returns false.
		if(ai.getCCID()==null||"".equals(ai.getCCID()))
		{
			Logger.getInstance().logError("卡号为空！",null,"");
			return true;
		}
		Class.forName(getProperty("driver")).newInstance();
		Connection  conn=null;
		PreparedStatement S=null;
		ResultSet   rs=null;
		PreparedStatement ps=null;
		try
		{
			conn=DriverManager.getConnection(getProperty("url"), this.getDbUserName(),
					this.getDbPassword());
			String tableAlert = getProperty("tables.sms_alert");
			// Column names are double-quoted, so Oracle matches them case-sensitively, and the
			// table must have exactly these lower-case and mixed-case names, such as
			// "maxLimit_number".
			String sql0="select * from "+tableAlert+" where \"ccid_id\"=?";
			S=conn.prepareStatement(sql0);
			S.setString(1, ai.getCCID());
			rs = S.executeQuery();
			if(rs.next())
			{
				String sql1="delete from "+tableAlert
						            +" where \"ccid_id\" = ?";
				PreparedStatement ds=conn.prepareStatement(sql1);
				ds.setString(1, ai.getCCID());
				ds.executeUpdate();
				ds.close();
			}
			
			String sql = String.format("insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)",tableAlert);
			ps=conn.prepareStatement(sql);
			ps.setString(1, ai.getCCID());
			// The numeric fields are written as strings. getAlertInfoFromDB parses them back with
			// Integer.valueOf.
			ps.setString(2, String.valueOf(ai.getAlertNumber()));
			ps.setString(3, String.valueOf(ai.getSentNumber()));
			ps.setString(4, ai.getCallNumber());
			ps.setString(5, ai.getAlertMsg());
			ps.setString(6, String.valueOf(ai.getMaxLimitNumber()));
			// add_time is stamped with the server's current time at insert, not taken from the
			// AlertInfo.
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			Logger.getInstance().logError("数据库访问异常！", e,"");
			return false;
		} finally
		{
			// Each resource is closed only if it is still open. A failure while closing is logged
			// but does not change the value returned.
			try {
				if((rs!=null)&&!rs.isClosed())
				{
					rs.close();
					rs=null;
				}
				if((ps!=null)&&!ps.isClosed())
				{
					ps.close();
					ps=null;
				}
				if((S != null)&&!S.isClosed())
				{
					S.close();
					S = null;
				}
				if((conn != null)&&!conn.isClosed())
				{
					conn.close();
					conn = null;
				}
			} catch(Exception e) 
			{
				Logger.getInstance().logError("数据库资源释放异常！！", e,"");
			}
		}
		return true;
	}

	/**
	 * Returns the stored alert for a card id. A new, unfilled AlertInfo is returned when the id is
	 * null or empty, when no row matches, or when the lookup fails; in the failure case the error
	 * is only logged.
	 */
	@Override
	public AlertInfo getAlertInfoFromDB(String ccid)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException,SQLException,
			IOException {
		AlertInfo ai = new AlertInfo();
		if(ccid ==null || "".equals(ccid))
		{
			Logger.getInstance().logError("卡号为空！",null,"");
			return ai;
		}
		Class.forName(getProperty("driver")).newInstance();
		Connection  conn=null;
		PreparedStatement S=null;
		ResultSet   rs=null;
		try
		{
			conn=DriverManager.getConnection(getProperty("url"), this.getDbUserName(),
					this.getDbPassword());
			
			String tableAlert = getProperty("tables.sms_alert");
			String sql="select * from "+tableAlert+" where \"ccid_id\" = ?";
			S=conn.prepareStatement(sql);
			S.setString(1, ccid);
			rs = S.executeQuery();
			if(rs.next())
			{
				ai.setCCID(rs.getString("ccid_id"));
				// A stored value that is not an integer makes Integer.valueOf throw. The catch
				// below logs the error, and ai is returned with the fields that were set before
				// that point.
				ai.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
				ai.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
				ai.setCallNumber(rs.getString("call_number"));
				ai.setAlertMsg(rs.getString("alert_msg"));
				ai.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
			}
		}catch (Exception e) {
			Logger.getInstance().logError("数据库访问异常！", e,"");
		}
		finally {
			try {
				if((rs != null)&&!rs.isClosed())
				{
					rs.close();
					rs = null;
				}
				if((S != null)&&!S.isClosed())
				{
					S.close();
					S = null;
				}
				if((conn != null)&&!conn.isClosed())
				{
					conn.close();
					conn = null;
				}
			} catch(Exception e) {
				Logger.getInstance().logError("数据库资源释放异常！！", e,"");
			}
		}
		return ai;
	}
	
	/**
	 * Builds, but does not run, a query for the newest count incoming messages. The filter comes
	 * from the inherited GenerateRecvSQL, the rows are ordered by id descending inside the
	 * subquery, and ROWNUM is applied outside it. For example, a count of 50 yields the 50 highest
	 * ids.
	 */
	@Override
	public String getHttpReceiveApiSQL(String originator,int count)
	{
		String sql = "select a.id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from "+getProperty("tables.sms_in");
		sql+=GenerateRecvSQL(originator);
		sql+=" order by id desc) a where ROWNUM<= "+count;
		return sql;
	}
	/**
	 * This variant passes start to GenerateRecvSQL and orders by id ascending, so ROWNUM keeps the
	 * lowest count ids that match that filter.
	 */
	@Override
	public String getHttpReceiveApiSQL(String originator,int count,int start)
	{
		String sql = "select a.id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from "+getProperty("tables.sms_in");
		sql+=GenerateRecvSQL(originator,start);
		sql+=" order by id asc) a where ROWNUM<= "+count;
		return sql;
	}

	/**
	 * Doubles each single quote so that the value can sit inside a quoted SQL literal. For
	 * example, O'Brien becomes O''Brien, and a null value becomes the text "null".
	 */
	private static String quote(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Splits on commas, trims each item, strips one enclosing pair of quotes when present, then
	 * re-quotes the item with quote. For example, " '135', 136" becomes '135','136'. An empty
	 * input yields a single empty literal, ''.
	 */
	private static String quoteList(String list)
	{
		StringBuilder sb = new StringBuilder();
		for(String item : list.split(","))
		{
			String v = item.trim();
			if(v.length()>=2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length()-1);
			if(sb.length()>0) sb.append(',');
			sb.append('\'').append(quote(v)).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Prints a fixed sample of the receive query text and does not touch the database.
	 */
	public static void main(String args[])
	{
		String sql = "select id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in  order by id desc) a where ROWNUM<= 5000";
		System.out.println(sql);
	}
}
