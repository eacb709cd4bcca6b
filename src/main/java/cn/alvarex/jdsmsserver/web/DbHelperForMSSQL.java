/*
 * Runs the database work of an SMS service against SQL Server: user and add-record listings, the
 * pending outbound queue, searches over sent, failed and received messages, and the text of the
 * receive-API queries. Each method loads the JDBC driver class named by the driver property, opens
 * its own connection from the url and credentials, runs T-SQL and closes everything in finally. No
 * connection or statement outlives a call, so the only shared state is the configuration and
 * database id set by the constructor. Paging never uses OFFSET: it either nests TOP queries or
 * excludes the ids of earlier pages with NOT IN, then fills a Page whose page count is the ceiling
 * of the row count over the page size. The user id admin sees every row, while any other user is
 * narrowed to its own user_id.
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
 * Inherits the configuration lookup, credentials, date conversion and receive-filter helpers from
 * DbHelper. Overrides its query methods with SQL Server forms that rely on TOP and on derived
 * tables aliased with as.
 */
public class DbHelperForMSSQL extends DbHelper {
    
    /**
     * Replaces the default value of the outbound table's gateway_id column by dropping the named
     * default constraint and adding it again with the new value. Both statements run in one
     * transaction with auto-commit off, so a failed add can be rolled back to the old default.
     * Returns true only after the commit; an exception thrown once the connection is open makes it
     * return false.
     */
    @Override
    public boolean modifySendTable(String gateway_id) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // Instantiating the driver class registers it with DriverManager, so the getConnection
            // call below can find it. Every method in this class repeats these two steps and never
            // shares a connection.
            Class.forName(getProperty("driver")).newInstance();
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            // Auto-commit off keeps the drop and the add in one unit until the commit on the
            // success path.
            conn.setAutoCommit(false);

            //移除原有约束
            stmt = conn.prepareStatement(String.format("alter table %s drop constraint DF_smssvr_out_gateway_id", getProperty("tables.sms_out")));
            stmt.executeUpdate();
            // The first statement is closed before the variable is reused, because finally only
            // closes whatever stmt holds last.
            DbUtils.close(stmt);

