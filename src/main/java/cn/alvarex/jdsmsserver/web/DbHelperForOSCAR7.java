/*
 * Reads and changes SMS server data in a database that supports ROWNUM and to_timestamp, using
 * table names taken from configuration keys such as tables.sms_out and tables.sms_in. Each public
 * method loads the configured driver, opens its own connection, runs one or two statements, and
 * closes the result set, statement and connection in that order. Paged reads share one pattern: an
 * inner ordered select numbered with ROWNUM, an outer filter on RN, then a count query with the
 * same filter that fills the total and page count. The user id admin sees every row, and any other
 * id is limited to rows carrying its user_id.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * Overrides the DbHelper queries with SQL for this database; its only state is the inherited props
 * and dbid fields set by the constructor.
 */
public class DbHelperForOSCAR7 extends DbHelper
{

	/**
	 * Stores the configuration and database id in inherited fields; no connection is made until a
	 * method runs.
	 */
	public DbHelperForOSCAR7(PropertiesConfiguration config, String dbid) {
		super();
		this.props = config;
		this.dbid = dbid;
	}

	/**
	 * Returns one page of messages still waiting (status U or Q) or cancelled (Z), ordered by
	 * create_date ascending and, within one date, by priority descending.
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex, User user)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// Loads and instantiates the configured JDBC driver class on every call, before
		// DriverManager is asked for a connection.
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page p = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			p.setPageIndex(pageIndex);
			// Numbers rows after ordering, so ROWNUM follows create_date and priority; with page 3
			// and a page size of 10 this keeps rows 1 to 30.
			String inSql = "select a.*,ROWNUM RN from (select * from "+getProperty("tables.sms_out")+" where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <="+p.getPageIndex()*p.getPageSize();
			// Non-admin users see only their own rows; single quotes in the id are doubled so it
			// stays inside the literal.
			if(!"admin".equals(user.getUserId())){
				inSql = "select a.*,ROWNUM RN from (select * from "
						+ getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeQuotes(user.getUserId()) + "'"
						+ " order by create_date,priority desc) a where ROWNUM <="
						+ (p.getPageIndex() * p.getPageSize());				
			}
			// Drops the rows of earlier pages: for page 3 and size 10, RN > 20 leaves rows 21 to
			// 30.
			rs = stmt.executeQuery("select * from (" + inSql + ") where RN>" + (p.getPageIndex() - 1) * p.getPageSize());
			ArrayList al = p.getData();
			// The address book turns each recipient number into a display name for the page.
			UserAddrBook addrBook = user.getAddrBook();
			while (rs.next()) {
				OutMessage out = new OutMessage();
				out.setId(rs.getLong("id"));
				out.setContent(rs.getString("text"));
				out.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
				out.setGateway_id(rs.getString("gateway_id"));
				out.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
				out.setRecipient(rs.getString("recipient"));
				out.setStatus((char) rs.getCharacterStream("status").read());
				out.setType((char) rs.getCharacterStream("type").read());
				out.setWap_url(rs.getString("wap_url"));
				al.add(out);
			}
			// The first result set is closed before the same statement runs the count query.
			rs.close();
			// The count uses the same status and user filter as the list, so the page count
			// matches what can be paged through.
			String sqlTotal = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
			if(!"admin".equals(user.getUserId())){
				sqlTotal = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeQuotes(user.getUserId()) + "'";
			}
			rs = stmt.executeQuery(sqlTotal);
			if (rs.next()) {
				p.setTotalNum(rs.getLong(1));
				// Page count is the ceiling of total over page size: 25 rows at size 10 gives 25 %
				// 10 = 5, so 2 + 1 = 3 pages, while 20 rows gives exactly 2.
				if (p.getTotalNum() % p.getPageSize() == 0)
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize()));
				else
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize() + 1));
			}
		} catch (Exception e) {
		} finally {
			// Closes in reverse order of opening; each close is skipped if that object was never
			// created.
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return p;
	}

	/**
	 * Marks waiting messages (U, Q) as cancelled (Z); they remain listed by waitForSendMsgList
	 * until deleteCanceledMsg removes them.
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
			if(!"admin".equals(user.getUserId())){
				sql = "update "
						+ getProperty("tables.sms_out")
						+ " set status = 'Z' where status in ('U','Q') and user_id='"
						+ escapeQuotes(user.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			// Rethrows so the caller sees the failure, while finally still closes the statement
			// and connection.
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Permanently deletes the cancelled (Z) messages of this user, or of all users for admin.
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
			if(!"admin".equals(user.getUserId())){
				sql = "delete from "
						+ getProperty("tables.sms_out")
						+ " where status in ('Z') and user_id='"
						+ escapeQuotes(user.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Searches one page of messages: type 3 reads the inbound table, type 1 reads sent (S)
	 * outbound rows, and any other type reads failed (F) outbound rows, filtered by date, phone
	 * and keyword, followed by a count of all matches.
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, IOException {
		UserAddrBook addrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page p = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			// Absent criteria become empty strings, so every later test is a plain comparison with
			// "".
			String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
			String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
			String sendDate_  = null;
			String endDate_ = null;
			String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
			String sendContent = condition.getSendContent() == null ? ""	: condition.getSendContent();
			String t = "";
			// Accepts a start date as yyyy-MM-dd, eight digits, or fourteen digits; any other form
			// leaves t empty and adds no date filter.
			if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")){
				try {
					// Removing dashes makes the yyyy-MM-dd form identical to the eight-digit form.
					t = sendDate.replaceAll("-", "");
					if(t.matches("\\d{14}")){
						String H = t.substring(8,10);
						String M =  t.substring(10,12);
						// These are string comparisons on two digits: an hour above "24" or a
						// minute above "59" is treated as "00", so hour "24" itself passes through
						// unchanged.
						if(H.compareTo("24")>0) H ="00";
						if(M.compareTo("59")>0) M="00";
						// widen the range to the whole day, hour or minute given
						if("00".equals(H)){
							// Hour 00 selects the whole day, from 000000 to 235959.
							t = t.substring(0,8)+"000000";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,8)+"235959";
						}else if("00".equals(M)){
							// Hour set but minute 00 selects the whole hour: a value ending 140000
							// gives the range 140000 to 145959.
							t = t.substring(0,10)+"0000";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,10)+"5959";
						}else {
							// Otherwise the range is the given minute, and the seconds are always
							// dropped: a value ending 143027 becomes 143000 to 143059.
							t = t.substring(0,12)+"00";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,12)+"59";
						}
					}else{
						// For an eight-digit start, the end is the eight-digit endDate if one was
						// given, otherwise the same day, so a start alone covers exactly one day.
						sendDate_ = t+"000000";
						endDate_ = (endDate.replaceAll("-", "").matches("\\d{8}") ? endDate.replaceAll("-", "") : t)+"235959";
					}
				} catch (Exception e) {
					// Clearing t on any parse failure drops the date filter rather than failing
					// the search.
					t = "";
				}
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			// The type decides both the table and, below, which date and party columns are
			// filtered.
			if (condition.getType() == 3) {
				sql.append(getProperty("tables.sms_in"));
			} else {
				sql.append(getProperty("tables.sms_out"));
			}
			if (condition.getType() != 3) {
				sql.append(" where status = ");
				if (condition.getType() == 1)
					sql.append("'S'");
				else
					sql.append("'F'");
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+escapeQuotes(user.getUserId())+"'");
				}
				// BETWEEN includes both bounds, so a row stamped exactly at the end of the range
				// is still found.
				if(!"".equals(t)){
					sql.append(" and sent_date between to_timestamp('"+sendDate_+"','YYYYMMDDHH24MISS') and to_timestamp('"+endDate_+"','YYYYMMDDHH24MISS')");
				}
				if(!"".equals(telephone)){
					// The phone criterion is first passed through the address book, which may turn
					// it into other text.
					String tel = addrBook.findAddrTel(telephone, addrBook);
					// If the lookup result contains '@' in single quotes, it is spliced verbatim
					// into an IN list; otherwise it is matched as a substring of the recipient.
					if(tel.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tel+")");
					}else{
						sql.append(" and recipient like '%"+escapeQuotes(tel)+"%'");
					}
				}
				if(!"".equals(sendContent)){
					sql.append(" and user_id like '%"+sendContent.replace("'", "''")+"%'");
				}
			}  else {
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
				}else{
					sql.append(" where type = 'I'");
				}
				if(!"".equals(t)){
					sql.append(" and receive_date between to_timestamp('"+sendDate_+"','YYYYMMDDHH24MISS') and to_timestamp('"+endDate_+"','YYYYMMDDHH24MISS')");
				}
				if(!"".equals(telephone)){
					String tel = addrBook.findAddrTel(telephone, addrBook);
					if(tel.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tel+")");
					}else{
						sql.append(" and originator like '%"+escapeQuotes(tel)+"%'");
					}
				}
			} 			
			// The keyword filter applies to both tables; getKeyWord must not return null here.
			if(!condition.getKeyWord().isEmpty()){
				sql.append(" and text like '%"+condition.getKeyWord().replace("'", "''")+"%'");
			}
			// The count query is copied before ORDER BY and paging are added, so it counts every
			// match rather than one page.
			StringBuffer sqlTo = new StringBuffer(sql.toString());
			// The first '*' is the one in "select *", because the table name and filters come
			// after it.
			int idx = sqlTo.indexOf("*");
			sqlTo.replace(idx, idx+1, "count(1) as totalnum");
			
			sql.append(" order by ");
			if (condition.getType() != 3)
				sql.append("sent_date ");
			else
				sql.append("receive_date ");
			// Order 0 gives newest first; any other value gives oldest first.
			if (condition.getOrder() == 0)
				sql.append("desc");
			else
				sql.append("asc");

			p.setPageIndex(condition.getPageIndex());
			// Wraps the ordered query in the same ROWNUM/RN paging used by waitForSendMsgList.
			sql.insert(0, "select * from (select a.*,ROWNUM RN from (");
			sql.append(")"+" a where ROWNUM<="+( p.getPageIndex() * p.getPageSize())+") where RN > "+(p.getPageIndex() - 1) * p.getPageSize());
			ArrayList al = p.getData();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				// Rows are mapped by type; for outbound rows the create time is taken from
				// sent_date here, not create_date.
				if (condition.getType() != 3) {
					OutMessage out = new OutMessage();
					out.setId(rs.getLong("id"));
					out.setContent(rs.getString("text"));
					out.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					out.setGateway_id(rs.getString("gateway_id"));
					out.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
					out.setRecipient(rs.getString("recipient"));
					out.setStatus((char) rs.getCharacterStream("status").read());
					out.setType((char) rs.getCharacterStream("type").read());
					out.setWap_url(rs.getString("wap_url"));
					out.setUserId(rs.getString("user_id"));
					al.add(out);
				} else {
					InMessage in = new InMessage();
					in.setId(rs.getLong("id"));
					in.setContent(rs.getString("text"));
					in.setGateway_id(rs.getString("gateway_id"));
					in.setType((char) rs.getCharacterStream("type").read());
					in.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					in.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					in.setName(addrBook.findAddrName(rs.getString("originator"), addrBook));
					in.setOriginator(rs.getString("originator"));
					
					al.add(in);
				}
			}
			rs.close();
			rs = stmt.executeQuery(sqlTo.toString());
			if (rs.next()) {
				p.setTotalNum(rs.getLong(1));
				if (p.getTotalNum() % p.getPageSize() == 0)
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize()));
				else
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize() + 1));
			}
		} catch (Exception e) {
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return p;
	}
	
	/**
	 * Applies the same criteria and ordering as findMsgByCondition but without paging or a count,
	 * returning every match as OutMessage or InMessage objects.
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, IOException {
		UserAddrBook addrBook = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<Object> al = new ArrayList<Object>();
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
			String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
			String sendDate_  = null;
			String endDate_ = null;
			String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
			String sendContent = condition.getSendContent() == null ? ""	: condition.getSendContent();
			String t = "";
			// Date parsing and range widening follow the same rules as in findMsgByCondition.
			if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")){
				try {
					t = sendDate.replaceAll("-", "");
					if(t.matches("\\d{14}")){
						String H = t.substring(8,10);
						String M =  t.substring(10,12);
						if(H.compareTo("24")>0) H ="00";
						if(M.compareTo("59")>0) M="00";
						// widen the range to the whole day, hour or minute given
						if("00".equals(H)){
							t = t.substring(0,8)+"000000";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,8)+"235959";
						}else if("00".equals(M)){
							t = t.substring(0,10)+"0000";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,10)+"5959";
						}else {
							t = t.substring(0,12)+"00";
							sendDate_ = t;
							endDate_ = sendDate_.substring(0,12)+"59";
						}
					}else{
						sendDate_ = t+"000000";
						endDate_ = (endDate.replaceAll("-", "").matches("\\d{8}") ? endDate.replaceAll("-", "") : t)+"235959";
					}
				} catch (Exception e) {
					t = "";
				}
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
				if (condition.getType() == 1)
					sql.append("'S'");
				else
					sql.append("'F'");
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+escapeQuotes(user.getUserId())+"'");
				}
				if(!"".equals(t)){
					sql.append(" and sent_date between to_timestamp('"+sendDate_+"','YYYYMMDDHH24MISS') and to_timestamp('"+endDate_+"','YYYYMMDDHH24MISS')");
				}
				if(!"".equals(telephone)){
					String tel = addrBook.findAddrTel(telephone, addrBook);
					if(tel.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tel+")");
					}else{
						sql.append(" and recipient like '%"+escapeQuotes(tel)+"%'");
					}
				}
				if(!"".equals(sendContent)){
					sql.append(" and user_id like '%"+sendContent.replace("'", "''")+"%'");
				}
			}  else {
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
				}else{
					sql.append(" where type = 'I'");
				}
				if(!"".equals(t)){
					sql.append(" and receive_date between to_timestamp('"+sendDate_+"','YYYYMMDDHH24MISS') and to_timestamp('"+endDate_+"','YYYYMMDDHH24MISS')");
				}
				if(!"".equals(telephone)){
					String tel = addrBook.findAddrTel(telephone, addrBook);
					if(tel.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tel+")");
					}else{
						sql.append(" and originator like '%"+escapeQuotes(tel)+"%'");
					}
				}
			} 			
			if(!condition.getKeyWord().isEmpty()){
				sql.append(" and text like '%"+condition.getKeyWord().replace("'", "''")+"%'");
			}
			
			sql.append(" order by ");
			if (condition.getType() != 3)
				sql.append("sent_date ");
			else
				sql.append("receive_date ");
			if (condition.getOrder() == 0)
				sql.append("desc");
			else
				sql.append("asc");

			// With no ROWNUM bounds, every matching row is read into the returned list.
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage out = new OutMessage();
					out.setId(rs.getLong("id"));
					out.setContent(rs.getString("text"));
					out.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					out.setGateway_id(rs.getString("gateway_id"));
					out.setName(addrBook.findAddrName(rs.getString("recipient"), addrBook));
					out.setRecipient(rs.getString("recipient"));
					out.setStatus((char) rs.getCharacterStream("status").read());
					out.setType((char) rs.getCharacterStream("type").read());
					out.setWap_url(rs.getString("wap_url"));
					out.setUserId(rs.getString("user_id"));
					al.add(out);
				} else {
					InMessage in = new InMessage();
					in.setId(rs.getLong("id"));
					in.setContent(rs.getString("text"));
					in.setGateway_id(rs.getString("gateway_id"));
					in.setType((char) rs.getCharacterStream("type").read());
					in.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					in.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					in.setName(addrBook.findAddrName(rs.getString("originator"), addrBook));
					in.setOriginator(rs.getString("originator"));
					
					al.add(in);
				}
			}
			
		} catch (Exception e) {
			// Failures are passed on to the caller after the finally block closes resources.
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return al;
	}
	
	/**
	 * Returns one page of users other than admin, ordered by user_id and sized by getPageSize4User
	 * instead of getPageSize.
	 */
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
		Statement stmt = conn.createStatement();
		Page p = new Page();
		p.setPageIndex(pageIndex);
		// With page 2 and a user page size of 20, the inner query keeps rows 1 to 40 and the outer
		// filter keeps 21 to 40.
		String sql = "select a.*,ROWNUM RN from (select * from "
				+ getProperty("tables.sms_user")
				+ " where user_id <> 'admin' order by user_id) a where ROWNUM <="
				+ (p.getPageIndex() * p.getPageSize4User());
		ResultSet rs = stmt.executeQuery("select * from (" + sql + ") where RN>"
				+ (p.getPageIndex() - 1) * p.getPageSize4User());
		ArrayList al = p.getData();
		while (rs.next()) {
			User user = new User();
			user.setUserId(rs.getString("user_id"));
			user.setPassword(rs.getString("password"));
			user.setUserDesc(rs.getString("user_desc"));
			user.setSurplusNumber(rs.getInt("surplus_number"));
			user.setFlag(rs.getInt("flag"));
			al.add(user);
		}
		rs.close();
		rs = stmt
				.executeQuery("select count(1) as toatlnum from "
						+ getProperty("tables.sms_user")
						+ " where user_id <> 'admin'");
		if (rs.next()) {
			p.setTotalNum(rs.getLong(1));
			// Page count is the ceiling of total over the user page size, as in the message lists.
			if (p.getTotalNum() % p.getPageSize4User() == 0)
				p.setPageNum((int) (p.getTotalNum() / p.getPageSize4User()));
			else
				p.setPageNum((int) (p.getTotalNum() / p.getPageSize4User() + 1));
		}
		rs.close();
		stmt.close();
		conn.close();
		return p;
	}

	/**
	 * @param userId null lists the records of all users
	 */
	@Override
	public Page getAddRecordList(String userId, int pageIndex)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		String sql = "";
		Page p = new Page();
		p.setPageIndex(pageIndex);
		// Both branches page records newest add_time first; only the non-null branch limits them
		// to one user.
		if (userId == null) {
			String innerSql = "select a.*,ROWNUM RN from (select * from "
					+ getProperty("tables.sms_record")
					+ "  order by add_time desc) a where ROWNUM <="
					+ ( p.getPageIndex() * p.getPageSize4User());
			sql = "select * from (" + innerSql + ") where RN>"
					+ (p.getPageIndex() - 1) * p.getPageSize4User();
		} else {
			String innerSql = "select a.*,ROWNUM RN from (select * from "
					+ getProperty("tables.sms_record")
					+ " where user_id ='"
					+ userId.replace("'", "''")
					+ "' order by add_time desc) a where ROWNUM <="
					+ (p.getPageIndex() * p.getPageSize4User());
			sql = "select * from (" + innerSql + ") where RN>"
					+ (p.getPageIndex() - 1) * p.getPageSize4User();
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList al = p.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				al.add(record);
			}
			rs.close();
			String sqlTotal = "";
			// The count mirrors the list filter, so a null userId counts every record.
			if (userId == null) {
				sqlTotal = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_record");
			} else {
				sqlTotal = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_record") + " where user_id='"
						+ userId.replace("'", "''") + "'";
			}
			rs = stmt.executeQuery(sqlTotal);
			if (rs.next()) {
				p.setTotalNum(rs.getLong(1));
				if (p.getTotalNum() % p.getPageSize4User() == 0)
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize4User()));
				else
					p.setPageNum((int) (p.getTotalNum() / p.getPageSize4User() + 1));
			}
		} catch (Exception e) {
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return p;
	}
	
	
	/**
	 * Builds the receive query text without running it: the inner select orders by id descending,
	 * so the outer ROWNUM limit keeps the newest maxRecord rows.
	 */
	@Override
	public String getHttpReceiveApiSQL(String userid,int maxRecord) {
		String sql = "select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,"
				+ "text,encoding,gateway_id,type,receive_date from "
				+ getProperty("tables.sms_in");
		// Appends whatever GenerateRecvSQL produces for this user between the table name and the
		// ordering.
		sql += GenerateRecvSQL(userid);
		sql += " order by id desc) a where ROWNUM<= "+maxRecord;
		return sql;
	}

	/**
	 * Variant built from the user and lastId, ordered by id ascending so the limit keeps the
	 * lowest ids first.
	 */
	@Override
	public String getHttpReceiveApiSQL(String userid,int maxRecord,int lastId) {
		String sql = "select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,"
				+ "text,encoding,gateway_id,type,receive_date from "
				+ getProperty("tables.sms_in");
		sql += GenerateRecvSQL(userid,lastId);
		sql += " order by id asc) a where ROWNUM<= "+maxRecord;
		return sql;
	}
	
	/**
	 * Doubles single quotes so the value stays inside a quoted SQL literal; null is returned as
	 * is, and string concatenation then writes it as the text null.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

    /**
     * Prints a sample receive query with a fixed table name and a limit of 5000; it opens no
     * connection.
     */
    public static void main(String[] args)
    {
    	String sql= "select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,"
				+ "text,encoding,gateway_id,type,receive_date from "
				+ "smsserver_in order by id desc) a where ROWNUM<= 5000";
    	System.out.println(sql);

    }


	/**
	 * Sets the default gateway_id of the outbound table with ALTER TABLE, returning true on
	 * success and false on any exception.
	 */
	@Override
	public boolean modifySendTable(String gateway_id) {
        PreparedStatement pst = null;
        Connection con = null;
        String alter = "";
		try {
	        Class.forName(getProperty("driver")).newInstance();
	        con = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			con.setAutoCommit(false);
	        // The table name and quoted gateway id are formatted into the statement text; the
	        // prepared statement takes no bind parameters.
	        pst = con.prepareStatement(String.format("alter table %s modify(gateway_id default '%s')", getProperty("tables.sms_out"), escapeQuotes(gateway_id)));
	        pst.executeUpdate();
	        DbUtils.close(pst);
		} catch (Exception e) {
			return false;
		}finally{
			// closeQuietly releases the connection whether or not the alter succeeded.
			DbUtils.closeQuietly(con);
		}
		return true;
	}
	
	/**
	 * Replaces the alert row for one CCID: any existing row is deleted and a new one inserted in
	 * one transaction, returning false after a rollback if any step fails.
	 */
	@Override
	public boolean AddAlertInfoToDB(AlertInfo alert) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try{
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			// With autocommit off, the delete and insert become visible together at commit, or not
			// at all.
			conn.setAutoCommit(false);
			String sql = "";
			String ccid = alert.getCCID();
			String ccidSql = ccid == null ? null : ccid.replace("'", "''");
			String tablename=getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			// Quoted identifiers are case-sensitive in SQL, so these column names must match the
			// table exactly, including maxLimit_number.
			sql="select * from "+tablename+" where \"ccid_id\"='"+ccidSql+"'";
			rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				 // Deletes the old row before the insert, which keeps at most one row per CCID
				 // through this method.
				 pstmt= conn.prepareStatement("delete from "+tablename +" where \"ccid_id\" = '"+ccidSql+"'");
				 pstmt.executeUpdate();
				 pstmt.close();
			}
			// The insert binds its values as parameters; the numeric fields are stored as their
			// decimal text.
			sql = String.format("insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)", tablename);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, alert.getCCID());
			pstmt.setString(2, String.valueOf(alert.getAlertNumber()));
			pstmt.setString(3, String.valueOf(alert.getSentNumber()));			
			pstmt.setString(4, alert.getCallNumber());
			pstmt.setString(5, alert.getAlertMsg());
			pstmt.setString(6, String.valueOf(alert.getMaxLimitNumber()));
			// add_time is stamped from the application clock at insert time.
			pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			conn.commit();
		}
		catch(Exception e){
			// A failed rollback is ignored, so the method still returns false.
			if (conn != null)
				try { conn.rollback(); } catch (SQLException ignored) { }
			return false;
		}finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if(pstmt != null )
				pstmt.close();
			if (conn != null)
				conn.close();
		}
		return true;
	}
	
	/**
	 * Reads the alert for a CCID; when no row matches, the returned AlertInfo holds only the
	 * values its constructor gives.
	 */
	@Override
	public AlertInfo getAlertInfoFromDB(String ccid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException{
		AlertInfo alertInfo = new AlertInfo();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			String tablename=getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			String ccidSql = ccid == null ? null : ccid.replace("'", "''");
			rs = stmt.executeQuery("select * from "+tablename +" where \"ccid_id\" = '"+ccidSql+"'");
			
		    if (rs.next()){
		    	alertInfo.setCCID(rs.getString("ccid_id"));
		    	// Numbers are parsed from the string columns, so a non-numeric value throws, is
		    	// caught below, and the partly filled object is returned.
		    	alertInfo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
		    	alertInfo.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
		    	alertInfo.setCallNumber(rs.getString("call_number"));
		    	alertInfo.setAlertMsg(rs.getString("alert_msg"));
		    	alertInfo.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
		    }	    
		}catch(Exception e){
			// Prints the stack trace and returns the object as filled so far, after finally closes
			// the resources.
			e.printStackTrace();
			return alertInfo;
		}finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return alertInfo;
	}


	
}
