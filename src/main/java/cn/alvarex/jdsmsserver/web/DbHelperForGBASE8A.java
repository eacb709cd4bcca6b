/*
 * Implements the DbHelper data operations for the SMS web pages, using table names read through
 * getProperty and the `limit offset, size` row-paging syntax. Each method borrows a connection
 * from the ConnectionPool singleton and runs one or two statements. It maps result rows into User,
 * Record, OutMessage or InMessage objects and closes the result set, statement and connection in
 * finally. Paged methods all follow one pattern: fill the Page's data list with one page of rows,
 * then run a count query with the same filter to set totalNum and pageNum. The user id "admin"
 * sees every row, while any other user is limited by a user_id condition.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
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
 * Keeps no fields of its own; the constructor stores its configuration and database id in the
 * inherited props and dbid fields.
 */
public class DbHelperForGBASE8A extends DbHelper {

	/**
	 * 修改sms_out的默认网关字段
	 */
	@Override
	public boolean modifySendTable(String gatewayId)
	{
		// Sets the column default for gateway_id on the configured sms_out table, so rows inserted
		// later without a gateway id get this one.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();			
			conn.setAutoCommit(false);
			
			//修改默认网关
			String SQL = "alter table %s alter gateway_id set default '" + escapeSql(gatewayId) + "'";
			// The gateway id is inserted into the SQL text before String.format runs, so only the
			// single %s placeholder receives the table name. A gateway id of ab'c becomes the
			// literal 'ab''c'.
			ps = conn.prepareStatement(String.format(SQL, this.getProperty("tables.sms_out")));			
			ps.executeUpdate();
			
			//关闭句柄
			DbUtils.close(ps);
				
			// True is returned only after the ALTER statement has executed; any exception in the
			// try skips this line and reaches the false at the end.
			return true;
		} catch (Exception e)
		{
		} finally {
			// closeQuietly hands the connection back without letting an error on close replace the
			// method's return value.
			DbUtils.closeQuietly(conn);		
		}
		