            //新约束
            stmt = conn.prepareStatement(String.format("alter table %s add constraint DF_smssvr_out_gateway_id default '" + gateway_id.replace("'", "''") + "' for gateway_id", getProperty("tables.sms_out")));
            stmt.executeUpdate();
            // Reached only if both statements ran; a failure in either one jumps to the rollback
            // instead.
            conn.commit();
        } catch (Exception ex) {
            try {
               // Undoes the drop if the add failed, so the previous default stays. A failure of
               // the rollback itself is ignored, and the method still returns false.
               conn.rollback(); 
            } catch (SQLException ex1) {
               
            }
            return false;
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    
                }
            }
            // Closes the connection without throwing, after the statement, whatever the outcome.
            DbUtils.closeQuietly(conn);
        }
        return true;
    }
    
    /**
     * Fills one page of users other than admin, with the total count and page count. Paging nests
     * three TOP queries: the innermost takes the first pageIndex*size rows ascending by user_id,
     * the middle reverses them and keeps size rows, and the outer keeps that descending order.
     * With size 10 and pageIndex 3, the inner query takes 30 rows and the middle keeps ranks 21 to
     * 30, returned with rank 30 first. pageIndex 0 gives TOP 0 and an empty page.
     */
    @Override
    public Page getUserList(int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException,IOException {
            Class.forName(getProperty("driver")).newInstance();
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            // Created before the try so the catch can still return it. A failure midway returns
            // the rows mapped so far, without the totals this method would set.
            Page p = new Page();
        	
            try {
                //得到数据源
                conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
                stmt = conn.createStatement();
                p.setPageIndex(pageIndex);
                rs = stmt.executeQuery("select * from (" +
                                            "select top " + p.getPageSize4User() + " * from (" +
                                                "select top " + pageIndex*p.getPageSize4User() + " * from " + getProperty("tables.sms_user") + " where user_id <> 'admin' order by user_id asc" +
                                            ")as a order by user_id desc " +
                                            ") as b order by user_id desc");
                ArrayList al = p.getData();
                while(rs.next()){
                    User us = new User();
                    us.setUserId(rs.getString("user_id"));
                    us.setPassword(rs.getString("password"));
                    us.setUserDesc(rs.getString("user_desc"));
                    us.setSurplusNumber(rs.getInt("surplus_number"));
                    us.setFlag(rs.getInt("flag"));
                    al.add(us);
                }
                // The count uses the same user_id <> 'admin' filter as the page query, so the page
                // numbers match the rows listed.
                rs = stmt.executeQuery("select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'" );
                if(rs.next()){
                	p.setTotalNum(rs.getLong(1));
                    // The page count is the ceiling of total over size. With 25 users at size 10,
                    // 25 % 10 is 5, so 25 / 10 + 1 gives 3 pages; 20 users give exactly 2; zero
                    // users give 0 pages.
                    if(p.getTotalNum()%p.getPageSize4User()==0){
                    	p.setPageNum((int)(p.getTotalNum()/p.getPageSize4User()));
                    }else{
                    	p.setPageNum((int)(p.getTotalNum()/p.getPageSize4User()+1));
                    }
                }
            }catch (Exception e) {
                // Any failure, a lost connection included, is swallowed and the partly filled Page
                // is returned. The finally block still closes the resources.
                return p;
            }finally {
                // Closes in reverse order of opening. A close failure here does propagate, because
                // this finally catches nothing.
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
            }
            return p;
    }
    
    /**
     * Returns one page of add records, newest first, with the matching total and page count. When
     * userId is null the records of all users are listed; otherwise only that user's records. The
     * page size comes from getPageSize4User, as in the user list.
     */
    @Override
    public Page getAddRecordList(String userId,int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException,IOException {
            Class.forName(getProperty("driver")).newInstance();
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Page p = new Page();
            try {
                //得到数据源
                conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
                String sql="";
                p.setPageIndex(pageIndex);
                // Both forms nest the same three TOP queries. The inner takes the newest
                // pageIndex*size records, the middle sorts them ascending and keeps the oldest
                // size of them (exactly this page), and the outer restores newest first. With size
                // 10 and pageIndex 2, the inner keeps the 20 newest and the middle keeps the 11th
                // to 20th newest, which come back newest first.
                if(userId==null)
                    sql = "select * from (" + 
                                        "select top " + p.getPageSize4User() + " * from (" +
		                                    "select top " + pageIndex*p.getPageSize4User() + " * from " + getProperty("tables.sms_record") + "  order by add_time desc" +
		                                ")as a order by add_time asc " +
                                		") as b order by add_time desc";
                else
                    sql = "select * from (" + 
                            "select top " + p.getPageSize4User() + " * from (" +
	                            "select top " + pageIndex*p.getPageSize4User() + " * from " + getProperty("tables.sms_record") + " where user_id = ? order by add_time desc" +
	                        ")as a order by add_time asc " +
                    	    ") as b order by add_time desc";
                stmt = conn.prepareStatement(sql);
                // The placeholder exists only in the filtered form, so binding is skipped when
                // userId is null.
                if(userId!=null)
                    stmt.setString(1, userId);
                rs = stmt.executeQuery();
                ArrayList al = p.getData();
                while(rs.next()){
                	Record re = new Record();
                	re.setRecordId(rs.getString("record_id"));
                	re.setAddTime(DateFormat(rs.getTimestamp("add_time")));
                	re.setUserId(rs.getString("user_id"));
                	re.setAddNumber(rs.getInt("add_number"));
                    al.add(re);
                }
                sql="";
                // The count takes the same userId filter as the page query, so the totals describe
                // the records listed.
                if(userId==null)
                    sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
                else
                    sql = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + " where user_id = ?";
                // The first result set and statement are closed before reuse; finally would only
                // close the second pair.
                rs.close();
                stmt.close();
                stmt = conn.prepareStatement(sql);
                if(userId!=null)
                    stmt.setString(1, userId);
                rs = stmt.executeQuery();
                if(rs.next()){
                	p.setTotalNum(rs.getLong(1));
                    // Same ceiling division as in the user list: 31 records at size 10 give 3 + 1
                    // = 4 pages.
                    if(p.getTotalNum()%p.getPageSize4User()==0){
                    	p.setPageNum((int)(p.getTotalNum()/p.getPageSize4User()));
                    }else{
                    	p.setPageNum((int)(p.getTotalNum()/p.getPageSize4User()+1));
                    }
                }
            }catch (Exception e) {
                // Failures are swallowed here as well, and the Page holds whatever rows were
                // mapped before the error.
                return p;
            }finally {
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
            }
            return p;
    }
    
    /**
     * Only stores the configuration and database id in inherited fields. Nothing is opened here:
     * each method later opens and closes its own connection.
     */
    public DbHelperForMSSQL(PropertiesConfiguration props,String dbid) {
    	this.props = props;
    	this.dbid = dbid;
    }
    
    /**
     * 获得待发信息列表
     */
    @Override
    public Page waitForSendMsgList(int pageIndex,User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        // Lists one page of the outbound queue: rows in status U, Q or Z (Z being what
        // cancelWaitMsg sets), ordered by priority descending, then id, with the total and page
        // count. Paging skips earlier pages with NOT IN. For pageIndex 3 and size 20, the subquery
        // picks the first 40 ids in the same order and the outer TOP 20 returns rows 41 to 60. The
        // subquery must keep the outer filter and ordering, or the rows skipped would not be the
        // earlier pages.
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Page p = new Page();
        try {
            conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
            p.setPageIndex(pageIndex);
            
            String sql = "select * from " +
                            "(" +
                                "select top " + p.getPageSize() + " * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and id not in " +
                                "(select top " + (p.getPageIndex()-1)*p.getPageSize() + " id from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') order by priority desc, id) order by priority desc, id" +
                            ") as a order by priority desc, id";
            // Users other than admin get the same query with user_id=? in both the outer query and
            // the subquery, so both the skipping and the taking see only that user's rows.
            if(!"admin".equals(user.getUserId())){
                
            	sql =  "select * from " +
            			"(" +
            				"select top " + p.getPageSize() + " * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id=?" + " and id not in " +
            				"(select top " + (p.getPageIndex()-1)*p.getPageSize() + " id from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id=? order by priority desc, id) order by priority desc, id" +
            				") as a order by priority desc, id";
            }
            
            stmt = conn.prepareStatement(sql);
            // Placeholders are numbered in text order: 1 is the outer filter and 2 the subquery's,
            // and both take the same user id.
            if(!"admin".equals(user.getUserId())){
                stmt.setString(1, user.getUserId());
                stmt.setString(2, user.getUserId());
            }
            rs = stmt.executeQuery();
            ArrayList al = p.getData();
            // The user's address book turns each recipient number into a display name, while the
            // recipient field keeps the stored number.
            UserAddrBook bookCache = user.getAddrBook();
            while(rs.next()){
                OutMessage msg = new OutMessage();
                msg.setId(rs.getLong("id"));
                msg.setContent(rs.getString("text"));
                msg.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
                msg.setGateway_id(rs.getString("gateway_id"));
                msg.setName(bookCache.findAddrName(rs.getString("recipient"),bookCache));
                msg.setRecipient(rs.getString("recipient"));
                // Status and type are single-character codes. Only the first character of each
                // column's stream is read and cast to char.
                msg.setStatus((char)rs.getCharacterStream("status").read());
                msg.setType((char)rs.getCharacterStream("type").read());
                msg.setWap_url(rs.getString("wap_url"));
                al.add(msg);
            }
            
            // The count mirrors the page filter, with one placeholder instead of two for users
            // other than admin.
            sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
            if(!"admin".equals(user.getUserId())){
                sql = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id=?";
            }
            // The page's result set and statement are closed before the variables are reused for
            // the count.
            rs.close();
            stmt.close();
            stmt = conn.prepareStatement(sql);
            if(!"admin".equals(user.getUserId())){
                stmt.setString(1, user.getUserId());
            }
            rs = stmt.executeQuery();
            if(rs.next()){
                p.setTotalNum(rs.getLong(1));
                if(p.getTotalNum()%p.getPageSize()==0){
                    p.setPageNum((int)(p.getTotalNum()/p.getPageSize()));
                }else{
                    p.setPageNum((int)(p.getTotalNum()/p.getPageSize()+1));
                }
            }
        }catch (Exception e) {
            // Any failure returns the Page as filled so far; finally still closes the connection.
            return p;
        }finally {
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
            if(conn!=null)conn.close();
        }
        return p;
    }

    /**
     * 取消待发列表中的信息
     */
    @Override
    public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        // Marks pending outbound messages (status U or Q) as Z: only the caller's rows, or
        // everyone's for admin. Rows in any other state keep theirs. Under the connection's
        // default auto-commit, the update is committed as soon as it runs. Errors reach the caller
        // after finally closes the statement and connection.
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
            String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
            if(!"admin".equals(user.getUserId())){
                sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id=?";
            }
            stmt = conn.prepareStatement(sql);
            if(!"admin".equals(user.getUserId())){
                stmt.setString(1, user.getUserId());
            }
            stmt.executeUpdate();
        }catch (Exception e) {
            // Rethrowing the caught Exception compiles because Java's precise rethrow lets it
            // carry only the checked types that the try block can throw.
            throw e;
        }finally {
            if(stmt!=null)stmt.close();
            if(conn!=null)conn.close();
        }
    }
    
    /**
     * 删除已取消的待发短信
     */
    @Override
    public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
	// Deletes the outbound rows in state Z (those that cancelWaitMsg marked) for the caller, or
	// for everyone when the caller is admin. A pending message must therefore be cancelled before
	// it can be removed. As in cancelWaitMsg, errors propagate after cleanup.
	Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
            String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
            if(!"admin".equals(user.getUserId())){
                sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z') and user_id=?";
            }
            stmt = conn.prepareStatement(sql);
            if(!"admin".equals(user.getUserId())){
                stmt.setString(1, user.getUserId());
            }
            stmt.executeUpdate();
        }catch (Exception e) {
            throw e;
        }finally {
            if(stmt!=null)stmt.close();
            if(conn!=null)conn.close();
        }
	
    }
    
    
    /**
     * 根据多种条件查询短信
     */
    @Override
    public Page findMsgByCondition(Condition c,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
            // Searches one page of outbound messages with status S (type 1) or F (any other type
            // except 3), or of received messages (type 3). Optional filters are a date range, a
            // phone, sendContent and a keyword. The method builds the count SQL and its parameters
            // first, then the page query, whose outer TOP and NOT IN subquery repeat the same
            // filters. It fills the Page with OutMessage or InMessage objects plus the total and
            // page count; any failure returns the Page as filled so far.
            UserAddrBook bookCache = user.getAddrBook();
            Class.forName(getProperty("driver")).newInstance();
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement stmt = null;
            String sql = "";
            Page p = new Page();
            try {
                    conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
                    String startDate = "";
                    String endDate = "";
                    Timestamp d = null;
                    Timestamp d2 = null;
                    // Missing conditions become empty strings, which the later checks treat as no
                    // filter.
                    String recipient = (c.getTelephone()==null?"":c.getTelephone());
                    String content = (c.getSendContent()==null?"":c.getSendContent());
                    String dateStr = (c.getSendDate()==null?"":c.getSendDate());
                    String dateStr1 = (c.getEndDate()==null?"":c.getEndDate());
                    //yyyy-MM-dd
                    if(dateStr.matches("\\d{4}-\\d{2}-\\d{2}") || dateStr.matches("\\d{8}") || dateStr.matches("\\d{14}")) {
                        try{
                            // Removing the dashes turns yyyy-MM-dd into eight digits, which then
                            // take the whole-day branch below.
                            dateStr = dateStr.replaceAll("-", "");
                            dateStr1 = dateStr1.replaceAll("-", "");

                            //精确到小时
                            if(dateStr.matches("\\d{14}")) {
                                String hour = dateStr.substring(8,10);
                                String min = dateStr.substring(10,12);

                                // For two-digit text, string comparison behaves like numeric
                                // comparison, so hour 25 or minute 61 ranks above the limit and is
                                // treated as 00. The clamped values only choose the branch; the
                                // substrings below are still cut from the original text.
                                if(hour.compareTo("24")>0) hour = "00";
                                if(min.compareTo("59")>0) min = "00";

                                // Hour 00 selects whole days: the range runs from 000000 of the
                                // start day to 235959 of the end day.
                                if("00".equals(hour)) {
                                    startDate = dateStr.substring(0,8) + "000000";
                                    endDate = dateStr1.substring(0,8) + "xxxxxx";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.replaceAll("xxxxxx", "235959"));
                                }else if("00".equals(min)) {
                                    startDate = dateStr.substring(0,10) + "0000";
                                    endDate = dateStr1.substring(0,10) + "xxxx";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.replaceAll("xxxx", "5959"));
                                }else{
                                    startDate = dateStr.substring(0, 12) + "00";
                                    endDate = dateStr1.substring(0, 12) + "00";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.substring(0, 12) + "59");
                                }
                            }else{
                                // Eight-digit dates also span whole days, from 000000 on the start
                                // day to 235959 on the end day.
                                startDate = dateStr + "000000";
                                endDate = dateStr1 + "xxxxxx";
                                d = DateFromString(startDate);
                                d2 = DateFromString(endDate.replaceAll("xxxxxx", "235959"));
                            }
                        }catch (Exception e) {
                            // Any parse or substring failure, such as an empty or shorter end
                            // date, clears startDate, and the search then runs without a date
                            // range.
                            startDate = "";
                        }
                    }

                    p.setPageIndex(c.getPageIndex());

                    // countParams collects values in the order their placeholders are appended to
                    // the count SQL. setParams binds them by position, so each ? and its add must
                    // stay together.
                    List countParams = new ArrayList();
                    StringBuffer querySql = new StringBuffer();
                    querySql.append("select count(1) as totalnum from ");
                    // Type 3 reads the received table; every other type reads the outbound table.
                    if(c.getType()==3) 
                        querySql.append(getProperty("tables.sms_in"));
                    else
                        querySql.append(getProperty("tables.sms_out"));
                        
                    //如果是查询发送成功或发送失败的数据
                    if(c.getType()!=3){
                        querySql.append(" where status = ");
                        if(c.getType()==1)
                            querySql.append("'S'");
                        else
                            querySql.append("'F'");

                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" and user_id=?");
                            countParams.add(user.getUserId());
                        }

                        if(!"".equals(startDate)) {
                            // The range is written as quoted literals in Timestamp.toString form
                            // (yyyy-mm-dd hh:mm:ss.f), and between includes both ends.
                            querySql.append(" and sent_date between '" + d + "' and '" + d2 + "'");
                        }

                        if(!"".equals(recipient)) {
                            // The address book maps the entered text to numbers. A result
                            // containing the three characters '@' is inserted verbatim as an IN
                            // list; anything else is matched as a substring with LIKE, so a
                            // partial number still finds rows.
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and recipient in(" + tem + ")");
                            }else{
                                querySql.append(" and recipient like ?");
                                countParams.add("%" + tem + "%");
                            }
                        }

                        // The sendContent condition is matched as a substring against the user_id
                        // column.
                        if(!"".equals(content)) {
                            querySql.append(" and user_id like ?");
                            countParams.add("%" + content + "%");
                        }
                        
                        if(!c.getKeyWord().isEmpty()){
                            querySql.append(" and text like ?");
                            countParams.add("%" + c.getKeyWord() + "%");
                        }

                    }else{ //如果是查询接收到的数据
                        // Both branches append the same type 'I' filter, so received messages are
                        // not narrowed by user.
                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" where type = 'I'");
                        }else{
                            querySql.append(" where type = 'I'");
                        }
                        
                        if(!"".equals(startDate)) {
                            querySql.append(" and receive_date between '" + d + "' and '" + d2 + "'");
                        }
                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and originator in(" + tem + ")");
                            }else{
                                querySql.append(" and originator like ?");
                                countParams.add("%" + tem + "%");
                            }
                        }
                        if(!c.getKeyWord().isEmpty()){
                            querySql.append(" and text like ?");
                            countParams.add("%" + c.getKeyWord() + "%");
                        }
                    }

                    //得到查询中数据的条数
                    sql = querySql.toString();

                    //正式查询数据
                    String subTable = "";
                    String subTable2 = "";
                    // queryParams follows the placeholders of the outer query and subParams those
                    // of the NOT IN subquery. Values are added to both in step, so the two lists
                    // keep the same order.
                    List queryParams = new ArrayList();
                    List subParams = new ArrayList();
                    // The buffer is reused for the page query; the count SQL was already copied
                    // into sql.
                    querySql.delete(0, querySql.length());
                    querySql.append("select * from (");
                    querySql.append("select top " + p.getPageSize() + " * from ");
                    if(c.getType()==3)
                        querySql.append(getProperty("tables.sms_in"));
                    else
                        querySql.append(getProperty("tables.sms_out"));

                    //如果是发送失败或发送成功的短信记录
                    if(c.getType()!=3) {
                        querySql.append(" where status = ");
                        if(c.getType()==1)
                            querySql.append("'S'");
                        else
                            querySql.append("'F'");

                        // Each filter is appended to querySql for the outer query and repeated in
                        // subTable for the subquery that skips earlier pages.
                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" and user_id=?");
                            subTable += " and user_id=?";
                            queryParams.add(user.getUserId());
                            subParams.add(user.getUserId());
                        }

                        if(!"".equals(startDate)) {
                            querySql.append(" and sent_date between '" + d + "' and '" + d2 + "'");
                            subTable += " and sent_date between '" + d + "' and '" + d2 + "'";	
                        }

                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and recipient in(" + tem + ")");
                                subTable += " and recipient in(" + tem + ")";
                            }else{
                                querySql.append(" and recipient like ?");
                                subTable += " and recipient like ?";
                                queryParams.add("%" + tem + "%");
                                subParams.add("%" + tem + "%");
                            }
                        }

                        if(!"".equals(content)) {
                            querySql.append(" and user_id like ?");
                            subTable += " and user_id like ?";
                            queryParams.add("%" + content + "%");
                            subParams.add("%" + content + "%");
                        }
                    }else{      //如果是接收到的短信记录
                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" where type = 'I'");
                            subTable += " where type = 'I'";
                        }else{
                            querySql.append(" where type = 'I'");
                            subTable += " where type = 'I'";
                        }
                        
                        if(!"".equals(startDate)) {
                            querySql.append(" and receive_date between '" + d + "' and '" + d2 + "'");
                            subTable += " and receive_date between '" + d + "' and '" + d2 + "'";
                        }
                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and originator in(" + tem + ")");
                                subTable += " and originator in(" + tem + ")";
                            }else{
                                querySql.append(" and originator like ?");
                                subTable += " and originator like ?";
                                queryParams.add("%" + tem + "%");
                                subParams.add("%" + tem + "%");
                            }
                        }
                    }
                    // The keyword filter comes last for both types, after the type-specific
                    // filters, matching its position in the count query.
                    if(!c.getKeyWord().isEmpty()){
                        querySql.append(" and text like ?");
                        subTable += " and text like ?";
                        queryParams.add("%" + c.getKeyWord() + "%");
                        subParams.add("%" + c.getKeyWord() + "%");
                    }
                    
                    
                    //按收短或发短进行归类，取得相应的ＳＱＬ
                    String keyWord;
                    String table;
                    // Order 0 means newest first and any other value oldest first. Outbound rows
                    // sort by sent_date, received rows by receive_date.
                    if(c.getOrder()==0) {
                        keyWord = "desc";
                    }else{
                        keyWord = "asc";
                    }
                    if(c.getType()!=3){
                        table = "sent_date";
                    }else{
                        table = "receive_date";
                    }

                    // The outbound subTable starts with and, so subTable2 supplies the where
                    // status clause it needs. The received subTable already starts with where type
                    // = 'I', so subTable2 stays empty for it.
                    if(c.getType()!=3){
                        subTable2 = " where status = ";
                        if(c.getType()==1){
                            subTable2 += "'S'";
                        }else{
                            subTable2 += "'F'";
                        }
                    }
                    if("sent_date".equals(table)) {
                        // The subquery takes the first (pageIndex-1)*size ids under the same
                        // filters and order, and the outer TOP takes the next size rows. pageIndex
                        // 2 at size 20 skips the first 20 ids and returns rows 21 to 40. The text
                        // ') as a' closes the derived table, and the final order by restores the
                        // sort.
                        querySql.append(" and id not in (select top " + (p.getPageIndex()-1)*p.getPageSize() + " id from " + getProperty("tables.sms_out") + " " + subTable2 + subTable + " order by " + table + " " + keyWord + ")" + " order by " + table + " " + keyWord + ") as a ");
                        querySql.append(" order by " + table + " " + keyWord);
                    }else{
                        querySql.append(" and id not in (select top " + (p.getPageIndex()-1)*p.getPageSize() + " id from " + getProperty("tables.sms_in")  + subTable + " order by " + table + " " + keyWord + ")" + " order by " + table + " " + keyWord + ") as a ");
                        querySql.append(" order by " + table + " " + keyWord);
                    }
                    ArrayList alist = p.getData();
                    // Outer values come first, then subquery values, matching the left-to-right
                    // order of the placeholders in the final SQL text.
                    queryParams.addAll(subParams);
                    stmt = conn.prepareStatement(querySql.toString());
                    setParams(stmt, queryParams);
                    rs = stmt.executeQuery();
                    while(rs.next()){
                        if(c.getType()!=3) {	
                            OutMessage msg = new OutMessage();
                            msg.setId(rs.getLong("id"));
                            msg.setContent(rs.getString("text"));
                            // For outbound rows, the createTime field is filled from sent_date.
                            msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                            msg.setGateway_id(rs.getString("gateway_id"));
                            msg.setName(bookCache.findAddrName(rs.getString("recipient"),bookCache));
                            msg.setRecipient(rs.getString("recipient"));
                            msg.setStatus((char)rs.getCharacterStream("status").read());
                            msg.setType((char)rs.getCharacterStream("type").read());
                            msg.setWap_url(rs.getString("wap_url"));
                            msg.setUserId(rs.getString("user_id"));
                            alist.add(msg);
                        }else{ //查询如果是接收到的短信记录
                            // Received rows keep both the message date and the receive date, and
                            // the name is looked up from the originator number.
                            InMessage msg = new InMessage();
                            msg.setId(rs.getLong("id"));		
                            msg.setContent(rs.getString("text"));
                            msg.setGateway_id(rs.getString("gateway_id"));
                            msg.setType((char)rs.getCharacterStream("type").read());
                            msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                            msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                            msg.setName(bookCache.findAddrName(rs.getString("originator"),bookCache));
                            msg.setOriginator(rs.getString("originator"));
                            alist.add(msg);
                        }
                    }
                    // The page's result set and statement are closed before the count statement is
                    // prepared.
                    rs.close();
                    stmt.close();
                    //查询条数
                    stmt = conn.prepareStatement(sql);
                    setParams(stmt, countParams);
                    rs = stmt.executeQuery();
                    if(rs.next()){
                        p.setTotalNum(rs.getLong(1));
                        // Same ceiling division: 41 matches at size 20 give 2 + 1 = 3 pages.
                        if(p.getTotalNum()%p.getPageSize()==0){
                                p.setPageNum((int)(p.getTotalNum()/p.getPageSize()));
                        }else{
                                p.setPageNum((int)(p.getTotalNum()/p.getPageSize()+1));
                        }
                    }
            }catch (Exception e) {
                // Any failure returns the Page as filled so far, after finally closes the
                // resources.
                return p;
            }finally {
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
            }
            return p;
    }

    @Override
    public List findAllMsgByCondition(Condition c, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
           // Runs the same search as findMsgByCondition without paging, returning every matching
           // OutMessage or InMessage in a plain List. Failures are thrown rather than answered
           // with partial results. Date parsing, type selection and ordering match
           // findMsgByCondition.
           UserAddrBook bookCache = user.getAddrBook();
            Class.forName(getProperty("driver")).newInstance();
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement stmt = null;
            List msgList = new ArrayList();
            try {
                    conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),getDbPassword());
                    String startDate = "";
                    String endDate = "";
                    Timestamp d = null;
                    Timestamp d2 = null;
                    String recipient = (c.getTelephone()==null?"":c.getTelephone());
                    String content = (c.getSendContent()==null?"":c.getSendContent());
                    String dateStr = (c.getSendDate()==null?"":c.getSendDate());
                    String dateStr1 = (c.getEndDate()==null?"":c.getEndDate());
                    //yyyy-MM-dd
                    if(dateStr.matches("\\d{4}-\\d{2}-\\d{2}") || dateStr.matches("\\d{8}") || dateStr.matches("\\d{14}")) {
                        try{
                            dateStr = dateStr.replaceAll("-", "");
                            dateStr1 = dateStr1.replaceAll("-", "");

                            //精确到小时
                            if(dateStr.matches("\\d{14}")) {
                                String hour = dateStr.substring(8,10);
                                String min = dateStr.substring(10,12);

                                if(hour.compareTo("24")>0) hour = "00";
                                if(min.compareTo("59")>0) min = "00";

                                if("00".equals(hour)) {
                                    startDate = dateStr.substring(0,8) + "000000";
                                    endDate = dateStr1.substring(0,8) + "xxxxxx";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.replaceAll("xxxxxx", "235959"));
                                }else if("00".equals(min)) {
                                    startDate = dateStr.substring(0,10) + "0000";
                                    endDate = dateStr1.substring(0,10) + "xxxx";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.replaceAll("xxxx", "5959"));
                                }else{
                                    startDate = dateStr.substring(0, 12) + "00";
                                    endDate = dateStr1.substring(0, 12) + "00";
                                    d = DateFromString(startDate);
                                    d2 = DateFromString(endDate.substring(0, 12) + "59");
                                }
                            }else{
                                startDate = dateStr + "000000";
                                endDate = dateStr1 + "xxxxxx";
                                d = DateFromString(startDate);
                                d2 = DateFromString(endDate.replaceAll("xxxxxx", "235959"));
                            }
                        }catch (Exception e) {
                            startDate = "";
                        }
                    }

                    StringBuffer querySql = new StringBuffer();
                    querySql.append("select count(1) as totalnum from ");
                    if(c.getType()==3) 
                        querySql.append(getProperty("tables.sms_in"));
                    else
                        querySql.append(getProperty("tables.sms_out"));
                        
                    //如果是查询发送成功或发送失败的数据
                    if(c.getType()!=3){
                        querySql.append(" where status = ");
                        if(c.getType()==1)
                            querySql.append("'S'");
                        else
                            querySql.append("'F'");

                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" and user_id=?");
                        }

                        if(!"".equals(startDate)) {
                            querySql.append(" and sent_date between '" + d + "' and '" + d2 + "'");
                        }

                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and recipient in(" + tem + ")");
                            }else{
                                querySql.append(" and recipient like ?");
                            }
                        }

                        if(!"".equals(content)) {
                            querySql.append(" and user_id like ?");
                        }
                        
                        if(!c.getKeyWord().isEmpty()){
                            querySql.append(" and text like ?");
                        }

                    }else{ //如果是查询接收到的数据
                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" where type = 'I'");
                        }else{
                            querySql.append(" where type = 'I'");
                        }
                        
                        if(!"".equals(startDate)) {
                            querySql.append(" and receive_date between '" + d + "' and '" + d2 + "'");
                        }
                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and originator in(" + tem + ")");
                            }else{
                                querySql.append(" and originator like ?");
                            }
                        }
                        if(!c.getKeyWord().isEmpty()){
                            querySql.append(" and text like ?");
                        }
                    }

                    //正式查询数据
                    String subTable = "";
                    String subTable2 = "";
                    List queryParams = new ArrayList();
                    List subParams = new ArrayList();
                    querySql.delete(0, querySql.length());
                    querySql.append("select * from (");
                    // No TOP on the select, so every row passing the filters is returned.
                    querySql.append("select * from ");
                    if(c.getType()==3)
                        querySql.append(getProperty("tables.sms_in"));
                    else
                        querySql.append(getProperty("tables.sms_out"));

                    //如果是发送失败或发送成功的短信记录
                    if(c.getType()!=3) {
                        querySql.append(" where status = ");
                        if(c.getType()==1)
                            querySql.append("'S'");
                        else
                            querySql.append("'F'");

                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" and user_id=?");
                            subTable += " and user_id=?";
                            queryParams.add(user.getUserId());
                            subParams.add(user.getUserId());
                        }

                        if(!"".equals(startDate)) {
                            querySql.append(" and sent_date between '" + d + "' and '" + d2 + "'");
                            subTable += " and sent_date between '" + d + "' and '" + d2 + "'";	
                        }

                        if(!"".equals(recipient)) {
                            // For outbound searches the entered phone is matched exactly with
                            // recipient=?, without the address-book lookup. Received searches
                            // below still use the lookup and LIKE.
                            querySql.append(" and recipient=?");
                            subTable += " and recipient=?";
                            queryParams.add(recipient);
                            subParams.add(recipient);
                        }

                        if(!"".equals(content)) {
                            querySql.append(" and user_id like ?");
                            subTable += " and user_id like ?";
                            queryParams.add("%" + content + "%");
                            subParams.add("%" + content + "%");
                        }
                    }else{      //如果是接收到的短信记录
                        if(!"admin".equals(user.getUserId())){
                            querySql.append(" where type = 'I'");
                            subTable += " where type = 'I'";
                        }else{
                            querySql.append(" where type = 'I'");
                            subTable += " where type = 'I'";
                        }
                        
                        if(!"".equals(startDate)) {
                            querySql.append(" and receive_date between '" + d + "' and '" + d2 + "'");
                            subTable += " and receive_date between '" + d + "' and '" + d2 + "'";
                        }
                        if(!"".equals(recipient)) {
                            String tem = bookCache.findAddrTel(recipient,bookCache);
                            if(tem.indexOf("'@'")!=-1){
                                querySql.append(" and originator in(" + tem + ")");
                                subTable += " and originator in(" + tem + ")";
                            }else{
                                querySql.append(" and originator like ?");
                                subTable += " and originator like ?";
                                queryParams.add("%" + tem + "%");
                                subParams.add("%" + tem + "%");
                            }
                        }
                    }
                    if(!c.getKeyWord().isEmpty()){
                        querySql.append(" and text like ?");
                        subTable += " and text like ?";
                        queryParams.add("%" + c.getKeyWord() + "%");
                        subParams.add("%" + c.getKeyWord() + "%");
                    }
                    
                    
                    //按收短或发短进行归类，取得相应的ＳＱＬ
                    String keyWord;
                    String table;
                    if(c.getOrder()==0) {
                        keyWord = "desc";
                    }else{
                        keyWord = "asc";
                    }
                    if(c.getType()!=3){
                        table = "sent_date";
                    }else{
                        table = "receive_date";
                    }

                    if(c.getType()!=3){
                        subTable2 = " where status = ";
                        if(c.getType()==1){
                            subTable2 += "'S'";
                        }else{
                            subTable2 += "'F'";
                        }
                    }
                    if("sent_date".equals(table)) {
                        // The subquery takes TOP 0 ids, so NOT IN excludes nothing and every
                        // filtered row is kept in the chosen order. Its placeholders still need
                        // their values from subParams.
                        querySql.append(" and id not in (select top 0 id from " + getProperty("tables.sms_out") + " " + subTable2 + subTable + " order by " + table + " " + keyWord + ")" + ") as a ");
                        querySql.append(" order by " + table + " " + keyWord);
                    }else{
                        querySql.append(" and id not in (select top 0 id from " + getProperty("tables.sms_in")  + subTable + " order by " + table + " " + keyWord + ")" + ") as a ");
                        querySql.append(" order by " + table + " " + keyWord);
                    }
                    // Outer values first, then subquery values, the same order in which their
                    // placeholders appear in the text.
                    queryParams.addAll(subParams);
                    stmt = conn.prepareStatement(querySql.toString());
                    setParams(stmt, queryParams);
                    rs = stmt.executeQuery();
                    while(rs.next()){
                        if(c.getType()!=3) {	
                            OutMessage msg = new OutMessage();
                            msg.setId(rs.getLong("id"));
                            msg.setContent(rs.getString("text"));
                            msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                            msg.setGateway_id(rs.getString("gateway_id"));
                            msg.setName(bookCache.findAddrName(rs.getString("recipient"),bookCache));
                            msg.setRecipient(rs.getString("recipient"));
                            msg.setStatus((char)rs.getCharacterStream("status").read());
                            msg.setType((char)rs.getCharacterStream("type").read());
                            msg.setWap_url(rs.getString("wap_url"));
                            msg.setUserId(rs.getString("user_id"));
                            msgList.add(msg);
                        }else{ //查询如果是接收到的短信记录
                            InMessage msg = new InMessage();
                            msg.setId(rs.getLong("id"));		
                            msg.setContent(rs.getString("text"));
                            msg.setGateway_id(rs.getString("gateway_id"));
                            msg.setType((char)rs.getCharacterStream("type").read());
                            msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                            msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                            msg.setName(bookCache.findAddrName(rs.getString("originator"),bookCache));
                            msg.setOriginator(rs.getString("originator"));
                            msgList.add(msg);
                        }
                    }
                    
            }catch (Exception e) {
                // Errors propagate after finally closes the result set, statement and connection.
                throw e;
            }finally {
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(conn!=null)conn.close();
            }
            return msgList;        
    }
    
    /**
     * Builds but does not run a query for at most limit received rows. Whatever
     * GenerateRecvSQL(lastId) returns is appended after the table name, before the order by. The
     * inner TOP sorts by id descending, so the rows with the highest ids pass, and the outer
     * select wraps them as s. A limit of 0 gives TOP 0 and no rows.
     */
    @Override
    public String getHttpReceiveApiSQL(String lastId, int limit) {
        String getHttpReceiveApiSQL = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date "
                + " from (select top " + limit + " id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");
        getHttpReceiveApiSQL += GenerateRecvSQL(lastId);
        getHttpReceiveApiSQL += " order by id desc";
        getHttpReceiveApiSQL += ") as s";
        return getHttpReceiveApiSQL;
    }
    
    /**
     * Same shape, but the appended text comes from GenerateRecvSQL(lastId, pageidx) and the inner
     * sort is ascending. TOP therefore keeps the lowest passing ids: with limit 100, the 100
     * oldest matching rows.
     */
    @Override
    public String getHttpReceiveApiSQL(String lastId, int limit, int pageidx)  {
        String getHttpReceiveApiSQL = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date "
                + " from (select top " + limit + " id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");

        getHttpReceiveApiSQL += GenerateRecvSQL(lastId, pageidx);
        getHttpReceiveApiSQL += " order by id asc";
        getHttpReceiveApiSQL += ") as s";
        return getHttpReceiveApiSQL;
    }
    
    /**
     * Binds params in list order to placeholders 1 to n with setObject, leaving the driver to
     * choose the SQL type. An empty list binds nothing. The list must hold exactly one value per ?
     * in the statement text.
     */
    private static void setParams(PreparedStatement ps, List params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }
    
    /**
     * Prints a fixed example of the query text that getHttpReceiveApiSQL produces, for limit 5000
     * and a table named smsserver_in, without any GenerateRecvSQL part. It opens no connection.
     */
    public static void main(String[] args){
        String addBook = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date " +
                         " from (select top 5000 id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) as s";
        System.out.println(addBook);
    }
}
