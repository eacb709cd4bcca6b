/*
 * Reads and updates MySQL tables of outbound, inbound, user and top-up-record rows for the web
 * layer. Each method borrows a connection from the ConnectionPool singleton, builds SQL whose
 * table names come from getProperty("tables.*"), and returns the connection in its finally block.
 * List methods fill a Page: the page index sets the LIMIT offset, and a second count query sets
 * the total and the page count. The condition searches build one WHERE clause, collect its '?'
 * values in order and bind them with bindParams. The two getHttpReceiveApiSQL methods only return
 * SQL text and never run it.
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
 * All methods are stateless apart from the props and dbid passed to the constructor, so one
 * instance can serve many calls.
 */
public class DbHelperForMYSQL8 extends DbHelper {
	/**
	 * Sets the column default of gateway_id in the outbound table to gatewayID with an ALTER TABLE
	 * statement. Returns false if any step throws and true otherwise.
	 */
	@Override
	public boolean modifySendTable(String gatewayID) {
		Connection conn = null;
		PreparedStatement st = null;

		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			conn.setAutoCommit(false);
			// 执行sql
			String defaultGrandID = "set default '" + gatewayID + "'";
			st = conn.prepareStatement(String.format(
					"alter table %s alter gateway_id " + defaultGrandID,
					this.getProperty("tables.sms_out")));
			st.executeUpdate();
			// The statement is closed only on the success path. The finally block closes just the
			// connection.
			DbUtils.close(st);
		} catch (Exception e) {
			return false;

		} finally {
			// closeQuietly drops any SQLException from close, so a close failure cannot turn a
			// true result into an exception.
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Returns one page of users, sized by getPageSize4User, ordered by user_id, with the 'admin'
	 * row left out of both the page and the count.
	 */
	@Override
	public Page getUserList(int index) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		Page page = new Page();

		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			st = conn.createStatement();
			// 执行sql
			String sql = "select * from "
					+ (this.getProperty("tables.sms_user"))
					+ " where user_id <> 'admin' "
					+ "order by user_id " + "limit %begin% , %size%";

			// setPageIndex runs first so the offset below is computed from the index the Page
			// stores, not from the raw argument.
			page.setPageIndex(index);

			// LIMIT offset is (pageIndex - 1) * size, put in as text. For example, page 3 with a
			// size of 10 gives "limit 20 , 10".
			rs = st.executeQuery(sql.replaceAll("%begin%",
					(page.getPageIndex() - 1) * page.getPageSize4User() + "")
					.replaceAll("%size%", page.getPageSize4User() + ""));

			// Rows are appended to the Page's own list, so callers see them through
			// page.getData().
			ArrayList al = page.getData();
			while (rs.next()) {
				User user = new User();
				// 把rs内容封装在User对象中
				user.setUserId(rs.getString("user_id"));
				user.setPassword(rs.getString("password"));
				user.setUserDesc(rs.getString("user_desc"));
				user.setSurplusNumber(rs.getInt("surplus_number"));
				user.setFlag(rs.getInt("flag"));
				al.add(user);
			}

			// 最后得在封装总页数，总的记录数
			rs = st.executeQuery("select count(1) as toatlnum from "
					+ this.getProperty("tables.sms_user") + " where user_id <> 'admin'");
			// Running a second query on the same Statement closes the first ResultSet under JDBC,
			// so rs can be reused without an explicit close.
			if (rs.next()) {
				// 获取总的记录数
				page.setTotalNum(rs.getLong(1));
				// Page count is the ceiling of total / size. With 25 rows and a size of 10, 25 %
				// 10 = 5, so the count is 25 / 10 + 1 = 3. With 20 rows it is exactly 2. With 0
				// rows it is 0.
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page
							.setPageNum((int) (page.getTotalNum() / page
									.getPageSize4User()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize4User() + 1));
				}
			}

		} catch (Exception e) {
			// Any failure returns the page as it stands: rows read so far, and totals unset if the
			// count query never ran.
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}

		return page;
	}

	/**
	 * Lists records newest first by add_time. When uid is null the list covers every user,
	 * otherwise it is filtered to that user_id. Paging uses getPageSize4User.
	 */
	@Override
	public Page getAddRecordList(String uid, int index)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			// 执行sql
			String sql = "";
			// The null check on uid picks the SQL text here and again decides below whether
			// parameter 1 is bound. The two checks must stay in step.
			if (uid == null) {
				sql = "select * from " + this.getProperty("tables.sms_record")
						+ "  " + "order by add_time desc "
						+ "limit %begin% , %size%";
			} else {
				sql = "select * from " + this.getProperty("tables.sms_record")
						+ " where user_id = ? "
						+ "order by add_time desc " + "limit %begin% , %size%";

			}
			page.setPageIndex(index);
			// Only the LIMIT numbers are pasted into the text; uid is bound as a parameter.
			st = conn.prepareStatement(sql.replaceAll("%begin%",
					(page.getPageIndex() - 1) * page.getPageSize4User() + "")
					.replaceAll("%size%", page.getPageSize4User() + ""));
			if (uid != null) {
				st.setString(1, uid);
			}
			rs = st.executeQuery();

			ArrayList al = page.getData();
			while (rs.next()) {
				Record record = new Record();
				// 把rs内容封装在Record对象中
				record.setRecordId(rs.getString("record_id"));
				// DateFormat turns the Timestamp into the string form stored on Record.
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				al.add(record);
			}
			sql = "";
			if (uid == null) {
				sql = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_record");
			} else {
				sql = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_record")
						+ " where user_id=?";
			}

			// 最后得在封装总页数，总的记录数
			rs.close();
			// A new PreparedStatement is needed because the count query has different SQL. The old
			// statement and result set are closed first so that only one of each is held open.
			st.close();
			st = conn.prepareStatement(sql);
			if (uid != null) {
				st.setString(1, uid);
			}
			rs = st.executeQuery();
			if (rs.next()) {
				// 获取总的记录数
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page
							.setPageNum((int) (page.getTotalNum() / page
									.getPageSize4User()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize4User() + 1));
				}
			}

		} catch (Exception e) {
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}

		return page;
	}

	/**
	 * Keeps the configuration and database id in the fields inherited from DbHelper.
	 */
	public DbHelperForMYSQL8(PropertiesConfiguration props, String dbid) {
		super();
		this.props = props;
		this.dbid = dbid;
	}

	/**
	 * Pages through outbound rows whose status is 'U', 'Q' or 'Z', ordered by create_date and then
	 * priority descending, using getPageSize rather than the per-user size. The 'admin' user sees
	 * every row; any other user sees only rows with their user_id.
	 */
	@Override
	public Page waitForSendMsgList(int pagenum, User user)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			// 执行sql
			String sql = "select * from "
					+ (this.getProperty("tables.sms_out"))
					+ " where status in ('U','Q','Z') order by create_date,priority desc limit %begin% , %size%";
			// The same admin test is repeated for the list SQL, the list binding, the count SQL
			// and the count binding. All four must agree or the placeholder count will not match.
			if (!"admin".equals(user.getUserId())) {
				sql = "select * from " + (this.getProperty("tables.sms_out"))
						+ " where status in ('U','Q','Z') and user_id=?"
						+ " order by create_date,priority desc "
						+ "limit %begin% , %size%";
			}
			page.setPageIndex(pagenum);

			st = conn.prepareStatement(sql.replaceAll("%begin%",
					(page.getPageIndex() - 1) * page.getPageSize() + "")
					.replaceAll("%size%", page.getPageSize() + ""));
			if (!"admin".equals(user.getUserId())) {
				st.setString(1, user.getUserId());
			}
			rs = st.executeQuery();

			ArrayList al = page.getData();
			// The user's address book is used to put a contact name beside each recipient number.
			UserAddrBook ab = user.getAddrBook();
			while (rs.next()) {
				OutMessage om = new OutMessage();
				/** 短信id */
				om.setId(rs.getLong("id"));
				/** 短信内容 */
				om.setContent(rs.getString("text"));
				/** 短信创建时间 */
				om.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
				/** 发送所用网关ID */
				om.setGateway_id(rs.getString("gateway_id"));
				/** 获取收信人联系方式所对应的姓名 */
				om.setName(ab.findAddrName(rs.getString("recipient"), ab));
				/** 收信人联系方式 */
				om.setRecipient(rs.getString("recipient"));
				/** 短信发送状态 */
				om.setStatus((char) rs.getCharacterStream("status").read());
				/** 短信类型 */
				om.setType((char) rs.getCharacterStream("type").read());
				/** wap短信地址 */
				om.setWap_url(rs.getString("wap_url"));

				// status and type are taken as the first character of their column's character
				// stream. A NULL column yields no stream, which ends up in the catch block and
				// returns the partial page.
				al.add(om);
			}
			// 最后得在封装总页数，总的记录数
			sql = "select count(1) as toatlnum from "
					+ this.getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z')";

			if (!"admin".equals(user.getUserId())) {
				sql = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z')" + " and user_id=?";
			}

			// The list statement is closed before the count statement is prepared on the same
			// connection.
			rs.close();
			st.close();
			st = conn.prepareStatement(sql);
			if (!"admin".equals(user.getUserId())) {
				st.setString(1, user.getUserId());
			}
			rs = st.executeQuery();
			if (rs.next()) {
				// 获取总的记录数
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page
							.setPageNum((int) (page.getTotalNum() / page
									.getPageSize()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize() + 1));
				}
			}

		} catch (Exception e) {
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}

		return page;
	}

	/**
	 * Moves outbound rows with status 'U' or 'Q' to 'Z'. For admin this covers all users;
	 * otherwise it covers only the caller's rows.
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			// 执行sql
			String sql = "update " + (this.getProperty("tables.sms_out"))
					+ " set status = 'Z' where status in ('U','Q')";
			if (!"admin".equals(user.getUserId())) {
				sql = "update "
						+ (this.getProperty("tables.sms_out"))
						+ " set status = 'Z' where status in ('U','Q') and user_id=?";
			}

			st = conn.prepareStatement(sql);
			if (!"admin".equals(user.getUserId())) {
				st.setString(1, user.getUserId());
			}
			st.executeUpdate();
		} catch (Exception e) {
			// Rethrowing keeps the declared checked exceptions, and the finally block still
			// releases the statement and connection.
			throw e;
		} finally {
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Deletes outbound rows with status 'Z' for every user when the caller is admin, otherwise
	 * only the caller's rows. This is the status that cancelWaitMsg writes.
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			// 执行sql
			String sql = "delete from " + (this.getProperty("tables.sms_out"))
					+ " where status in ('Z')";
			if (!"admin".equals(user.getUserId())) {
				sql = "delete from " + (this.getProperty("tables.sms_out"))
						+ " where status in ('Z') and user_id=?";
			}

			st = conn.prepareStatement(sql);
			if (!"admin".equals(user.getUserId())) {
				st.setString(1, user.getUserId());
			}
			st.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Searches one page of messages. Type 3 reads the inbound table; other types read outbound
	 * rows with status 'S' (type 1) or 'F' (anything else). The filters are: date range, number or
	 * contact, a user_id taken from getSendContent, and a text keyword. The matching count comes
	 * from the same WHERE clause.
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook ab = user.getAddrBook();
		List<String> params = new ArrayList<String>();

		// Dates are accepted as dddd-dd-dd or as eight digits. Anything else, including null or
		// empty, counts as not given.
		String regex1 = "\\d{4}-\\d{2}-\\d{2}";
		String regex2 = "\\d{8}";

		String temp1 = condition.getSendDate() == null ? "" : condition.getSendDate();
		String temp2 = condition.getEndDate() == null ? "" : condition.getEndDate();
		String date1 = "";
		String date2 = "";
		Timestamp sd = null;
		Timestamp ed = null;

		String recipient = condition.getTelephone() == null ? "" : condition.getTelephone();
		// The value from getSendContent is trimmed and used as a user_id filter, not as a message
		// text filter.
		String userid = condition.getSendContent() == null ? "" : condition.getSendContent().trim();
		String content = condition.getKeyWord() == null ? "" : condition.getKeyWord().trim();

		// The dashes are removed and midnight is appended, giving 14 digits such as
		// YYYYMMDD000000. If DateFromString fails, date1 is cleared.
		if (temp1.matches(regex1) || temp1.matches(regex2)) {
			date1 = temp1.replaceAll("-", "");
			date1 += "000000";
			try {

				sd = DateFromString(date1);
			} catch (Exception e) {
				date1 = "";
			}
		}

		// 起止日期任一无效时不按日期过滤
		if (temp2.matches(regex1) || temp2.matches(regex2)) {
			// The end date gets 235959 so the whole end day is inside the range.
			date2 = temp2.replaceAll("-", "");
			date2 += "235959";
			try {

				ed = DateFromString(date2);
			} catch (Exception e) {
				// date1, not date2, is cleared here and in the else branch below. date1 alone
				// gates the date filter, so the range is applied only when both ends parse.
				date1 = "";
			}
		} else {
			date1 = "";
		}

		// 创建一个sb字符串
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");

		// Type 3 selects the inbound table. Every other type value selects the outbound table.
		if (condition.getType() == 3) {
			sb.append(this.getProperty("tables.sms_in"));
		} else {
			sb.append(this.getProperty("tables.sms_out"));
		}

		if (condition.getType() != 3) {
			sb.append(" where status = ");
			// 短信单发群发的查询
			if (condition.getType() == 1) {
				sb.append("'S'");
			} else {
				sb.append("'F'");
			}

			// Each '?' appended here is matched by a params.add in the same order. bindParams
			// depends on that order.
			if (!"admin".equals(user.getUserId())) {
				sb.append(" and user_id=?");
				params.add(user.getUserId());
			}

			// sd and ed are written in as quoted Timestamp.toString() values, not bound.
			if (!"".equals(date1)) {
				sb.append(" and sent_date between '" + sd + "' and '" + ed + "'");
			}

			if (!"".equals(recipient)) {
				// If the string from findAddrTel contains the quoted '@' marker, it is inserted as
				// a ready-made IN list. Otherwise it is matched as a LIKE substring of recipient.
				String addr = ab.findAddrTel(recipient, ab);
				if (addr.indexOf("'@'") != -1) {
					sb.append(" and recipient in(" + addr + ")");
				} else {
					sb.append(" and recipient like ?");
					params.add("%" + addr + "%");
				}
			}
			if (!"".equals(userid)) {
				sb.append(" and user_id=?");
				params.add(userid);
			}
		} else {
			// 短信接收的查询
			if (!"admin".equals(user.getUserId())) {
				// Inbound search filters only on type 'I'; the admin test adds no user_id
				// condition for any user.
				sb.append(" where type = 'I'");
			} else {
				sb.append(" where type = 'I'");
			}

			if (!"".equals(date1)) {
				sb.append(" and receive_date between '" + sd + "' and '" + ed + "'");
			}

			if (!"".equals(recipient)) {
				String addr = ab.findAddrTel(recipient, ab);
				if (addr.indexOf("'@'") != -1) {
					sb.append(" and originator in(" + addr + ")");
				} else {
					sb.append(" and originator like ?");
					params.add("%" + addr + "%");
				}
			}
		}

		// The keyword filter comes after both branches, so it applies to inbound and outbound
		// searches alike.
		if ("".equals(content)) {
			;
		} else {
			sb.append(" and text like ?");
			params.add("%" + content + "%");
		}

		// The count query is copied before ORDER BY and LIMIT are added. Its first '*' is the one
		// in "select *", which becomes count(1). The parameter list is unchanged, so the same
		// params bind.
		StringBuffer sbtemp = new StringBuffer(sb.toString());
		int i = sbtemp.indexOf("*");
		sbtemp.replace(i, i + 1, "count(1) as totalnum");

		sb.append(" order by ");
		if (condition.getType() != 3) {
			sb.append("sent_date ");
		} else {
			sb.append("receive_date ");
		}

		// Order 0 sorts descending; any other value sorts ascending. id breaks ties between rows
		// with equal dates.
		if (condition.getOrder() == 0) {
			sb.append("desc, id desc");
		} else {
			sb.append("asc, id asc");
		}

		// Only outbound rows have a user_id column in the sort.
		if (condition.getType() != 3) {
			sb.append(",user_id desc ");
		}

		Page page = new Page();
		page.setPageIndex(condition.getPageIndex());
		// The offset uses condition.getPageIndex() directly and the size comes from getPageSize.
		// For example, page 2 with a size of 20 gives " limit 20,20".
		sb.append(" limit " + (condition.getPageIndex() - 1) * page.getPageSize() + "," + page.getPageSize());

		ArrayList al = page.getData();

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			st = conn.prepareStatement(sb.toString());
			// Parameters are bound after prepareStatement and before executeQuery, both here and
			// for the count query.
			bindParams(st, params);
			// 执行sql
			rs = st.executeQuery();

			while (rs.next()) {
				// 把外发短信或者接收短信封装分别封装
				if (condition.getType() != 3) {
					OutMessage om = new OutMessage();
					om.setId(rs.getLong("id"));
					om.setContent(rs.getString("text"));
					om.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					om.setGateway_id(rs.getString("gateway_id"));
					om.setName(ab.findAddrName(rs.getString("recipient"), ab));
					om.setRecipient(rs.getString("recipient"));
					om.setStatus((char) rs.getCharacterStream("status").read());
					om.setType((char) rs.getCharacterStream("type").read());
					om.setWap_url(rs.getString("wap_url"));
					om.setUserId(rs.getString("user_id"));
					al.add(om);
				} else {
					InMessage im = new InMessage();
					im.setId(rs.getLong("id"));
					im.setContent(rs.getString("text"));
					im.setGateway_id(rs.getString("gateway_id"));
					im.setType((char) rs.getCharacterStream("type").read());
					im.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					im.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					im.setName(ab.findAddrName(rs.getString("originator"), ab));
					im.setOriginator(rs.getString("originator"));
					al.add(im);
				}
			}

			rs.close();
			st.close();
			// The count statement reuses the params list, since it has the same WHERE clause and
			// the same placeholders.
			st = conn.prepareStatement(sbtemp.toString());
			bindParams(st, params);
			rs = st.executeQuery();

			// 最后得在封装总页数，总的记录数
			if (rs.next()) {
				// 获取总的记录数
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
				} else {
					page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
				}
			}
		} catch (Exception e) {
			// Failures are not reported: the caller gets whatever rows and totals were set before
			// the error.
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}

		return page;

	}

	/**
	 * Builds the same filters as findMsgByCondition with no LIMIT and no count query, and returns
	 * every match as a plain List. The sort has no id tiebreaker, and exceptions propagate instead
	 * of being swallowed.
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {

		UserAddrBook ab = user.getAddrBook();
		List<String> params = new ArrayList<String>();

		String regex1 = "\\d{4}-\\d{2}-\\d{2}";
		String regex2 = "\\d{8}";

		String temp1 = condition.getSendDate() == null ? "" : condition.getSendDate();
		String temp2 = condition.getEndDate() == null ? "" : condition.getEndDate();
		String date1 = "";
		String date2 = "";
		Timestamp sd = null;
		Timestamp ed = null;

		String recipient = condition.getTelephone() == null ? "" : condition.getTelephone();
		String userid = condition.getSendContent() == null ? "" : condition.getSendContent().trim();
		String content = condition.getKeyWord() == null ? "" : condition.getKeyWord().trim();

		if (temp1.matches(regex1) || temp1.matches(regex2)) {
			date1 = temp1.replaceAll("-", "");
			date1 += "000000";
			try {

				sd = DateFromString(date1);
			} catch (Exception e) {
				date1 = "";
			}
		}

		// 起止日期任一无效时不按日期过滤
		if (temp2.matches(regex1) || temp2.matches(regex2)) {
			date2 = temp2.replaceAll("-", "");
			date2 += "235959";
			try {

				ed = DateFromString(date2);
			} catch (Exception e) {
				date1 = "";
			}
		} else {
			date1 = "";
		}

		// 创建一个sb字符串
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");

		if (condition.getType() == 3) {
			sb.append(this.getProperty("tables.sms_in"));
		} else {
			sb.append(this.getProperty("tables.sms_out"));
		}

		if (condition.getType() != 3) {
			sb.append(" where status = ");
			// 短信单发群发的查询
			if (condition.getType() == 1) {
				sb.append("'S'");
			} else {
				sb.append("'F'");
			}

			if (!"admin".equals(user.getUserId())) {
				sb.append(" and user_id=?");
				params.add(user.getUserId());
			}

			if (!"".equals(date1)) {
				sb.append(" and sent_date between '" + sd + "' and '" + ed + "'");
			}

			if (!"".equals(recipient)) {
				String addr = ab.findAddrTel(recipient, ab);
				if (addr.indexOf("'@'") != -1) {
					sb.append(" and recipient in(" + addr + ")");
				} else {
					sb.append(" and recipient like ?");
					params.add("%" + addr + "%");
				}
			}

			if (!"".equals(userid)) {
				sb.append(" and user_id=?");
				params.add(userid);
			}
		} else {
			// 短信接收的查询
			if (!"admin".equals(user.getUserId())) {
				sb.append(" where type = 'I'");
			} else {
				sb.append(" where type = 'I'");
			}

			if (!"".equals(date1)) {
				sb.append(" and receive_date between '" + sd + "' and '" + ed + "'");
			}

			if (!"".equals(recipient)) {
				String addr = ab.findAddrTel(recipient, ab);
				if (addr.indexOf("'@'") != -1) {
					sb.append(" and originator in(" + addr + ")");
				} else {
					sb.append(" and originator like ?");
					params.add("%" + addr + "%");
				}
			}
		}

		if ("".equals(content)) {
			;
		} else {
			sb.append(" and text like ?");
			params.add("%" + content + "%");
		}

		sb.append(" order by ");
		if (condition.getType() != 3) {
			sb.append("sent_date ");
		} else {
			sb.append("receive_date ");
		}

		if (condition.getOrder() == 0) {
			sb.append("desc");
		} else {
			sb.append("asc");
		}

		if (condition.getType() != 3) {
			sb.append(",user_id desc ");
		}

		// A fresh list, not a Page, so the result size is bounded only by the matching rows.
		List al = new ArrayList();

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// 获得连接
			conn = ConnectionPool.getInstance().getConnection();
			st = conn.prepareStatement(sb.toString());
			bindParams(st, params);
			// 执行sql
			rs = st.executeQuery();

			while (rs.next()) {
				// 把外发短信或者接收短信封装分别封装
				if (condition.getType() != 3) {
					OutMessage om = new OutMessage();
					om.setId(rs.getLong("id"));
					om.setContent(rs.getString("text"));
					om.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					om.setGateway_id(rs.getString("gateway_id"));
					om.setName(ab.findAddrName(rs.getString("recipient"), ab));
					om.setRecipient(rs.getString("recipient"));
					om.setStatus((char) rs.getCharacterStream("status").read());
					om.setType((char) rs.getCharacterStream("type").read());
					om.setWap_url(rs.getString("wap_url"));
					om.setUserId(rs.getString("user_id"));
					al.add(om);
				} else {
					InMessage im = new InMessage();
					im.setId(rs.getLong("id"));
					im.setContent(rs.getString("text"));
					im.setGateway_id(rs.getString("gateway_id"));
					im.setType((char) rs.getCharacterStream("type").read());
					im.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					im.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					im.setName(ab.findAddrName(rs.getString("originator"), ab));
					im.setOriginator(rs.getString("originator"));
					al.add(im);
				}
			}

		} catch (Exception e) {
			// Unlike the paged search, the caller sees the failure, and the finally block still
			// closes everything.
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (conn != null)
				conn.close();
		}

		return al;

	}

	/**
	 * Returns SQL for the newest inbound rows: whatever GenerateRecvSQL returns for tempuat is
	 * appended after the table name, then the rows are ordered by id descending and capped at
	 * maxrecord.
	 */
	@Override
	public String getHttpReceiveApiSQL(String tempuat, int maxrecord) {
		String sql = "";
		sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " + " from "
				+ (this.getProperty("tables.sms_in"));
		sql += GenerateRecvSQL(tempuat);
		sql += " order by id " + "desc limit 0," + maxrecord;
		return sql;
	}

	/**
	 * Like the variant above, but passes receiver and maxId to GenerateRecvSQL and orders by id
	 * ascending, so rows come oldest first up to numMax.
	 */
	@Override
	public String getHttpReceiveApiSQL(String receiver, int numMax, int maxId) {
		String sql = "";
		sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " + " from "
				+ (this.getProperty("tables.sms_in"));
		sql += GenerateRecvSQL(receiver, maxId);
		sql += " order by id " + "asc limit 0," + numMax;
		return sql;
	}

	/**
	 * Binds each value as a string at 1-based positions, in list order. The list must hold exactly
	 * one entry per '?' in the SQL, in the same order.
	 */
	private static void bindParams(PreparedStatement ps, List<String> params)
			throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setString(i + 1, params.get(i));
		}
	}

	/**
	 * Prints a fixed inbound query with a literal table name and a limit of 5000. It touches no
	 * database and no configuration.
	 */
	public static void main(String[] args) {
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " + " from " + ("smsserver_in") + " " + "order by id " + "desc limit 0," + "5000";
		System.out.println(sql);
	}
}