		return false;
	}
	
	/**
	 * 获取所有用户
	 * @param pageIndex 当前页码
	 * @return Page
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException 
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		
		try {			
			conn = ConnectionPool.getInstance().getConnection();			
			
			stmt = conn.createStatement();		
			// %begin% and %size% are placeholders that are replaced in the text below rather than
			// bound as parameters. The 'admin' row is excluded both here and in the count query,
			// so the page numbers and totals agree.
			String SQL = "select * from " + this.getProperty("tables.sms_user") +
					" where user_id <> 'admin' order by user_id limit %begin% , %size%";		
			page.setPageIndex(pageIndex);
			// Offset is (pageIndex - 1) * pageSize4User. For example, page 3 with a size of 10
			// gives "limit 20 , 10", which is rows 21 to 30.
			rs = stmt.executeQuery(SQL.replaceAll("%begin%", (page.getPageIndex()-1)*page.getPageSize4User()+"").
					                  replaceAll("%size%", page.getPageSize4User()+""));
			ArrayList data = page.getData();
			
			while(rs.next())
			{
				User u = new User();
				u.setUserId(rs.getString("user_id"));
				u.setPassword(rs.getString("password"));
				u.setUserDesc(rs.getString("user_desc"));
		        u.setSurplusNumber(rs.getInt("surplus_number"));
		        u.setFlag(rs.getInt("flag"));
		        data.add(u);
			}
			//get total	
			SQL = "select count(1) as toatlnum from " + this.getProperty("tables.sms_user") +
					" where user_id <> 'admin'";
			// The same Statement is reused, and under JDBC this closes the result set of the page
			// query before the count result is read.
			rs = stmt.executeQuery(SQL);
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));				
				// Ceiling division: 25 users with a page size of 10 gives 25 % 10 = 5, so 25/10 +
				// 1 = 3 pages, while 20 users give exactly 2 pages.
				if(page.getTotalNum() % page.getPageSize4User() == 0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
				}
			}
		} catch(Exception ex)
		{
		}finally{
			// Resources are closed in the reverse order of opening: result set, statement, then
			// connection.
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}
		
		return page;
		
	}
	
	
	/**
	 * 获取所有充值记录
	 * @param userId 用户id
	 * @param pageIndex 当前页码
	 * @return Page
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public Page getAddRecordList(String userId,int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String SQL = "";
		String where = "";
		// A null userId lists recharge records for all users, newest add_time first. Otherwise
		// user_id is bound as the single ? parameter in both this query and the count query.
		if(userId == null)
		{
			SQL = "select * from " + this.getProperty("tables.sms_record") +
					 " " + where + " order by add_time desc limit %begin% , %size%";
		}else{
			SQL = "select * from " + this.getProperty("tables.sms_record") +
					" where user_id =? order by add_time desc limit %begin% , %size%";
		}
		
		Page page = new Page();
		
		try {			
			conn = ConnectionPool.getInstance().getConnection();			
			page.setPageIndex(pageIndex);
			// The paging numbers are put into the text before prepareStatement, so the only bound
			// parameter is the optional user id.
			stmt = conn.prepareStatement(SQL.replaceAll("%begin%", (page.getPageIndex()-1)*page.getPageSize4User()+"").
					                  replaceAll("%size%", page.getPageSize4User()+""));
			if(userId != null)
			{
				stmt.setString(1, userId);
			}
			rs = stmt.executeQuery();
			ArrayList data = page.getData();
			
			while(rs.next())
			{
				Record r = new Record();
				r.setRecordId(rs.getString("record_id"));
				r.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				r.setUserId(rs.getString("user_id"));
				r.setAddNumber(rs.getInt("add_number"));
		        data.add(r);
			}
			// The first result set and statement are closed here because the variables are
			// reassigned for the count query, and finally only closes the last ones.
			rs.close();
			stmt.close();
			//get total	
			SQL = "";
			if(userId == null)
			{
				SQL = "select count(1) as toatlnum from " + this.getProperty("tables.sms_record") + where;
			}else{
				SQL = "select count(1) as toatlnum from " + this.getProperty("tables.sms_record") + " where user_id=?";
			}
			// The count query uses the same user filter as the page query, so pageNum matches the
			// pages the list can show.
			stmt = conn.prepareStatement(SQL);
			if(userId != null)
			{
				stmt.setString(1, userId);
			}
			rs = stmt.executeQuery();
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));				
				if(page.getTotalNum() % page.getPageSize4User() == 0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
				}
			}
		} catch(Exception ex)
		{
		}finally{
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}
		
		return page;
		
	}
	
	/**
	 * Stores the configuration and the database id in the inherited fields used by the other
	 * DbHelper methods.
	 */
	public DbHelperForGBASE8A(PropertiesConfiguration props,String dbid)
	{
		this.props = props;
		this.dbid = dbid;
	}

	/**
	 * 获取待发信息
	 * @param pageIndex 当前页码
	 * @param user 用户对象
	 * @return Page
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex,User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		
		try {
			conn = ConnectionPool.getInstance().getConnection();			
				
			stmt = conn.createStatement();		
			// Lists queued messages in statuses U, Q and Z, oldest create_date first and, within
			// the same date, higher priority first. Z is the status cancelWaitMsg assigns, so
			// cancelled messages stay visible here until deleteCanceledMsg removes them.
			String SQL = "select * from " + this.getProperty("tables.sms_out") +
					" where status in ('U','Q','Z') order by create_date,priority desc limit %begin% , %size%";
			// For non-admin users the user id is written into the SQL literal after escapeSql
			// doubles its quotes and backslashes, because this path uses a plain Statement with no
			// bound parameters.
			if(!"admin".equals(user.getUserId()))
			{
				SQL = "select * from " + this.getProperty("tables.sms_out") + 
						" where status in ('U','Q','Z') and user_id='" + escapeSql(user.getUserId()) + "'" +  
						" order by create_date,priority desc limit %begin% , %size%" ;
			}
			page.setPageIndex(pageIndex);
			// Outgoing-message lists page by getPageSize, not the getPageSize4User used for users
			// and records.
			rs = stmt.executeQuery(SQL.replaceAll("%begin%", (page.getPageIndex()-1)*page.getPageSize()+"").
					                  replaceAll("%size%", page.getPageSize()+""));
			ArrayList data = page.getData();
			//获取该用户的通讯录
			UserAddrBook book = user.getAddrBook();
			while(rs.next())
			{
				OutMessage m = new OutMessage();
				m.setId(rs.getLong("id"));
				m.setContent(rs.getString("text"));
				m.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
				m.setGateway_id(rs.getString("gateway_id"));
				// The display name is looked up in the logged-in user's address book by the
				// recipient number.
				m.setName(book.findAddrName(rs.getString("recipient"),book));
				m.setRecipient(rs.getString("recipient"));
				// Only the first character of the status and type columns is read through the
				// character stream and stored as a char.
				m.setStatus((char)rs.getCharacterStream("status").read());				
				m.setType((char)rs.getCharacterStream("type").read());
				m.setWap_url(rs.getString("wap_url"));
		        data.add(m);
			}
			//get total
			SQL = "select count(1) as toatlnum from " + this.getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
			if(!"admin".equals(user.getUserId()))
			{
				SQL = "select count(1) as toatlnum from " + this.getProperty("tables.sms_out") + 
						" where status in ('U','Q','Z') and user_id='" + escapeSql(user.getUserId()) + "'" ;
			}
			// The count filter repeats the list filter, including the user_id condition for
			// non-admin users.
			rs = stmt.executeQuery(SQL);
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				
				if(page.getTotalNum() % page.getPageSize() == 0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
				}
			}
		} catch(Exception ex)
		{
		}finally{
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}
		
		return page;
	}
	
	/**
	 * 取消待发信息
	 * @param user 用户对象
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Connection conn = null;
		Statement stmt = null;
		
		try {
			conn = ConnectionPool.getInstance().getConnection();			
				
			stmt = conn.createStatement();
			// Moves every U or Q message to Z, or only the caller's own messages when the caller
			// is not admin. Rows already in other statuses are left unchanged.
			String SQL = "update " + this.getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
			//如果登陆用户不是管理员，则追加userId条件
			if(!"admin".equals(user.getUserId()))
			{
				SQL = "update " + this.getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id='" + escapeSql(user.getUserId()) + "'";
			}
			stmt.executeUpdate(SQL);
		} catch(Exception ex)
		{
			// SQLExceptions are rethrown as they are, and any other exception is wrapped, so
			// callers only need to handle SQLException.
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
		}finally{			
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}		
	}

	/**
	 * 删除取消的信息
	 * @param user 用户对象
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Connection conn = null;
		Statement stmt = null;
		
		try {
			conn = ConnectionPool.getInstance().getConnection();			
				
			stmt = conn.createStatement();
			// Deletes only rows in status Z, so queued messages must first be moved there by
			// cancelWaitMsg.
			String SQL = "delete from " + this.getProperty("tables.sms_out") + " where status in ('Z')";
			//如果登陆用户不是管理员，则追加userId条件
			if(!"admin".equals(user.getUserId()))
			{
				SQL = "delete from " + this.getProperty("tables.sms_out") + " where status in ('Z') and user_id='" + escapeSql(user.getUserId()) + "'";
			}
	
			stmt.executeUpdate(SQL);
		} catch(Exception ex)
		{
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
		}finally{			
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}		
	}

	/**
	 * 按条件查询信息
	 * @param condition 条件对象
	 * @param user 用户对象
	 * @return Page 
	 * @throws SQLException
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws IOException
	 */
	@Override
	public Page findMsgByCondition(Condition condition,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		//获取该用户的通讯录
		UserAddrBook book = user.getAddrBook();
		//取表单中时间数据
		String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
		// Null form fields become empty strings, so the checks below can treat "not given" and
		// "empty" the same way.
		String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
		Timestamp sendTimestamp = null;
		Timestamp endTimestamp = null;
		//取电话号码
		String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
		//取发件人
		String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent().trim();
		//取关键字
		String keyWord = condition.getKeyWord() == null ? "" : condition.getKeyWord().trim();
		
		//验证表单中的日期格式并设置Timestamp，任一日期无效则不按日期过滤
		if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}"))
		{
			 // Both yyyy-MM-dd and yyyyMMdd become 14 digits. The start gets time 000000 and the
			 // end gets 235959 below, so the range covers the whole final day.
			 sendDate = sendDate.replaceAll("-", "") + "000000";
			 try {
				 sendTimestamp = DateFromString(sendDate);
			 }catch(Exception ex)
			 {
				 sendDate = "";
			 }
		}else{
			sendDate = "";
		}
		
		if(endDate.matches("\\d{4}-\\d{2}-\\d{2}") || endDate.matches("\\d{8}"))
		{
			 endDate = endDate.replaceAll("-", "") + "235959";
			 try {
				 endTimestamp = DateFromString(endDate);
			 }catch(Exception ex)
			 {
				 // Only sendDate is tested when the date filter is added, so clearing sendDate
				 // here is what turns date filtering off when the end date is not valid.
				 sendDate = "";
			 }
		}else{
			sendDate = "";
		}
		
		//设置查询语句		
		StringBuffer  SQL = new StringBuffer();
		List<String> params = new ArrayList<String>();
		SQL.append("select * from ");
		// Type 3 searches the incoming-message table; every other type searches the outgoing
		// table.
		if(condition.getType() == 3)
		{
			SQL.append(this.getProperty("tables.sms_in"));
			
		}else{
			SQL.append(this.getProperty("tables.sms_out"));
		}		
	
		if(condition.getType() != 3)
		{
			SQL.append(" where status = ");
			// Type 1 selects sent messages (status S); any other outgoing type selects status F.
			if(condition.getType() == 1)
			{
				SQL.append("'S'");
			}else{
				SQL.append("'F'");
			}
			
			if(!"admin".equals(user.getUserId()))
			{
				SQL.append(" and user_id=?");
				params.add(user.getUserId());
			}
			
			if(!"".equals(sendDate))
			{
				// The two Timestamps are written as quoted literals using Timestamp.toString,
				// which gives the form yyyy-mm-dd hh:mm:ss.fffffffff.
				SQL.append(" and sent_date between '" + sendTimestamp + "' and '" + endTimestamp + "'");
			}
			if(!"".equals(telephone))
			{
				// If the address-book result contains the text '@' with its quotes, it is put into
				// an IN list as is. Otherwise it is bound as a substring LIKE pattern on the
				// recipient.
				String tel = book.findAddrTel(telephone,book);
				if(tel.indexOf("'@'") != -1)
				{
					SQL.append(" and recipient in(" + tel + ")");
				}else{
					SQL.append(" and recipient like ?");
					params.add("%" + tel + "%");
				}
			}
			if(!"".equals(sendContent))
			{
				// The sender field filters on user_id, so a non-admin search that also names a
				// sender adds two user_id conditions.
				SQL.append(" and user_id=?");
				params.add(sendContent);
			}
		}else{				
			if(!"admin".equals(user.getUserId()))
			{
				SQL.append(" where type = 'I'");
			}else{
				SQL.append(" where type = 'I'");
			}
			if(!"".equals(sendDate))
			{
				SQL.append(" and receive_date between '" + sendTimestamp + "' and '" + endTimestamp + "'");
			}
			if(!"".equals(telephone))
			{
				String tel =  book.findAddrTel(telephone,book);
				if(tel.indexOf("'@'") != -1)
				{
					SQL.append(" and originator in(" + tel + ")");
				}else{
					SQL.append(" and originator like ?");
					params.add("%" + tel + "%");
				}
			}
		}
		// The keyword filter is added after the table-specific conditions and applies to the text
		// column of either table.
		if(!"".equals(keyWord))
		{
			SQL.append(" and text like ?");
			params.add("%" + keyWord + "%");
		}
	
		// The count query is copied before ORDER BY and LIMIT are added, so it has the same WHERE
		// text and the same ? placeholders as the page query. The first '*' is the one from
		// "select *", which is replaced by the count expression.
		StringBuffer rowNumSQL = new StringBuffer(SQL.toString());
		int index = rowNumSQL.indexOf("*");
		rowNumSQL.replace(index, index+1, "count(1) as totalnum");
		
		SQL.append(" order by ");		
		if(condition.getType() != 3)
		{
			SQL.append("sent_date ");
		}else{
			SQL.append("receive_date ");
		}		
		if(condition.getOrder() == 0)
		{
			SQL.append("desc");
		}else{
			SQL.append("asc");
		}
		if(condition.getType() != 3)
		{
			// Outgoing rows with the same sent_date are further ordered by user_id descending.
			SQL.append(",user_id desc ");
		}
	
		Page page = new Page();
		page.setPageIndex(condition.getPageIndex());
		
		// With pageIndex 2 and a page size of 20, this appends " limit 20,20".
		SQL.append(" limit " + (condition.getPageIndex()-1)*page.getPageSize() + "," + page.getPageSize());
		ArrayList data = page.getData();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			
			stmt = conn.prepareStatement(SQL.toString());
			for(int i = 0; i < params.size(); i++)
			{
				// Parameters are bound in the order they were added to params, which matches the
				// order of the ? marks appended above.
				stmt.setString(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				// The row type follows condition.getType(): OutMessage for the outgoing table and
				// InMessage for the incoming one. For outgoing rows, sent_date fills createTime.
				if(condition.getType() != 3)
				{
					OutMessage m = new OutMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setName(book.findAddrName(rs.getString("recipient"),book));
					m.setRecipient(rs.getString("recipient"));
					m.setStatus((char)rs.getCharacterStream("status").read());				
					m.setType((char)rs.getCharacterStream("type").read());
					m.setWap_url(rs.getString("wap_url"));					
					m.setUserId(rs.getString("user_id"));
			        data.add(m);
				}else{
					InMessage inm = new InMessage();
					inm.setId(rs.getLong("id"));
					inm.setContent(rs.getString("text"));					
					inm.setGateway_id(rs.getString("gateway_id"));
					inm.setType((char)rs.getCharacterStream("type").read());
					inm.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					inm.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					inm.setName(book.findAddrName(rs.getString("originator"),book));
					inm.setOriginator(rs.getString("originator"));
					data.add(inm);
				}
			}
			// The page query is closed before the count statement replaces the variables.
			rs.close();
			stmt.close();
			//get the total row.
			stmt = conn.prepareStatement(rowNumSQL.toString());
			// The count query is given the same parameter list, which works because it has the
			// same ? marks in the same order.
			for(int i = 0; i < params.size(); i++)
			{
				stmt.setString(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				
				if(page.getTotalNum() % page.getPageSize() == 0)
				{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
				}
			}
	
		}catch(Exception ex)
		{
		}finally{
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}
		
		return page;		
	}
	
	/**
	 * 按条件查询信息
	 * @param condition 条件对象
	 * @param user 用户对象
	 * @return List 
	 * @throws SQLException
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws ClassNotFoundException 
	 * @throws IOException
	 */
	@Override
	public List findAllMsgByCondition(Condition condition,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		//获取该用户的通讯录
		UserAddrBook book = user.getAddrBook();
		//取表单中时间数据
		String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
		String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
		Timestamp sendTimestamp = null;
		Timestamp endTimestamp = null;
		//取电话号码
		String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
		//取发件人
		String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent().trim();
		//取关键字
		String keyWord = condition.getKeyWord() == null ? "" : condition.getKeyWord().trim();
		
		//验证表单中的日期格式并设置Timestamp，任一日期无效则不按日期过滤
		if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}"))
		{
			 sendDate = sendDate.replaceAll("-", "") + "000000";
			 try {
				 sendTimestamp = DateFromString(sendDate);
			 }catch(Exception ex)
			 {
				 sendDate = "";
			 }
		}else{
			sendDate = "";
		}
		
		if(endDate.matches("\\d{4}-\\d{2}-\\d{2}") || endDate.matches("\\d{8}"))
		{
			 endDate = endDate.replaceAll("-", "") + "235959";
			 try {
				 endTimestamp = DateFromString(endDate);
			 }catch(Exception ex)
			 {
				 sendDate = "";
			 }
		}else{
			sendDate = "";
		}
		
		//设置查询语句		
		StringBuffer  SQL = new StringBuffer();
		List<String> params = new ArrayList<String>();
		SQL.append("select * from ");
		if(condition.getType() == 3)
		{
			SQL.append(this.getProperty("tables.sms_in"));
			
		}else{
			SQL.append(this.getProperty("tables.sms_out"));
		}		
	
		if(condition.getType() != 3)
		{
			SQL.append(" where status = ");
			if(condition.getType() == 1)
			{
				SQL.append("'S'");
			}else{
				SQL.append("'F'");
			}
			
			if(!"admin".equals(user.getUserId()))
			{
				SQL.append(" and user_id=?");
				params.add(user.getUserId());
			}
			
			if(!"".equals(sendDate))
			{
				SQL.append(" and sent_date between '" + sendTimestamp + "' and '" + endTimestamp + "'");
			}
			if(!"".equals(telephone))
			{
				String tel = book.findAddrTel(telephone,book);
				if(tel.indexOf("'@'") != -1)
				{
					SQL.append(" and recipient in(" + tel + ")");
				}else{
					SQL.append(" and recipient like ?");
					params.add("%" + tel + "%");
				}
			}
			if(!"".equals(sendContent))
			{
				SQL.append(" and user_id=?");
				params.add(sendContent);
			}
		}else{				
			if(!"admin".equals(user.getUserId()))
			{
				SQL.append(" where type = 'I'");
			}else{
				SQL.append(" where type = 'I'");
			}
			if(!"".equals(sendDate))
			{
				SQL.append(" and receive_date between '" + sendTimestamp + "' and '" + endTimestamp + "'");
			}
			if(!"".equals(telephone))
			{
				String tel =  book.findAddrTel(telephone,book);
				if(tel.indexOf("'@'") != -1)
				{
					SQL.append(" and originator in(" + tel + ")");
				}else{
					SQL.append(" and originator like ?");
					params.add("%" + tel + "%");
				}
			}
		}
		if(!"".equals(keyWord))
		{
			SQL.append(" and text like ?");
			params.add("%" + keyWord + "%");
		}
	
		SQL.append(" order by ");		
		if(condition.getType() != 3)
		{
			SQL.append("sent_date ");
		}else{
			SQL.append("receive_date ");
		}		
		if(condition.getOrder() == 0)
		{
			SQL.append("desc");
		}else{
			SQL.append("asc");
		}
		if(condition.getType() != 3)
		{
			SQL.append(",user_id desc ");
		}
	   
		// Builds the same filters and ordering as findMsgByCondition but with no LIMIT and no
		// count query, so every matching row is returned in one list.
		List dataList = new ArrayList();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			
			stmt = conn.prepareStatement(SQL.toString());
			for(int i = 0; i < params.size(); i++)
			{
				stmt.setString(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage m = new OutMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setName(book.findAddrName(rs.getString("recipient"), book));
					m.setRecipient(rs.getString("recipient"));
					m.setStatus((char) rs.getCharacterStream("status").read());
					m.setType((char) rs.getCharacterStream("type").read());
					m.setWap_url(rs.getString("wap_url"));
					m.setUserId(rs.getString("user_id"));
					dataList.add(m);
				} else {
					InMessage inm = new InMessage();
					inm.setId(rs.getLong("id"));
					inm.setContent(rs.getString("text"));
					inm.setGateway_id(rs.getString("gateway_id"));
					inm.setType((char) rs.getCharacterStream("type").read());
					inm.setMsgDate(DateFormat(rs
							.getTimestamp("message_date")));
					inm.setRecvDate(DateFormat(rs
							.getTimestamp("receive_date")));
					inm.setName(book.findAddrName(rs
							.getString("originator"), book));
					inm.setOriginator(rs.getString("originator"));
					dataList.add(inm);
				}
			}
	
		}catch(Exception ex)
		{
			// Unlike the paged search, failures reach the caller, always as a SQLException.
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
		}finally{
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
			if (conn!=null) {
				conn.close();
			}
		}
		
		return dataList;		
	}

	/**
	 * Returns SQL text only and does not run it: the fixed incoming-message columns, followed by
	 * the filter text from GenerateRecvSQL, newest id first, at most limit rows.
	 */
	@Override
	public String getHttpReceiveApiSQL(String originator, int limit) {
		String SQL = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " +
				" from " + this.getProperty("tables.sms_in");
		SQL += this.GenerateRecvSQL(originator);
		SQL += " order by id desc limit 0,"+limit;
		return SQL;
	}
	
	/**
	 * Uses the filter text from GenerateRecvSQL built from both the originator and id, and sorts
	 * ascending by id, so the lowest matching ids come first, up to limit rows.
	 */
	@Override
	public String getHttpReceiveApiSQL(String originator, int limit, int id) {
		String SQL = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " +
				" from " + this.getProperty("tables.sms_in");
		SQL += this.GenerateRecvSQL(originator,id);
		SQL += " order by id asc limit 0,"+limit;
		return SQL;
	}
	
	/**
	 * Doubles each backslash and each single quote so the value can sit inside a quoted SQL
	 * literal; for example a'b\c becomes a''b\\c. Null input returns null.
	 */
	private static String escapeSql(String s)
	{
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Prints a fixed example of the receive query for a table named smsserver_in with a limit of
	 * 5000.
	 */
	public static void main(String[] args)
	{
		System.out.println("select id,originator,message_date,text,encoding,gateway_id,type,receive_date " +
				" from " + "smsserver_in" + " order by id desc limit 0,5000");
	}
}
