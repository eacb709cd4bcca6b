/*
 * Runs the web console's database work against a DM7 database through plain JDBC. It builds SQL
 * text by string concatenation and doubles single quotes in caller values through escapeSql. Every
 * public method loads the class named by the driver property, opens its own connection from the
 * url property and the inherited credentials, runs one or two statements and closes them itself,
 * so calls share only the configuration set by the constructor. Paged queries wrap an ordered
 * inner select in two ROWNUM levels to cut out one page, then reuse the same Statement for a count
 * query that fills the page total and page count. Outgoing rows are filtered by status letters
 * and, for any user other than admin, by user_id, and address-book lookups attach contact names to
 * numbers.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;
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

public class DbHelperForDM7 extends DbHelper {

	/**
	 * Changes the default value of the gateway_id column in the outgoing table, so rows inserted
	 * later without a gateway id receive this one. Any exception, including one from driver
	 * loading, makes the method return false instead of propagating.
	 */
	@SuppressWarnings("resource")
	public boolean modifySendTable(String gatewayId)  {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Instantiating the driver class registers it with DriverManager, which the
			// getConnection call relies on. Every other method repeats this step before
			// connecting.
			Class.forName(getProperty("driver")).newInstance();
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			conn.setAutoCommit(false);
			// DDL cannot take bind parameters, so the value is spliced into the literal with its
			// quotes doubled; for example A'B becomes default 'A''B'.
			String sql = String.format("alter table %s modify(gateway_id default '"+escapeSql(gatewayId)+"')", getProperty("tables.sms_out"));
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			DbUtils.close(stmt);

		} catch (Exception e) {
			return false;
		}finally{
			// The finally block runs on both the success path and the early return in catch, so
			// the connection is released either way.
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	// 获取用户列表
	public Page getUserList(int index)throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Loads one page of users other than admin, ordered by user_id and sized by
		// getPageSize4User, then counts all such users. Every exception propagates to the caller.
		Class.forName(getProperty("driver")).newInstance();
        Connection conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
		Statement stmt = conn.createStatement();
		Page resultPage = new Page();
		resultPage.setPageIndex(index);

		// The inner ROWNUM cap keeps the first index*size rows of the ordered set, and the outer
		// RN filter drops the earlier pages. With a page size of 10 and index 2 this keeps
		// ROWNUM<=20 and RN>10, which is rows 11 to 20. An index of 0 or below yields an empty
		// page.
		String sql ="select * from (select a.*,ROWNUM RN from (select * from "+ getProperty("tables.sms_user")+" where user_id <> 'admin' order by user_id) a where ROWNUM <="+resultPage.getPageIndex()*resultPage.getPageSize4User()+") where RN>"+(resultPage.getPageIndex()-1)*resultPage.getPageSize4User();
		ResultSet rs = stmt.executeQuery(sql);
		List<User> list = resultPage.getData();
		while (rs.next()) {
			User user = new User();
			user.setUserId(rs.getString("user_id"));
			user.setPassword(rs.getString("password"));
			user.setUserDesc(rs.getString("user_desc"));
			user.setSurplusNumber(rs.getInt("surplus_number"));
			user.setFlag(rs.getInt("flag"));
			list.add(user);
		}
		// The first result set is closed before the same Statement runs the count query.
		rs.close();

		ResultSet rs2 = stmt.executeQuery("select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'");
		if (rs2.next()) {
			resultPage.setTotalNum(rs2.getLong(1));
			// The page count is the ceiling of total over size. For example, 25 rows at 10 per
			// page gives 25/10=2, plus 1 for the remainder, so 3 pages; 20 rows gives exactly 2. A
			// page size of zero would throw ArithmeticException here.
			if(resultPage.getTotalNum()%resultPage.getPageSize4User()==0) {
				resultPage.setPageNum((int)(resultPage.getTotalNum()/resultPage.getPageSize4User()));
			} else {
				resultPage.setPageNum((int)(resultPage.getTotalNum()/resultPage.getPageSize4User()+1L));
			}
		}
		rs2.close();
		stmt.close();conn.close();
		return resultPage;
	}

	// 获取用户包月短信增加记录
	public Page getAddRecordList(String userId,int index)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			SQLException, IOException {

		// Pages through the add records, newest add_time first. A null userId lists the records of
		// every user, and any other value lists only that user's records. The page query and its
		// count are chosen by the same null test, so the rows and the total describe the same set.
		Class.forName(getProperty("driver")).newInstance();

		String sql = "";
		Page page = new Page();
		page.setPageIndex(index);
		if(userId==null){
			sql = "select * from (select a.*,ROWNUM RN from (select * from "+ getProperty("tables.sms_record")+"  order by add_time desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize4User()+") where RN>"+(page.getPageIndex()-1)*page.getPageSize4User();

		}else{
			sql = "select * from (select a.*,ROWNUM RN from (select * from "+ getProperty("tables.sms_record")+" where user_id ='"+escapeSql(userId)+"' order by add_time desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize4User()+") where RN>"+(page.getPageIndex()-1)*page.getPageSize4User();
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			List<Record> list = page.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				list.add(record);
			}
			rs.close();
			sql="";
			if(userId==null){
				sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
			}else{
				sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record")+" where user_id='"+escapeSql(userId) + "'";
			}

			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize4User()==0) {
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				} else {
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1L));
				}
			}
		} catch (Exception e) {

		}finally {
			// Exceptions inside the try are absorbed by the empty catch. The caller then gets the
			// page as filled so far, for example with rows but with no total if only the count
			// failed. Only driver loading and the close calls can still throw.
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}

		return page;
	}


	/**
	 * Sets the inherited props and dbid fields from the arguments. No connection is opened here;
	 * each method connects on its own.
	 */
	public DbHelperForDM7(PropertiesConfiguration properties, String systemId) {
		props = properties;
		dbid = systemId;
	}


	/**
	 * 得到当前用户的待发送信息表
	 * @param currentPage 当前页数
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  Page waitForSendMsgList(int currentPage,User user)throws InstantiationException,IllegalAccessException,
	ClassNotFoundException,SQLException, IOException
	{
		// Pending outgoing messages are those with status U, Q or Z, ordered by create_date
		// ascending and then priority descending. Admin sees every user's messages, and anyone
		// else sees only rows carrying their own user_id. Paging here uses getPageSize, not the
		// per-user size.
		Class.forName(getProperty("driver")).newInstance();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		try{
		conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
		stmt = conn.createStatement();
		page.setPageIndex(currentPage);
		String sql = "select a.*,ROWNUM RN from (select * from "+ getProperty("tables.sms_out")+" where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize();
		if(!"admin".equals(user.getUserId())){
			sql = "select a.*,ROWNUM RN from (select * from "+ getProperty("tables.sms_out")+" where status in ('U','Q','Z') and user_id=" + "'"+escapeSql(user.getUserId())+"'" +" order by create_date,priority desc) a where ROWNUM <="+page.getPageIndex()*page.getPageSize();
		}
		// The outer wrapper is added separately so that one wrapper serves both user branches.
		// With page 3 and size 20 it keeps ROWNUM<=60 and RN>40, which is rows 41 to 60.
		String pageQuerySql = "select * from ("+sql+") where RN>"+(page.getPageIndex()-1)*page.getPageSize();
		// The complete paging query is printed to the console with the tag m before it runs.
		JDSMSServer.getInstance().userConsolePrint("m", "dm7 query:" + pageQuerySql);
		rs = stmt.executeQuery(pageQuerySql);
		List<OutMessage> list = page.getData();
		UserAddrBook book = user.getAddrBook();
		while (rs.next()) {
			OutMessage msg = new OutMessage();
			msg.setId(rs.getLong("id"));
			msg.setContent(rs.getString("text"));
			msg.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
			msg.setGateway_id(rs.getString("gateway_id"));
			// The recipient number is looked up in the user's address book to get a display name.
			// The raw number is still stored separately on the next line.
			msg.setName(book.findAddrName(rs.getString("recipient"),book));
			msg.setRecipient(rs.getString("recipient"));
			// status and type are read as the first character of a character stream. An empty
			// value makes read() return -1, which the cast turns into the char U+FFFF.
			msg.setStatus((char)rs.getCharacterStream("status").read());
			msg.setType((char)rs.getCharacterStream("type").read());
			msg.setWap_url(rs.getString("wap_url"));
			list.add(msg);
		}
		rs.close();
		// The count applies the same status and user filters as the page query, so pageNum matches
		// the rows being listed.
		sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out")+" where status in ('U','Q','Z')" ;

		if(!"admin".equals(user.getUserId())){
			sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + escapeSql(user.getUserId()) +"'";
		}
		rs = stmt.executeQuery(sql);
		if (rs.next()) {
			page.setTotalNum(rs.getLong(1));
			if(page.getTotalNum()%page.getPageSize()==0) {
				page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
			} else {
				page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1L));
			}
		}
		} catch (java.lang.Exception e) {
			// Failures are printed to the console and swallowed, so a failed query returns an
			// empty or partly filled page instead of throwing.
			JDSMSServer.getInstance().userConsolePrint("m", "dm7 query error: " + e.toString());
		} finally {
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}
		return page;
	}

	/**
	 * 将当前用户待发送信息表中的信息全部作废
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// Marks pending messages with status U or Q as Z. deleteCanceledMsg later removes Z rows,
		// and until then waitForSendMsgList still lists them. Admin cancels every user's messages,
		// others only their own. Failures after driver loading are rethrown wrapped in
		// SQLException.
		Class.forName(getProperty("driver")).newInstance();

		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();

			String sql = "update "+ getProperty("tables.sms_out")+" set status = 'Z' where status in ('U','Q')";
			if(!"admin".equals(user.getUserId())){
				sql = "update "+ getProperty("tables.sms_out")+" set status = 'Z' where status in ('U','Q') and user_id="+"'"+escapeSql(user.getUserId())+"'";
			}
			stmt.executeUpdate(sql);
			} catch (java.lang.Exception e) {
				throw new SQLException(e);

		} finally {
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}

	}

	/**
	 * 删除待发短信表中被作废的信息
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException {
		// Deletes only rows already in status Z, so it removes nothing until cancelWaitMsg or
		// another writer has set that status. It applies the same admin rule to the user filter.
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			stmt = conn.createStatement();
			String sql = "delete from "+ getProperty("tables.sms_out")+" where status in ('Z')";
			if(!"admin".equals(user.getUserId())){
				sql = "delete from "+ getProperty("tables.sms_out")+" where status in ('Z') and user_id="+"'"+escapeSql(user.getUserId())+"'";
			}
			stmt.executeUpdate(sql);
			} catch (java.lang.Exception e) {
				throw new SQLException(e);

		} finally {
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}

	}

	/**
	 * 根据输入框指定的条件，查询所有符合条件的信息
	 * @param condition condition
	 * @return Page
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public Page findMsgByCondition(Condition condition,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		// Builds one filtered query over sent or received messages, runs it for one page and then
		// runs a count over the same filters. Type 3 reads the incoming table, type 1 reads sent
		// messages with status S, and any other type reads status F. All exceptions inside the try
		// are swallowed, so the caller may get an empty page.
		UserAddrBook book = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		try{
		conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
		stmt = conn.createStatement();

		//处理发送日期输入域的输入
		String date1 = condition.getSendDate()==null?"":condition.getSendDate();
		String date2 = condition.getEndDate()==null?"":condition.getEndDate();
		String startDate=null;
		String endDate=null;

		String telephone = condition.getTelephone()==null?"":condition.getTelephone();//得到电话号码输入域的输入
		String content = condition.getSendContent()==null?"":condition.getSendContent();//得到发送内容输入域的输入

		// A date filter is built only from the forms yyyy-MM-dd, yyyyMMdd or yyyyMMddHHmmss. Any
		// other input leaves startDate empty, and no date condition is added.
		if (date1.matches("\\d{4}-\\d{2}-\\d{2}") || date1.matches("\\d{8}") || date1.matches("\\d{14}")){
		  try {
			  	String temp = date1.replaceAll("-", "");
				// A 14-digit value narrows the window to a minute, an hour or a day. For example,
				// 20190405193624 gives hh 19 and mm 36, so the range is 20190405193600 to
				// 20190405193659. The value 20190405190000 has mm 00 and spans 20190405190000 to
				// 20190405195959, and hh 00 spans the whole day.
				if (temp.matches("\\d{14}")){ //2019年4月5日19:36:24
					String hh = temp.substring(8,10); //19
					String mm = temp.substring(10,12); //36
					// Hours and minutes are compared as text, so an hour above 24, such as 25, is
					// treated as 00 and selects the whole day. Minutes above 59 select the whole
					// hour. The seconds digits are never used.
					if (hh.compareTo("24")>0){
					    hh="00";
					}
					if (mm.compareTo("59")>0){
					    mm="00";
					}
					if("00".equals(hh)){
						startDate = temp.substring(0,8)+"000000";
						endDate = startDate.substring(0,8) + "235959";
					} else if ("00".equals(mm)){
						startDate = temp.substring(0,10)+"0000";
						endDate = startDate.substring(0,10) + "5959";
					} else { //以后时间细化到分 ; 不包括秒
						startDate = temp.substring(0,12)+"00";
						endDate = startDate.substring(0,12) + "59";
					}
				}else{ //2019年4月5日
					// A date-only start begins at midnight. The end is the last second of date2 if
					// date2 is given, and otherwise of the same day. For example, 2019-04-05 alone
					// gives 20190405000000 to 20190405235959. date2 only has its dashes removed.
					startDate = temp+"000000";
					endDate = (date2.isEmpty() ? temp : date2.replaceAll("-", ""))+"235959";
				}
		    }catch (java.lang.Exception e) {
					startDate = "";
			}
		} else {
			startDate = "";
		}
		//拼接sql语句
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");
		if(condition.getType()==3){//查询接收短信

			sb.append(getProperty("tables.sms_in"));

		}else{
			sb.append(getProperty("tables.sms_out"));
		}


		if(condition.getType()!=3){
			sb.append(" where status = ");

			// Every type other than 1 filters for status F, so any type value besides 1 and 3
			// behaves like a query for failed messages.
			if(condition.getType()!=1){//查询失败短信
				sb.append("'F'");
			}else{//查询成功短信
				sb.append("'S'");
			}

			if(!"admin".equals(user.getUserId())){
				sb.append(" and user_id='"+escapeSql(user.getUserId())+"'");
			}

			// BETWEEN makes the range inclusive at both ends, and to_timestamp parses the 14-digit
			// strings built above.
			if (!"".equals(startDate)){
				sb.append(" and sent_date between to_timestamp('"+escapeSql(startDate)+"','YYYYMMDDHH24MISS') and to_timestamp('"+escapeSql(endDate)+"','YYYYMMDDHH24MISS')");
			}

			if(!"".equals(telephone)){
					// The typed number is first passed through the address book. If the result
					// contains a quote, an at sign and a quote in sequence, and the typed text
					// holds no quote, the result is spliced unescaped as the body of an IN list.
					// Otherwise it is escaped and matched as a substring with LIKE.
					String s = book.findAddrTel(telephone,book);
					if(s.indexOf("\'@\'")!=-1 && telephone.indexOf('\'')==-1){
						sb.append(" and recipient in("+s+")");
					}else{
						sb.append(" and recipient like '%"+escapeSql(s)+"%'");
					}
			}

			if(!"".equals(content)){
				sb.append(" and user_id like '%"+escapeSql(content)+"%'");
			}
		}else{//查询接收短信条件

			if(!"admin".equals(user.getUserId())){
				sb.append(" where type = 'I'");
			}else{
				sb.append(" where type = 'I'");
			}
			if (!"".equals(startDate))
				sb.append(" and receive_date between to_timestamp('"+escapeSql(startDate)+"','YYYYMMDDHH24MISS') and to_timestamp('"+escapeSql(endDate)+"','YYYYMMDDHH24MISS')");

			if(!"".equals(telephone)){
					String s = book.findAddrTel(telephone,book);
					if(s.indexOf("\'@\'")!=-1 && telephone.indexOf('\'')==-1){
						sb.append(" and originator in("+s+")");
					}else{
						sb.append(" and originator like '%"+escapeSql(s)+"%'");
					}
			}
		}

		/* 处理关键字查询 */
		if(!condition.getKeyWord().isEmpty()){
			// The keyword clause is appended after both branch-specific where clauses, so it
			// always follows an existing condition and can begin with and. A null keyword throws
			// here, which the empty catch turns into an empty page.
			sb.append(" and text like '%"+escapeSql(condition.getKeyWord())+"%'");
		}

		// 统计语句：把第一个 * 换成计数
		StringBuffer sb1 = new StringBuffer(sb.toString());
		// The count query is copied before order by and paging are added. The buffer always starts
		// with select *, so the first asterisk is that one. For example, select * from T where …
		// becomes select count(1) as totalnum from T where ….
		int start = sb1.indexOf("*");
		sb1.replace(start, start+1, "count(1) as totalnum");

		sb.append(" order by ");
		if(condition.getType()!=3){
			sb.append("sent_date ");
		}else{
			sb.append("receive_date ");
		}

		if(condition.getOrder()==0){
			sb.append("desc");
		}else{
			sb.append("asc");
		}



		page.setPageIndex(condition.getPageIndex());

		// Paging wraps the finished, ordered query by inserting at position 0 and appending the
		// ROWNUM bounds. The result keeps rows (index-1)*size+1 through index*size.
		sb.insert(0, "select * from (select a.*,ROWNUM RN from (");
		sb.append(") a where ROWNUM<="+page.getPageIndex()*page.getPageSize()+") where RN > "+(page.getPageIndex()-1)*page.getPageSize());
		// The list is raw because it receives OutMessage objects for sent queries and InMessage
		// objects for type 3.
		List list = page.getData();
		rs = stmt.executeQuery(sb.toString());
		while (rs.next()) {
			if(condition.getType()!=3){
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				// For outgoing rows, createTime is filled from sent_date, the same column the date
				// filter and the ordering use.
				msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
				msg.setGateway_id(rs.getString("gateway_id"));
				msg.setName(book.findAddrName(rs.getString("recipient"),book));
				msg.setRecipient(rs.getString("recipient"));
				msg.setStatus((char)rs.getCharacterStream("status").read());
				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));
				msg.setUserId(rs.getString("user_id"));
				list.add(msg);
			}else{
				InMessage msg = new InMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setGateway_id(rs.getString("gateway_id"));
				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
				msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
				msg.setName(book.findAddrName(rs.getString("originator"),book));
				msg.setOriginator(rs.getString("originator"));
				list.add(msg);
			}
		}
		rs.close();
		// 统计总记录结果
		rs = stmt.executeQuery(sb1.toString());
		// The count reuses the same Statement after the page result set has been closed, and it
		// fills totalNum and pageNum by the same ceiling rule as the other paged methods.
		if (rs.next()) {
			page.setTotalNum(rs.getLong(1));
			if(page.getTotalNum()%page.getPageSize()==0){
				page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
			}else{
				page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1L));
			}
		}
	} catch (java.lang.Exception e) {
		}finally {
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}
		return (Page)page;

	}

	/**
	 * Applies the same filters and ordering as findMsgByCondition but without paging or a count,
	 * and returns every matching row as OutMessage or InMessage objects. Unlike the paged version,
	 * failures are rethrown wrapped in SQLException. A filter changed in one method has to be
	 * changed in the other to keep them in step.
	 */
	public List findAllMsgByCondition(Condition condition,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook book = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try{
		conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
		stmt = conn.createStatement();

		//处理发送日期输入域的输入
		String date1 = condition.getSendDate()==null?"":condition.getSendDate();
		String date2 = condition.getEndDate()==null?"":condition.getEndDate();
		String startDate=null;
		String endDate=null;

		String telephone = condition.getTelephone()==null?"":condition.getTelephone();//得到电话号码输入域的输入
		String content = condition.getSendContent()==null?"":condition.getSendContent();//得到发送内容输入域的输入

		// Uses the same date-window rules as the paged search: a 14-digit value gives a minute,
		// hour or day range, and an 8-digit date gives whole days.
		if (date1.matches("\\d{4}-\\d{2}-\\d{2}") || date1.matches("\\d{8}") || date1.matches("\\d{14}")){
		  try {
			  	String temp = date1.replaceAll("-", "");
				if (temp.matches("\\d{14}")){ //2019年4月5日19:36:24
					String hh = temp.substring(8,10); //19
					String mm = temp.substring(10,12); //36
					if (hh.compareTo("24")>0){
					    hh="00";
					}
					if (mm.compareTo("59")>0){
					    mm="00";
					}
					if("00".equals(hh)){
						startDate = temp.substring(0,8)+"000000";
						endDate = startDate.substring(0,8) + "235959";
					} else if ("00".equals(mm)){
						startDate = temp.substring(0,10)+"0000";
						endDate = startDate.substring(0,10) + "5959";
					} else { //以后时间细化到分 ; 不包括秒
						startDate = temp.substring(0,12)+"00";
						endDate = startDate.substring(0,12) + "59";
					}
				}else{ //2019年4月5日
					startDate = temp+"000000";
					endDate = (date2.isEmpty() ? temp : date2.replaceAll("-", ""))+"235959";
				}
		    }catch (java.lang.Exception e) {
					startDate = "";
			}
		} else {
			startDate = "";
		}
		//拼接sql语句
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ");
		if(condition.getType()==3){//查询接收短信

			sb.append(getProperty("tables.sms_in"));

		}else{
			sb.append(getProperty("tables.sms_out"));
		}


		if(condition.getType()!=3){
			sb.append(" where status = ");

			if(condition.getType()!=1){//查询失败短信
				sb.append("'F'");
			}else{//查询成功短信
				sb.append("'S'");
			}

			if(!"admin".equals(user.getUserId())){
				sb.append(" and user_id='"+escapeSql(user.getUserId())+"'");
			}

			if(!"".equals(startDate)){
				sb.append(" and sent_date between to_timestamp('"+escapeSql(startDate)+"','YYYYMMDDHH24MISS') and to_timestamp('"+escapeSql(endDate)+"','YYYYMMDDHH24MISS')");
			}

			if(!"".equals(telephone)){
					String s = book.findAddrTel(telephone,book);
					if(s.indexOf("\'@\'")!=-1 && telephone.indexOf('\'')==-1){
						sb.append(" and recipient in("+s+")");
					}else{
						sb.append(" and recipient like '%"+escapeSql(s)+"%'");
					}
			}

			if(!"".equals(content)){
				sb.append(" and user_id like '%"+escapeSql(content)+"%'");
			}
		}else{//查询接收短信条件

			if(!"admin".equals(user.getUserId())){
				sb.append(" where type = 'I'");
			}else{
				sb.append(" where type = 'I'");
			}
			if(!"".equals(startDate)){
				sb.append(" and receive_date between to_timestamp('"+escapeSql(startDate)+"','YYYYMMDDHH24MISS') and to_timestamp('"+escapeSql(endDate)+"','YYYYMMDDHH24MISS')");
			}

			if(!"".equals(telephone)){
					String s = book.findAddrTel(telephone,book);
					if(s.indexOf("\'@\'")!=-1 && telephone.indexOf('\'')==-1){
						sb.append(" and originator in("+s+")");
					}else{
						sb.append(" and originator like '%"+escapeSql(s)+"%'");
					}
			}
		}

		/* 处理关键字查询 */
		if(!condition.getKeyWord().isEmpty()){
			sb.append(" and text like '%"+escapeSql(condition.getKeyWord())+"%'");
		}


		sb.append(" order by ");
		if(condition.getType()!=3){
			sb.append("sent_date ");
		}else{
			sb.append("receive_date ");
		}

		if(condition.getOrder()==0){
			sb.append("desc");
		}else{
			sb.append("asc");
		}

		// No ROWNUM bound is applied, so the entire match set is read into the list.
		rs = stmt.executeQuery(sb.toString());
		while (rs.next()) {
			if(condition.getType()!=3){
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
				msg.setGateway_id(rs.getString("gateway_id"));

				msg.setName(book.findAddrName(rs.getString("recipient"),book));
				msg.setRecipient(rs.getString("recipient"));
				msg.setStatus((char)rs.getCharacterStream("status").read());
				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));
				msg.setUserId(rs.getString("user_id"));
				list.add(msg);
			}else{
				InMessage msg = new InMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setGateway_id(rs.getString("gateway_id"));

				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
				msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
				msg.setName(book.findAddrName(rs.getString("originator"),book));
				msg.setOriginator(rs.getString("originator"));
				list.add(msg);
			}
		}
		} catch (java.lang.Exception e) {
			throw new SQLException(e);
		}finally {
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}
		return list;
	}

	/**
	 * Replaces the alert settings for one CCID. Any existing row with that ccid_id is deleted, and
	 * then a new row is inserted with the current time as add_time. Returns false on any exception
	 * after driver loading, and true otherwise.
	 */
	public boolean AddAlertInfoToDB(AlertInfo alertInfoInstance) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			String ccidId = alertInfoInstance.getCCID();
			String sms_alert = getProperty("tables.sms_alert");
			// 判断表中是否有记录，有就删除
			stmt = conn.createStatement();
			// Column names are double-quoted, so the database matches them with exact case,
			// including the mixed-case maxLimit_number.
			rs = stmt.executeQuery("select * from " + sms_alert + " where \"ccid_id\"='" + escapeSql(ccidId)+"'");
			if(rs.next()){
				pstmt = conn.prepareStatement("delete from "+ sms_alert +" where \"ccid_id\" = '"+escapeSql(ccidId)+"'");
				pstmt.executeUpdate();
				// The delete statement is closed here because the finally block closes only
				// pstmt2.
				if(pstmt !=null)
					pstmt.close();
				pstmt = null;
			}
			// 添加新记录
			String addSql1 = String.format("insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)",sms_alert);
			pstmt2 = conn.prepareStatement(addSql1);
			pstmt2.setString(1, alertInfoInstance.getCCID());
			// The numeric fields are bound as strings; for example, an alertNumber of 5 is written
			// as the text 5. getAlertInfoFromDB parses these columns back with Integer.valueOf.
			pstmt2.setString(2, String.valueOf(alertInfoInstance.getAlertNumber()));
			pstmt2.setString(3, String.valueOf(alertInfoInstance.getSentNumber()));
			pstmt2.setString(4, alertInfoInstance.getCallNumber());
			pstmt2.setString(5, alertInfoInstance.getAlertMsg());
			pstmt2.setString(6, String.valueOf(alertInfoInstance.getMaxLimitNumber()));

			pstmt2.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			pstmt2.executeUpdate();



		} catch (java.lang.Exception e) {
			return false;
		}finally {
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (pstmt2!=null)
				pstmt2.close();
			if (conn!=null)
				conn.close();
		}
		return true;
	}

	/**
	 * Returns the row for this CCID, or the AlertInfo created here untouched if no row exists. A
	 * non-numeric count column raises NumberFormatException, which is printed and leaves the
	 * object partly filled.
	 */
	public AlertInfo getAlertInfoFromDB(String ccid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		AlertInfo alertInfo = new AlertInfo();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
			String sms_alert = getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select * from " + sms_alert + " where \"ccid_id\" = '"+escapeSql(ccid)+"'");
			if(rs.next()){
				alertInfo.setCCID(rs.getString("ccid_id"));
				alertInfo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
				alertInfo.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
				alertInfo.setCallNumber(rs.getString("call_number"));
				alertInfo.setAlertMsg(rs.getString("alert_msg"));
				alertInfo.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
			}

		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}finally {
			if (rs!=null)
				rs.close();
			if (stmt!=null)
				stmt.close();
			if (conn!=null)
				conn.close();
		}
		return alertInfo;
	}

	/**
	 * 用于暴露接口获取新短信的时候
	 * @param keyWord
	 * @param limit
	 * @return
	 */
	public String getHttpReceiveApiSQL(String keyWord , int limit){
		// Only builds SQL text for the caller to run. The inner query lists incoming messages
		// filtered by the clause from GenerateRecvSQL and sorted by id from highest to lowest. The
		// outer ROWNUM numbers rows that are already sorted, so a limit of 50 yields the 50
		// highest ids, and a limit of 0 or less yields none.
		StringBuffer sb = new StringBuffer();
		sb.append("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN");
		sb.append(" from (");
		sb.append("select id,originator,message_date,text,encoding,gateway_id,type,receive_date");
		sb.append(" from ");
		sb.append(getProperty("tables.sms_in"));
		sb.append( GenerateRecvSQL(keyWord) );
		sb.append(" order by id desc");
		sb.append(") a where ROWNUM<= "+limit);
		return sb.toString();
	}

	public String getHttpReceiveApiSQL(String keyWord , int limit,int filterId){
		// This variant passes filterId to the two-argument GenerateRecvSQL and sorts by ascending
		// id, so the limit keeps the lowest matching ids.
		StringBuffer sb = new StringBuffer();
		sb.append("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN");
		sb.append(" from (");
		sb.append("select id,originator,message_date,text,encoding,gateway_id,type,receive_date");
		sb.append(" from ");
		sb.append(getProperty("tables.sms_in"));
		sb.append( GenerateRecvSQL(keyWord , filterId) );
		sb.append(" order by id asc");
		sb.append(") a where ROWNUM<= "+limit);
		return sb.toString();
	}

	// 单引号加倍，使值留在 SQL 字符串字面量之内
	private static String escapeSql(String value) {
		// Returns null for null input. For example, O'Brien becomes O''Brien, which the database
		// reads as a single quote inside a quoted literal. When a caller concatenates a null
		// result, the SQL contains the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public static void main(String[] args) {
		// Prints a fixed query in the shape getHttpReceiveApiSQL builds, for limit 5000 against
		// smsserver_in with no filter clause. It never touches a database.
		System.out.println("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) a where ROWNUM<= 5000");
	}
}
