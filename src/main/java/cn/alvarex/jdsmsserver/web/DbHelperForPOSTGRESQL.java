/*
 * Implements the PostgreSQL side of the SMS web server's data access by overriding DbHelper. Each
 * method loads the configured JDBC driver, opens its own connection from the url and credentials,
 * runs its statements and closes them in finally, so no connection or state is shared between
 * calls. Table names come from configuration keys such as tables.sms_out. Paging uses
 * limit/offset, with the offset taken from a one-based page index and the page count from a second
 * count query. The admin user id sees every user's rows, other users only their own, and message
 * searches map rows into OutMessage or InMessage, naming numbers through the user's address book.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * Keeps no state of its own; the constructor sets the props and dbid fields inherited from
 * DbHelper, and every method reads settings through getProperty.
 */
public class DbHelperForPOSTGRESQL extends DbHelper{

	/**
	 * Both values are kept as given; this class never checks them for null.
	 */
	public DbHelperForPOSTGRESQL(PropertiesConfiguration p, String dbid) {
		this.props = p;
		this.dbid = dbid;
	}
	
	@Override
	public Page<User> getUserList(int pageNo)
	throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Loading the driver class registers it with DriverManager before getConnection is called;
		// a wrong driver name ends the method with ClassNotFoundException before any connection is
		// opened.
		Class.forName(getProperty("driver")).newInstance();
		// The %size% and %begin% markers are plain text, filled in by the replaceAll calls below
		// rather than bound as parameters; the admin account is always left out of the list.
		String sql =  "select * from " + getProperty("tables.sms_user") + 
		" where user_id <> 'admin' order by user_id limit %size% offset  %begin%";
		Page<User> page = new Page<User>();
		page.setPageIndex(pageNo);
		// The offset is (pageIndex - 1) * pageSize4User, so with a page size of 10, page 3 reads
		// rows 21 to 30 using offset 20 and limit 10.
		sql = sql.replaceAll("%begin%", ""+(page.getPageIndex()-1)*page.getPageSize4User())
		         .replaceAll("%size%", ""+page.getPageSize4User());
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			List<User> list = page.getData();
			while (rs.next()) {
				User user = new User();
				user.setUserId(rs.getString("user_id"));
				user.setPassword(rs.getString("password"));
				user.setUserDesc(rs.getString("user_desc"));
				user.setSurplusNumber(rs.getInt("surplus_number"));
				user.setFlag(rs.getInt("flag"));
				list.add(user);
			}
			// The count uses the same admin exclusion as the list, so the total and the page count
			// describe the same set of rows.
			rs = stmt.executeQuery("select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'");
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				// The page count rounds up: with a page size of 10, 25 users give 3 pages, 20
				// users give 2 and 0 users give 0.
				if (page.getTotalNum()%(long)page.getPageSize4User() == 0)
	            {
	                page.setPageNum((int)(page.getTotalNum()/(long)page.getPageSize4User()));
	            }
			    else {
	                page.setPageNum((int)(page.getTotalNum()/(long)page.getPageSize4User() + 1));
	            }
			}
		} catch (Exception e) {
			//TODO maybe should log
		}finally {
			// Reached after the catch above, which discards any exception, so the caller gets the
			// page with whatever rows were read before the failure; resources are closed in result
			// set, statement, connection order.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}
	
	@Override
	public boolean modifySendTable(String sid) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			Class.forName(getProperty("driver")).newInstance();
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			// Auto-commit is switched off so the change takes effect only when commit is reached;
			// if an exception comes first, the method returns false without reaching commit.
			conn.setAutoCommit(false);
			// The value is formatted into the statement text with every single quote doubled, so
			// an input of a'b becomes the literal 'a''b'; a null sid throws inside the try and
			// yields false.
			pstmt = conn.prepareStatement(String.format("alter table %s alter gateway_id set default '%s'", getProperty("tables.sms_out"), sid.replace("'", "''")));
			pstmt.executeUpdate();
			conn.commit();
			DbUtils.close(pstmt);
		} catch (Exception e) {
			return false;
		}  finally {
			// closeQuietly discards close errors, so they never change the returned value.
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	@Override
	public Page<Record> getAddRecordList(String userId, int pageNo)
	throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Class.forName(getProperty("driver")).newInstance();
		String del = "";
		String sql = "";
		if(userId == null)
		{
			// del is empty here, so nothing is added between the table name and the order by.
			sql =  "select * from " + getProperty("tables.sms_record") + " " + del +" order by add_time desc limit %size% offset %begin%";
		}else{
			sql =  "select * from " + getProperty("tables.sms_record") + " where user_id = ? order by add_time desc limit %size% offset %begin%";
		}
		Page<Record> page = new Page<Record>();
		page.setPageIndex(pageNo);
		// The same offset arithmetic as getUserList, so page 2 with a page size of 10 uses offset
		// 10.
		sql = sql.replaceAll("%begin%", ""+(page.getPageIndex()-1)*page.getPageSize4User())
		         .replaceAll("%size%", ""+page.getPageSize4User());
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			PreparedStatement pstmt = conn.prepareStatement(sql);
			// stmt always points at the statement currently open, so the finally block closes
			// whichever one was created last.
			stmt = pstmt;
			if (userId != null) {
				pstmt.setString(1, userId);
			}
			rs = pstmt.executeQuery();
			List<Record> list = page.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				list.add(record);
			}
			del = "";
			String sql2 = "";
			if(userId == null)
			{
				sql2 = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + del;
			}
			else{
				sql2 = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + " where user_id=?";
			}
			// The first result set and statement are closed before stmt is pointed at the count
			// statement, because after the reassignment the finally block can only reach the newer
			// one.
			rs.close();
			stmt.close();
			PreparedStatement countStmt = conn.prepareStatement(sql2);
			stmt = countStmt;
			if (userId != null) {
				countStmt.setString(1, userId);
			}
			rs = countStmt.executeQuery();
			if(rs.next())
			{
				page.setTotalNum(rs.getLong(1));
				// Rounds up in the same way as getUserList: 11 records with a page size of 10 give
				// 2 pages.
				if (page.getTotalNum()%(long)page.getPageSize4User() == 0)
	            {
	                page.setPageNum((int)(page.getTotalNum()/(long)page.getPageSize4User()));
	            }
			    else {
	                page.setPageNum((int)(page.getTotalNum()/(long)page.getPageSize4User() + 1));
	            }
			}
		} catch (Exception e) {
			//TODO maybe should log
		}finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}
	
	 @Override
	 public Page<OutMessage> waitForSendMsgList(int pageNo, User user)
	   throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException
	 {
	   Connection conn = null;
	   Statement stmt = null;
	   ResultSet rs = null;
	   Class.forName(getProperty("driver")).newInstance();
	   String sql = "";
	   // Status U, Q and Z rows count as waiting here; the admin sees all of them, other users
	   // only rows with their own user_id, ordered by create_date and then by descending priority.
	   if("admin".equals(user.getUserId())){
		   sql =  "select * from " + getProperty("tables.sms_out") + 
		   		" where status in ('U','Q','Z')" +
		   		" order by create_date,priority desc limit %size% offset %begin%";
	   }else{
		     sql =  "select * from " + getProperty("tables.sms_out") +
		     " where status in ('U','Q','Z') and user_id=?" +
		     " order by create_date,priority desc limit %size% offset %begin%";
	   }
	    Page<OutMessage> page = new Page<OutMessage>();
	    page.setPageIndex(pageNo);
	    // Uses getPageSize rather than getPageSize4User, so the message list and the user or
	    // record lists can have different page lengths.
	    sql = sql.replaceAll("%begin%", "" + (page.getPageIndex() - 1) * page.getPageSize()).replaceAll("%size%", ""+page.getPageSize());
	    try
	    {
	      conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
	      PreparedStatement pstmt = conn.prepareStatement(sql);
	      stmt = pstmt;
	      if (!"admin".equals(user.getUserId())) {
	        pstmt.setString(1, user.getUserId());
	      }
	      rs = pstmt.executeQuery();
	      List<OutMessage> list = page.getData();
	      UserAddrBook addrBook = user.getAddrBook();
	      while (rs.next())
	      {
	        OutMessage m = new OutMessage();
	        m.setId(rs.getLong("id"));
	        m.setContent(rs.getString("text"));
	        m.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
	        m.setGateway_id(rs.getString("gateway_id"));
	        // The recipient is looked up in the caller's address book so the page can show a name
	        // next to the raw number.
	        m.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
	        m.setRecipient(rs.getString("recipient"));
	        // Only the first character of the status and type columns is read from the character
	        // stream and stored as a char.
	        m.setStatus((char) rs.getCharacterStream("status").read());
	        m.setType((char) rs.getCharacterStream("type").read());
	        m.setWap_url(rs.getString("wap_url"));
	        list.add(m);
	      }
		  // The count uses the same status set and user filter as the list so that pageNum matches
		  // the rows above.
		  String sql2 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
		   if(!"admin".equals(user.getUserId())){
			   sql2 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id=?";
		   }
	 		rs.close();
	 		stmt.close();
	 		PreparedStatement countStmt = conn.prepareStatement(sql2);
	 		stmt = countStmt;
	 		if(!"admin".equals(user.getUserId())){
	 			countStmt.setString(1, user.getUserId());
	 		}
	 		rs = countStmt.executeQuery();
	 		if(rs.next())
	 		{
	 			page.setTotalNum(rs.getLong(1));
	 			// 45 waiting messages with a page size of 20 give 3 pages; exactly 40 would give
	 			// 2.
	 			if (page.getTotalNum() % page.getPageSize() == 0) {
	 				page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
	 			} else {
	 				page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
	 			}
			}
	    }
	    catch (Exception e)
	    {
	    }
	    finally
	    {
	      if (rs != null) {
	        rs.close();
	      }
	      if (stmt != null) {
	        stmt.close();
	      }
	      if (conn != null) {
	        conn.close();
	      }
	    }
	    return page;
	 }
	
	@Override
	public void cancelWaitMsg(User user)throws InstantiationException, IllegalAccessException, ClassNotFoundException,
	SQLException {
		Connection conn = null;
		Statement stmt = null;
		Class.forName(getProperty("driver")).newInstance();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z'"
					+ " where status in ('U','Q')";
			if(!"admin".equals(user.getUserId())){
				sql = "update " + getProperty("tables.sms_out") + " set status = 'Z'"
				+ " where status in ('U','Q') and user_id=?";
			}
			PreparedStatement pstmt = conn.prepareStatement(sql);
			stmt = pstmt;
			if(!"admin".equals(user.getUserId())){
				pstmt.setString(1, user.getUserId());
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
	
	@Override
	public void deleteCanceledMsg(User user)throws InstantiationException, IllegalAccessException, ClassNotFoundException,
	SQLException {
		Connection conn = null;
		Statement stmt = null;
		Class.forName(getProperty("driver")).newInstance();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
			if(!"admin".equals(user.getUserId())){
				sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z') and user_id=?";
			}
			PreparedStatement pstmt = conn.prepareStatement(sql);
			stmt = pstmt;
			if(!"admin".equals(user.getUserId())){
				pstmt.setString(1, user.getUserId());
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}
	
	@Override
	public Page findMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook addrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		// Null inputs become empty strings, so the matches and equals checks below work on every
		// input and an empty string means no filter.
		String beginDate = condition.getSendDate() == null ? "" : condition.getSendDate();
		Timestamp date1 = null;
		Timestamp date2 = null;
		String endDate2 = condition.getEndDate() == null ? "" : condition.getEndDate();
		String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
		String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent();
		String d3 = "";
		// Only yyyy-mm-dd or yyyymmdd are accepted; d3 doubles as the flag that the date range is
		// used and is cleared whenever either date is missing or fails to parse.
		if (beginDate.matches("\\d{4}-\\d{2}-\\d{2}") || beginDate.matches("\\d{8}")) {
			d3 = beginDate.replaceAll("-", "");
			// For example 2007-02-03 becomes 20070203, then 20070203000000, the start of that day,
			// before DateFromString parses it.
			d3 = d3 + "000000";
			try {
				date1 = DateFromString(d3);
			} catch (Exception e) {
				d3 = "";
			}
		}
		if (endDate2.matches("\\d{4}-\\d{2}-\\d{2}") || endDate2.matches("\\d{8}")) {
			String d = endDate2.replaceAll("-", "");
			// The end date is taken to the last second of its day, so 20070205 becomes
			// 20070205235959 and the range includes that whole day.
			String d2 = d + "235959";
			try {
				date2 = DateFromString(d2);
			} catch (Exception e) {
				d3 = "";
			}
		} else {
			// the date range filter needs both dates
			d3 = "";
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ");
		// Type 3 reads the incoming table, every other type the outgoing one; the received branch
		// filters on receive_date and originator instead of sent_date and recipient.
		if (condition.getType() == 3) {
			sql.append(getProperty("tables.sms_in"));
		} else {
			sql.append(getProperty("tables.sms_out"));
		}
		if (condition.getType() != 3) {
			sql.append(" where status = ");
			if (condition.getType() == 1) {
				sql.append("'S'");
			} else {
				sql.append("'F'");
			}
			if (!("admin".equals(user.getUserId()))) {
				// Non-admin users are limited to their own rows by inserting the user id as a
				// quoted literal with single quotes doubled.
				sql.append(" and user_id='" + user.getUserId().replace("'", "''") + "'");
			}// end of admin check
			if (!("".equals(d3))) {
				// The Timestamp values are written through their toString form, so the range reads
				// like between '2007-02-03 00:00:00.0' and '2007-02-05 23:59:59.0'.
				sql.append(" and sent_date between '" + date1 + "' and '" + date2 + "'");
			}
			if (!("".equals(telephone))) {
				String tel = addrBook.findAddrTel(telephone, addrBook);
				// When the text returned by findAddrTel contains the sequence '@' with its quotes,
				// it is inserted unchanged as an IN list; otherwise it is matched as a substring
				// of the column, with quotes doubled.
				if (tel.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + tel + ")");
				} else {
					sql.append(" and recipient like '%" + tel.replace("'", "''") + "%'");
				}
			}
			if (!("".equals(sendContent))) {
				// The sendContent value is matched as a substring of the user_id column.
				sql.append(" and user_id like '%" + sendContent.replace("'", "''") + "%'");
			}
		} else {
			if (!("admin".equals(user.getUserId()))) {
				sql.append(" where type = 'I'");
			} else {
				sql.append(" where type = 'I'");
			}
			if (!("".equals(d3))) {
				sql.append(" and receive_date between '" + date1 + "' and '" + date2 + "'");
			}
			if (!("".equals(telephone))) {
				String tel = addrBook.findAddrTel(telephone, addrBook);
				if (tel.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + tel + ")");
				} else {
					sql.append(" and originator like '%" + tel.replace("'", "''") + "%'");
				}
			}
		}
		// The keyword filter is appended for every type, after the table-specific conditions, so
		// it also narrows the count query built next.
		if (!condition.getKeyWord().isEmpty()) {
			sql.append(" and text like '%" + condition.getKeyWord().replace("'", "''") + "%'");
		}
		// The count query is copied before order by and limit are added, so it counts every
		// matching row rather than one page.
		StringBuffer countSql = new StringBuffer(sql.toString());
		// The first asterisk is always the one in the fixed select * prefix at index 7, so only
		// the column list is replaced and any asterisk in later filter text is left alone.
		int index = countSql.indexOf("*");
		countSql.replace(index, index + 1, "count(1) as totalnum");
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		if (condition.getOrder() == 0) {
			sql.append("desc");
		} else {
			sql.append("asc");
		}
		Page page = new Page();
		page.setPageIndex(condition.getPageIndex());
		// The offset uses the condition's page index: page 4 with a page size of 20 gives limit 20
		// offset 60.
		sql.append(" limit " + page.getPageSize() + " offset " + (condition.getPageIndex() - 1) * page.getPageSize());
		List list = page.getData();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				// Sent and failed rows become OutMessage with sent_date as their time and user_id
				// kept; received rows become InMessage carrying both message_date and receive_date
				// and named by originator.
				if (condition.getType() != 3) {
					OutMessage m = new OutMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
					m.setRecipient(rs.getString("recipient"));
					m.setStatus((char) rs.getCharacterStream("status").read());
					m.setType((char) rs.getCharacterStream("type").read());
					m.setWap_url(rs.getString("wap_url"));
					m.setUserId(rs.getString("user_id"));
					list.add(m);
				} else {
					InMessage m = new InMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setType((char) rs.getCharacterStream("type").read());
					m.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					m.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					m.setName(addrBook.findAddrName(rs.getString("originator"), addrBook));
					m.setOriginator(rs.getString("originator"));
					list.add(m);
				}
			}
			// The first result set is closed before the same Statement runs the count query.
			rs.close();
			rs = stmt.executeQuery(countSql.toString());
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				// 61 matches with a page size of 20 give 4 pages; 60 would give 3.
				if (page.getTotalNum() % (long) page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / (long) page.getPageSize()));
				} else {
					page.setPageNum((int) (page.getTotalNum() / (long) page.getPageSize() + 1));
				}
			}
		} catch (Exception e) {
			// TODO log

		} finally {
			// Any exception in the try block was discarded by the catch, so the caller gets the
			// page as far as it was filled.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}
	
	/**
	 * Runs the same filter as findMsgByCondition but without paging or a count, returning every
	 * matching message in one list; here failures are rethrown as an SQLException wrapping the
	 * cause.
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user)
	throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook addrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		String beginDate = condition.getSendDate() == null ? "" : condition.getSendDate();
		Timestamp date1 = null;
		Timestamp date2 = null;
		String endDate2 = condition.getEndDate() == null ? "" : condition.getEndDate();
		String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
		String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent();
		String d3 = "";
		// Date parsing follows findMsgByCondition: 20070203 becomes 20070203000000 and a missing
		// or unparsable end date clears d3, dropping the range.
		if (beginDate.matches("\\d{4}-\\d{2}-\\d{2}") || beginDate.matches("\\d{8}")) {
			d3 = beginDate.replaceAll("-", "");
			d3 = d3 + "000000";
			try {
				date1 = DateFromString(d3);
			} catch (Exception e) {
				d3 = "";
			}
		}
		if (endDate2.matches("\\d{4}-\\d{2}-\\d{2}") || endDate2.matches("\\d{8}")) {
			String d = endDate2.replaceAll("-", "");
			String d2 = d + "235959";
			try {
				date2 = DateFromString(d2);
			} catch (Exception e) {
				d3 = "";
			}
		} else {
			// the date range filter needs both dates
			d3 = "";
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ");
		if (condition.getType() == 3) {
			sql.append(getProperty("tables.sms_in"));
		} else {
			sql.append(getProperty("tables.sms_out"));
		}
		if (condition.getType() != 3) {
			sql.append(" where status = ");
			if (condition.getType() == 1) {
				sql.append("'S'");
			} else {
				sql.append("'F'");
			}
			if (!("admin".equals(user.getUserId()))) {
				sql.append(" and user_id='" + user.getUserId().replace("'", "''") + "'");
			}// end of admin check
			if (!("".equals(d3))) {
				sql.append(" and sent_date between '" + date1 + "' and '" + date2 + "'");
			}
			if (!("".equals(telephone))) {
				String tel = addrBook.findAddrTel(telephone, addrBook);
				if (tel.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + tel + ")");
				} else {
					sql.append(" and recipient like '%" + tel.replace("'", "''") + "%'");
				}
			}
			if (!("".equals(sendContent))) {
				sql.append(" and user_id like '%" + sendContent.replace("'", "''") + "%'");
			}
		} else {
			if (!("admin".equals(user.getUserId()))) {
				sql.append(" where type = 'I'");
			} else {
				sql.append(" where type = 'I'");
			}
			if (!("".equals(d3))) {
				sql.append(" and receive_date between '" + date1 + "' and '" + date2 + "'");
			}
			if (!("".equals(telephone))) {
				String tel = addrBook.findAddrTel(telephone, addrBook);
				if (tel.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + tel + ")");
				} else {
					sql.append(" and originator like '%" + tel.replace("'", "''") + "%'");
				}
			}
		}
		if (!condition.getKeyWord().isEmpty()) {
			sql.append(" and text like '%" + condition.getKeyWord().replace("'", "''") + "%'");
		}
		// No count copy is made here, because the full list carries its own size.
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		if (condition.getOrder() == 0) {
			sql.append("desc");
		} else {
			sql.append("asc");
		}
		// A new ArrayList is returned, empty when nothing matches.
		List list = new ArrayList();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage m = new OutMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
					m.setRecipient(rs.getString("recipient"));
					m.setStatus((char) rs.getCharacterStream("status").read());
					m.setType((char) rs.getCharacterStream("type").read());
					m.setWap_url(rs.getString("wap_url"));
					m.setUserId(rs.getString("user_id"));
					list.add(m);
				} else {
					InMessage m = new InMessage();
					m.setId(rs.getLong("id"));
					m.setContent(rs.getString("text"));
					m.setGateway_id(rs.getString("gateway_id"));
					m.setType((char) rs.getCharacterStream("type").read());
					m.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					m.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					m.setName(addrBook.findAddrName(rs.getString("originator"), addrBook));
					m.setOriginator(rs.getString("originator"));
					list.add(m);
				}
			}
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return list;
	}
	
	@Override
	public boolean AddAlertInfoToDB(AlertInfo info) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
				conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
				String ccid_Id = info.getCCID();
				String tbName = getProperty("tables.sms_alert");
				PreparedStatement query = conn.prepareStatement("select * from " + tbName + " where ccid_id = ?");
				stmt = query;
				query.setString(1, ccid_Id);
				rs = query.executeQuery();
				if (rs.next()) {
					pstmt = conn.prepareStatement("delete from " + tbName + " where ccid_id = ?");
					pstmt.setString(1, ccid_Id);
					pstmt.executeUpdate();
					pstmt.close();
				}
				pstmt = conn.prepareStatement(String
				.format("insert into %s (ccid_id,alert_number,sent_number,call_number,alert_msg,maxLimit_number,add_time) values(?,?,?,?,?,?,?)", tbName));
				pstmt.setString(1, info.getCCID());
				// Numeric fields are bound as strings through String.valueOf, and
				// getAlertInfoFromDB parses them back with Integer.valueOf.
				pstmt.setString(2, String.valueOf(info.getAlertNumber()));
				pstmt.setString(3, String.valueOf(info.getSentNumber()));
				pstmt.setString(4, info.getCallNumber());
				pstmt.setString(5, info.getAlertMsg());
				pstmt.setString(6, String.valueOf(info.getMaxLimitNumber()));
				// add_time is taken from the server clock at insert time, not from the AlertInfo.
				pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				pstmt.executeUpdate();
			}catch (Exception e) {
				//TODO maybe should log
				return false;
			}finally {
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
		return true;
	}
	
	@Override
	public AlertInfo getAlertInfoFromDB(String ccidId) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		AlertInfo info = new AlertInfo();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			String tbName = getProperty("tables.sms_alert");
			PreparedStatement query = conn.prepareStatement("select * from " + tbName + " where ccid_id = ?");
			stmt = query;
			query.setString(1, ccidId);
			rs = query.executeQuery();
			if (rs.next()) {
				info.setCCID(rs.getString("ccid_id"));
				// Integer.valueOf turns the stored text back into numbers; a non-numeric value
				// throws NumberFormatException, which the catch below absorbs.
				info.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
				info.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
				info.setCallNumber(rs.getString("call_number"));
				info.setAlertMsg(rs.getString("alert_msg"));
				info.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
			}
		} catch (Exception e) {
			//TODO maybe should log
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return info;
	}
	
	/**
	 * Prints sample results of the date patterns used by the condition searches, a string
	 * comparison and two sample receive queries; the class's other methods do not use it.
	 */
	public static void main(String[] args) throws ParseException {
		System.out.println("2007-02-03".matches("\\d{4}-\\d{2}-\\d{2}"));
		System.out.println("2007-02-03".replaceAll("-", ""));
		System.out.println("20070302".matches("\\d{8}"));
		System.out.println("25".compareTo("24"));
		String sql = "select originator,message_date,text,encoding,gateway_id,type  from smsserver_in order by id desc limit 5000";
		System.out.println(sql);
		sql = "select originator,message_date,text,encoding,gateway_id,type  from smsserver_in "
		+ " where gateway_id='modem1' ";
		sql += " order by id desc limit 5000";
		System.out.println(sql);
		
	}

	@Override
	public String getHttpReceiveApiSQL(String user, int limit)
	{
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from "+getProperty("tables.sms_in");
		sql +=GenerateRecvSQL(user);
		sql += " order by id desc limit " + limit;
		return sql;
	}
	
	@Override
	public String getHttpReceiveApiSQL(String user, int limit, int sms_id)
	{
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from "+getProperty("tables.sms_in");
		sql +=GenerateRecvSQL(user, sms_id);
		sql += " order by id asc limit " + limit;
		return sql;
	}

}
