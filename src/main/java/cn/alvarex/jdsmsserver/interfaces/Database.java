/*
 * Stores SMS traffic in SQL tables and feeds waiting outbound rows to several sending routes. The
 * inbound handlers batch-insert received messages and calls. The pollers select rows with status
 * U, plus rows in status F handed over from another route or below the retry count, build
 * OutboundMessage objects, set the rows to Q and map each message id to its row id in the shared
 * message cache. markMessage and markMessages4GatewayFail look up that cache to write S, U or F
 * back, or to reroute a row, and then drop the entry. The inbound handlers and pollers wait on the
 * SysLock busy flag and clear it when done, and every public method's catch block sleeps on the
 * shared retryDelaySeconds backoff and doubles it. getSendTarget decides which of the '*', '#' and
 * '$' routes is first in line, which changes the rows each poller reads and how it rewrites
 * gateway_id.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.AGateway;
import cn.alvarex.InboundBinaryMessage;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundBinaryMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.OutboundWapSIMessage;
import cn.alvarex.OutboundWapSIMessage.WapSISignals;
import cn.alvarex.Service;
import cn.alvarex.StatusReportMessage;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.SysLock;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.jdsmsserver.web.PhoneInfoCache;
import cn.alvarex.otherModem.common.Utils;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据库处理模块
 * 
 */
public class Database extends Interface<Integer> 
{
	
	/**
	 * Backoff delay shared by every method of this class: each caught failure sleeps this many
	 * seconds, doubles it, and wraps back to 1 once it reaches 64. Consecutive failures therefore
	 * sleep 1, 2, 4, 8, 16, 32 and then 1 again. Nothing resets it after a success, so the next
	 * failure continues the sequence where the last one stopped.
	 */
	int retryDelaySeconds = 1;
	/**
	 * Turns retryDelaySeconds into the milliseconds Thread.sleep expects, so 4 seconds becomes
	 * 4000.
	 */
	static final int MILLIS_PER_SECOND = 1 * 1000; 
	private  Connection cachedConnection = null;
	
	public Database(String sConfigNamespace, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) 
	{
		super(sConfigNamespace, props, server, type);
		this.setDescription("Default database interface.");
	}
	
	/**
	 * 系统启动
	 */
	@Override
	public void start() throws Exception 
	{
		// Resets queued rows once before the interface begins polling, then calls super.start()
		// whether or not the update succeeded.
		Connection conn = null;
		try 
		{
			conn = openConnection();

			// all the messages that were not sent, since we just restarted the service, will now be marked as unprocessed.
			Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.executeUpdate("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'U' where status = 'Q'");
			
			stmt.close();
		} 
		catch (SQLException e) 
		{
			// The cause of the SQLException, if there is one, goes into the log text; without a
			// cause an empty string is inserted.
			Throwable cause = e.getCause();
			String causeMsg = (cause == null) ? "" : cause.toString();
			try 
			{
				// The connection is closed and handed back here, and the finally block hands it
				// back again. Errors from either step are ignored so that the backoff below still
				// runs.
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			// While the server is shutting down, the failure is neither logged nor slept on, so a
			// failing database does not delay the shutdown.
			if (!this.getServer().getShutdown()) 
			{
				Logger.getInstance().logError(String.format("SQL failure "+causeMsg+" , will retry in %d seconds...", retryDelaySeconds*1), e, null);
				// Sleep, then double. With the delay at 32 the thread sleeps 32 s, the value
				// becomes 64 and is reset to 1 for the next failure.
				Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
				retryDelaySeconds *= 2;
				if (retryDelaySeconds == 64)
					retryDelaySeconds = 1;
			}
		} 
		finally 
		{
			this.releaseConnection(conn);
		}
		// Reached after success and after a handled SQLException. Any other exception type
		// propagates and skips the superclass start.
		super.start();
	}

	/**
	 * 系统停止
	 */
	@Override
	public void stop() throws Exception 
	{
		// Puts queued rows back to U while stopping, so messages that were taken but never
		// confirmed are read again after the next start.
		Connection conn = null;
		try 
		{
			conn = openConnection();
			Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.executeUpdate("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'U' where status = 'Q'");			
			stmt.close();
		} 
		catch (SQLException e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			// As in start(), a shutdown in progress skips both the log entry and the sleep.
			if (!this.getServer().getShutdown()) 
			{
				Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
				Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
				retryDelaySeconds *= 2;
				if (retryDelaySeconds == 64)
					retryDelaySeconds = 1;				
			}				
		} finally 
		{
			this.releaseConnection(conn);
			// stop() is the only caller that closes the pool. openConnection builds it again only
			// if isPoolCreate() reports false.
			this.closeConnectionPool();
		}
		super.stop();
	}
	
	
	/**
	 * 来电处理
	 */
	@Override
	public void callReceived(String gatewayId, String callerId) throws Exception 
	{
		// Writes one row per incoming call, stamped with the local time of the insert rather than
		// a time supplied by the gateway.
		Connection conn = null;
		try 
		{
			conn = openConnection();
			PreparedStatement stmt = conn.prepareStatement("insert into " + getProperty("tables.calls", "jdsmsserver_calls") + " (call_date, gateway_id, caller_id) values (?,?,?) ");

			stmt.setTimestamp(1, new java.sql.Timestamp((new Date()).getTime()));
			stmt.setString(2, gatewayId);
			stmt.setString(3, callerId);
			stmt.executeUpdate();
			stmt.close();
		} 
		catch (SQLException e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			// The insert is not repeated. After the backoff sleep the method returns normally and
			// this call is not recorded.
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;				
		} 
		finally 
		{
			this.releaseConnection(conn);
		}
	}
	
	
	/**
	 * 收到GSM短信处理
	 */
	@Override
	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception 
	{	
	    // Waits for SysLock in 50 ms steps. The counter passes 50 on the 52nd pass, about 2.6 s
	    // in, and from then on every further pass logs the long-wait error again.
	    int i = 0;//计时器
	    while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                // An interrupt is logged and the wait goes on; the sleep that threw has already
                // cleared the interrupted status.
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
	    
		System.out.println("Database messagesReceived...");
		Connection conn = null;
		try 
		{				
			conn = openConnection();
			// One prepared insert serves the whole batch. JDBC keeps a parameter value until it is
			// set again, so a column a row leaves unset (encoding for ENCAUTO, message_date for a
			// null date) carries the previous row's value into the batch.
			PreparedStatement stmt = conn.prepareStatement(
					" insert into " + this.getProperty("tables.sms_in", "jdsmsserver_in") + 
					" (process, originator, type, encoding, message_date, receive_date, text," +
					" original_ref_no, original_receive_date, gateway_id) " +
					" values(?,?,?,?,?,?,?,?,?,?)");
			for (InboundMessage msg : msgList)
			{
				// Messages flagged as errors are logged and left out of the batch.
				if(msg.isError()){
				    Logger.getInstance().logInfo("信息【"+msg.getText()+"】不完整，不入库。", null, null);
				    continue;
                }
				// The duplicate check queries only the table, and the batch is not executed until
				// the loop ends. Two copies of the same message in one msgList therefore both
				// pass.
				if(this.isDuplicateMessage(conn,msg,true)){
					Logger.getInstance().logInfo("信息【"+msg.getText()+"】重复了！key: "+msg.getMessageID()+"-"+msg.getOriginator(), null, null);
					continue;				    
				}
				//判断短信类型，只处理正常短信和状态报告
				if (msg.getType() == Message.MessageTypes.INBOUND || msg.getType() == Message.MessageTypes.STATUSREPORT){
				    // process stores the message id read as hexadecimal, so "1A" is stored as 26
				    // and an empty id as 0. A non-hex id throws NumberFormatException, and the
				    // catch below then drops the whole batch.
				    if(Utils.isEmptyStr(msg.getMessageID())){
				        stmt.setInt(1, 0);   
				    }else{
				        stmt.setInt(1, Integer.valueOf(msg.getMessageID(),16));
				    }	
					
				}else{
					// Types other than INBOUND and STATUSREPORT are skipped before any further
					// parameter is set.
					continue;
				}

				//set encoding
				switch (msg.getEncoding()) 
				{
                case ENC7BIT:
                    stmt.setString(4, "7");
                    break;
                case ENC8BIT:
                    stmt.setString(4, "8");
                    break;
                case ENCUCS2:
                    stmt.setString(4, "U");
                    break;
                case SC:
                    stmt.setString(4, "S");
                    break;
                case USC:
                    stmt.setString(4, "C");
                    break;
                // ENCAUTO and any unlisted encoding leave parameter 4 as it was for this row.
                case ENCAUTO:
                    break;
                default:
                    break;
                }
				
				//set type
				switch (msg.getType())
				{ 
                case INBOUND:
                    stmt.setString(3, "I");
                    // A leading 86 is cut from inbound originators, so "86123" is stored as "123".
                    // The duplicate check above is called with cut86 true so that it compares the
                    // same form. A null originator drops the row.
                    String caller = msg.getOriginator();
                    if(null == caller ){
                        continue;
                    }
                    if(caller.startsWith("86")){
                        caller = caller.substring(2,caller.length());
                    }
                    stmt.setString(2, caller);

                    // message_date is set only when the message carries a date.
                    if(msg.getDate()!=null){
                        stmt.setTimestamp(5, new Timestamp(msg.getDate().getTime()));
                    }
                    // Inbound rows have no original reference number or original receive time.
                    stmt.setString(8, null);
                    stmt.setTimestamp(9, null);
                    break;
                case STATUSREPORT:
                    stmt.setString(3, "S");
                    // For a status report the originator column holds the recipient of the
                    // original outbound message, and message_date holds the time it was sent.
                    stmt.setString(2, ((StatusReportMessage)msg).getRecipient());
                    if(((StatusReportMessage)msg).getSent()!=null){
                        stmt.setTimestamp(5, new Timestamp(((StatusReportMessage)msg).getSent().getTime()));
                    }
                    stmt.setString(8, ((StatusReportMessage)msg).getRefNo());
                    if(((StatusReportMessage)msg).getReceived()!=null){
                        stmt.setTimestamp(9, new Timestamp(((StatusReportMessage)msg).getReceived().getTime()));
                    }
                    
                    // When this setting is enabled, the outbound row the report refers to is
                    // updated right away, before the report's own insert runs with the batch.
                    if (this.getProperty("update_outbound_on_statusreport", "no").equalsIgnoreCase("yes")) 
                    {
                        // This update statement is prepared and closed once for each status
                        // report.
                        PreparedStatement updateSent = conn.prepareStatement(
                                " update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + 
                                " set status = ? " +
                                " where (recipient = ? or recipient = ?) and ref_no = ? and gateway_id = ?");
                        
                        // The report status maps to D for SENT, P for PENDING and A for FAILED.
                        // Any other status leaves parameter 1 unset on this freshly prepared
                        // statement.
                        switch (((StatusReportMessage)msg).getStatus()) 
                        {
                        case SENT: 
                            updateSent.setString(1, "D"); 
                            break;
                        case PENDING: updateSent.setString(1, "P"); 
                        break;
                        case FAILED:  
                            updateSent.setString(1, "A"); 
                            break;
                        default:
                            break;
                        }
                        // The recipient is matched in both forms, with and without a leading plus.
                        // A report for "+123" also matches a row stored as "123", and a report for
                        // "123" also matches "+123".
                        updateSent.setString(2, ((StatusReportMessage)msg).getRecipient());
                        if (((StatusReportMessage)msg).getRecipient().startsWith("+")) updateSent.setString(3, ((StatusReportMessage)msg).getRecipient().substring(1));
                        else updateSent.setString(3, "+" + ((StatusReportMessage)msg).getRecipient());
                        updateSent.setString(4, ((StatusReportMessage)msg).getRefNo());
                        updateSent.setString(5, ((StatusReportMessage)msg).getGatewayId());
                        updateSent.executeUpdate();
                        updateSent.close();
                    }                    
                    break;
                default:
                    break;
                }
				// receive_date is the local time at which the row is added to the batch.
				stmt.setTimestamp(6, new java.sql.Timestamp((new Date()).getTime()));

				// Binary messages store their PDU user data in the text column instead of decoded
				// text.
				if (msg instanceof InboundBinaryMessage)
					stmt.setString(7, (msg.getPduUserData().length() == 0) ? "" : msg.getPduUserData());
				else
					stmt.setString(7, (msg.getText().length() == 0) ? "" : msg.getText());

				stmt.setString(10, msg.getGatewayId());
				stmt.addBatch();
			}
			// Any exception inside the loop skips this call, so no row from this msgList is
			// inserted and the messages are not offered again by this method.
			stmt.executeBatch();			
			stmt.close();
		} catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} finally 
		{
			// The busy flag is cleared in finally and once more after it; the second call runs
			// only when no exception escaped.
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}

		SysLock.getInstance().setbusy(false);
	}
	
	
	/**
	 * 获取待发短信 
	 */
	@Override
	public Collection<OutboundMessage> getMessagesToSend() throws Exception 
	{
	    // Same SysLock wait as messagesReceived, including the long-wait log after about 2.6 s.
	    int i = 0;//计时器
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
        
		Connection conn = null;
		Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();
		
		// Chooses the paging syntax: oracle and oracle-rac use rownum, mssql uses top, postgresql
		// uses limit/offset, and any other value, mysql by default, uses limit begin,size.
		boolean isOracle = false;
		String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");		
		if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
			isOracle = true;
		boolean isMssql = false;
		if (dbType.equals("mssql")) 
			isMssql= true;
		boolean isPostgres = false;
		if (dbType.equals("postgresql")) 
			isPostgres= true;
		
		// Each route is on unless its setting is something other than yes.
		String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
		
		// getSendTarget decides whether the device route '*' is first in line. If it is, only rows
		// already addressed to this route are read. Otherwise failed rows of the '#' and '$'
		// routes are taken over as well.
		String targetGwId = this.getSendTarget();
		
		int deviceCounts= 0;
		if(phone_using.equals("yes"))
			deviceCounts++;
		if(device_using.equals("yes"))
			deviceCounts++;
		if(gateway_using.equals("yes"))
			deviceCounts++;		
		// retryLimit allows three errors per enabled route: 9 with phone, device and gateway all
		// on, 6 with one of them off. A failed row is handed over only while its errors lie
		// strictly between retries and retryLimit, which is 3 to 8 with the default retries of 2
		// and all three routes on.
		int retryLimit = deviceCounts*3 ;//默认重试次数的组数
		
		try
		{
			ResultSet rs = null;
			// messageLimit counts accepted messages from 1, and the loop stops once it passes
			// batch_size, so at most batch_size messages are returned. Rows skipped by continue do
			// not count.
			int messageLimit = 1;
			conn = openConnection();
			// The result set is only read; every status change goes through the prepared updates
			// below.
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			PreparedStatement updateQueued;
			//如果设备接口不用，直接返回
			if("no".equals(device_using)){
                return messages;
            }
			// The two update shapes take different parameters: (gateway_id, id) when the target is
			// not '*', and just (id) otherwise. The row loop must fill them in the matching
			// positions.
			if(!"*".equals(targetGwId)){
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',gateway_id=? where id = ? ");
				JDSMSServer.getInstance().userConsolePrint("x", "send update1: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',gateway_id=? where id = ? ");
			}else{
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
				JDSMSServer.getInstance().userConsolePrint("x", "send update2: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
			}


            String sql="";
			// With '*' first in line, only U rows addressed to '*' or to a gateway id starting
			// with modem are read, up to batch_size rows (50 by default).
			if("*".equals(targetGwId)){
				// In the Oracle form rownum is applied before order by, so the rows are limited
				// first and sorted afterwards.
				if (isOracle)					
					sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id = '*' or gateway_id like 'modem%') and rownum <= %size% order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// Microsoft SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id = '*' or gateway_id like 'modem%') order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id = '*' or gateway_id like 'modem%') order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+" where status = 'U' and (gateway_id = '*' or gateway_id like 'modem%') "+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
				JDSMSServer.getInstance().userConsolePrint("x", "get send1:"+sql);
				rs = stmt.executeQuery(sql);
			}


			// retries is the per-route retry count. Failed rows with more errors than this are the
			// ones another route may take over.
			int retry = Integer.parseInt(getProperty("retries", "2"));
			// Reads the same U rows as above plus F rows last addressed to '#' or '$' whose error
			// count lies inside the hand-over window. The bounds are concatenated into the SQL as
			// quoted literals.
			if(!"*".equals(targetGwId)){
				if (isOracle)
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+ " where (status = 'F' and (gateway_id='#' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
							" or (status = 'U' and (gateway_id = '*' or gateway_id like 'modem%')) and rownum <= %size% order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// Microsoft SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where (status = 'F' and (gateway_id='#' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
									" or (status = 'U' and (gateway_id = '*' or gateway_id like 'modem%')) order by priority desc, id").replaceAll("%size%", ""
									+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where (status = 'F' and (gateway_id='#' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
									" or (status = 'U' and (gateway_id = '*' or gateway_id like 'modem%')) order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")
							+" where (status = 'F' and (gateway_id='#' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
							" or (status = 'U' and (gateway_id = '*' or gateway_id like 'modem%')) "
							+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
				JDSMSServer.getInstance().userConsolePrint("x", "get send2:"+sql);
				rs = stmt.executeQuery(sql);
			}			
		
			if (rs == null){
				Logger.getInstance().logError("配置文件设备模式丢失,请检查配置文件", null, null);
				return messages;
			}

			Logger.getInstance().logDebug("sql查询="+sql,null,null);

			// Rows with an invalid recipient are set to F with sent_date now. These updates are
			// collected in one batch and executed after the loop, and the error count is left
			// unchanged.
			PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

			while (rs.next() && messageLimit <= Integer.parseInt(this.getProperty("batch_size", "50"))) 
			{		

			    // Rows whose priority falls outside the server's current time frame are skipped
			    // and stay in their status for a later poll.
			    if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

				String recipient=rs.getString("recipient");

				// A valid recipient is an optional plus followed by 1 to 25 digits. "+123" passes,
				// while "12-34" or an empty value goes to the F batch.
				if (StringUtils.isEmpty(recipient) || !recipient.matches("\\+?\\d{1,25}")) {
				    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    updateToFailed.setLong(2, rs.getLong("id"));
                    updateToFailed.addBatch();
                    continue;
                }
                // A sent_date in the future holds the row back. It is read again on later polls
                // once that time has passed.
                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }
				
				// type O builds a text or binary message according to encoding, W builds a WAP SI
				// push, and any other type throws.
				OutboundMessage msg;
				// User can choose the type of SMS message
				switch (rs.getString("type").charAt(0)) 
				{
				// Standard text SMS message
				case 'O':
					// Encoding
					switch (rs.getString("encoding").charAt(0)) 
					{
					case '7':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;
					case '8':
						// Only uppercase hex passes. Each pair of digits is decoded into one byte,
						// so "0A" becomes the single byte 10, as in getMessagesToSend4Gateway.
						// Rows that fail are skipped with no
						// status change and stay U, so they are read again on every poll.
						String text = rs.getString("text").trim();
						if (text.matches("[0-9A-F]+")) 
							msg = new OutboundBinaryMessage(rs.getString("recipient").trim(), hexToBytes(text));
						 else 
						{
						    Logger.getInstance().logError("8bit编码不能包含[A-F0-9]以外的字符。", null, null);//不合法，直接丢弃
							continue;
						}
						break;
					case 'U':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENCUCS2);
						break;						
					default:
						// An unknown encoding letter falls back to 7-bit text.
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;					
					}
					// For flash SMS message type
					if (rs.getInt("flash_sms") == 1) 
						msg.setFlashSms(true);
					//For WAP message
					if (rs.getInt("src_port") != -1) 
					{
						// Ports are copied only when src_port is not -1, and dst_port is read only
						// in that case.
						msg.setSrcPort(rs.getInt("src_port"));
						msg.setDstPort(rs.getInt("dst_port"));
					}
					break;
				// This is a SI message
				case 'W':
					// The null test reads the column with getTime, and the stored value is read
					// with getTimestamp, which keeps both date and time.
					Date expiry = null;
					if (rs.getTime("wap_expiry_date") == null) 
					{
						// If there is no expiry date added then
						// the message would expire after one week
						Calendar tmpDate = Calendar.getInstance();
						tmpDate.setTime(new Date());
						tmpDate.add(Calendar.DAY_OF_YEAR, 7);
						expiry = tmpDate.getTime();
					} 
					else 
						expiry = rs.getTimestamp("wap_expiry_date");
					
					WapSISignals wsig;
					// wap_signal is read by its first letter: L, M, H, D and N map to the matching
					// signal, and null or any other letter maps to NONE.
					if (rs.getString("wap_signal") == null) 
						wsig = WapSISignals.NONE;
					 else 
					{
						switch (rs.getString("wap_signal").charAt(0)) 
						{
						case 'L':
							wsig = WapSISignals.LOW;
							break;
						case 'M':
							wsig = WapSISignals.MEDIUM;
							break;
						case 'H':
							wsig = WapSISignals.HIGH;
							break;
						case 'D':
							wsig = WapSISignals.DELETE;
							break;
						case 'N':
							wsig = WapSISignals.NONE;
							break;
						default:
							wsig = WapSISignals.NONE;
							break;
						}
					}
					// wap_url must parse as a URL. A MalformedURLException sends control to the
					// catch block like any other failure in the loop.
					msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
					break;
				default:
					// An unknown type ends the batch: the catch runs and neither update batch
					// executes, while the messages collected so far are still returned and stay in
					// the cache.
					throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
				}
				
				msg.setPriority(rs.getInt("priority"));
				
				if (rs.getInt("status_report") == 1) 
					msg.setStatusReport(true);
				// The sender is set only when originator is non-empty.
				if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
					msg.setFrom(rs.getString("originator").trim());
				//接口号
				String gwId = rs.getString("gateway_id").trim();
				
				// When '*' is not first in line, rows handed over from '#' or '$' are readdressed
				// to '*' both in the message and in the database row, and other rows keep their
				// gateway_id. With '*' first, the update only sets status Q.
				if(!"*".equals(targetGwId))
				{
					if("#".equals(gwId)||"$".equals(gwId))
					{
						//其他接口失败转来的信息改由设备接口处理
						msg.setGatewayId("*");
						updateQueued.setString(1, "*");
						JDSMSServer.getInstance().userConsolePrint("x", "update gateway from " + gwId+ " to *");
					}
					else{
						msg.setGatewayId(gwId);
						updateQueued.setString(1, gwId);
					}
					updateQueued.setInt(2, rs.getInt("id"));	
				}
				else
				{
					msg.setGatewayId(gwId);
					updateQueued.setInt(1, rs.getInt("id"));	
				}				
				
				JDSMSServer.getInstance().userConsolePrint("m", "*check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
				
				messages.add(msg);
				// 将msg_id与表主键缓存
				this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

				// Each accepted row adds one Q update. The batch runs after the loop, after the F
				// batch.
				updateQueued.addBatch();
				messageLimit++;
			}
			// Updates for invalid recipients run before the queue updates; neither runs if the
			// loop threw.
			updateToFailed.executeBatch();
			updateQueued.executeBatch();
			rs.close();
			stmt.close();
			updateQueued.close();
			updateToFailed.close();
		} catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} 
		finally 
		{
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}
		SysLock.getInstance().setbusy(false);
		return messages;
	}
	
	/**
	 * 接口取待发短信
	 */
	public Collection<OutboundMessage> getMessagesToSend4Gateway() throws Exception 
	{
	    // Waits for SysLock like the other pollers, but without the long-wait log; an interrupt
	    // only prints a stack trace.
	    while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
		Connection conn = null;
		Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();

		boolean isOracle = false;
		String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");		
		if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
			isOracle = true;
		boolean isMssql = false;
		if (dbType.equals("mssql")) 
			isMssql= true;
		boolean isPostgres = false;
		if (dbType.equals("postgresql")) 
			isPostgres= true;
		
		String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
		
		// The ordering from getSendTarget decides here whether the '#' route is first in line.
		String targetGwId = this.getSendTarget();
		
		int deviceCounts= 0;
		if(phone_using.equals("yes"))
			deviceCounts++;
		if(device_using.equals("yes"))
			deviceCounts++;
		if(gateway_using.equals("yes"))
			deviceCounts++;		
		int retryLimit = deviceCounts*3 ;//默认重试次数的组数
		
		try
		{
			ResultSet rs = null;
			int messageLimit = 1;
			conn = openConnection();
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			PreparedStatement updateQueued;
			
			// The update parameters are (errors, gateway_id, id) when '#' is not first in line,
			// and (id) when it is.
			if(!"#".equals(targetGwId)){
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',errors=?,gateway_id=? where id = ? ");
		         JDSMSServer.getInstance().userConsolePrint("x", "send4gate update1: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',errors=?,gateway_id=? where id = ? ");
			}else{
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
				JDSMSServer.getInstance().userConsolePrint("x", "send4gate update2: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
			}
			String sql="";

            int retry = Integer.parseInt(getProperty("retries", "2"));
			// With '#' first in line, only U rows addressed to 'md' or '#' are read.
			if(targetGwId.equals("#")){
				if (isOracle)
					sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id='md' or gateway_id='#') and rownum <= %size% order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// Microsoft SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id='md' or gateway_id='#') order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' and (gateway_id='md' or gateway_id='#') order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+" where status = 'U' and (gateway_id='md' or gateway_id='#') "+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
				JDSMSServer.getInstance().userConsolePrint("x", "get send4gate1:"+sql);
				rs = stmt.executeQuery(sql);
			}


			// Otherwise F rows last addressed to '*' or '$' inside the hand-over window are read
			// together with the same U rows.
			if(!targetGwId.equals("#")){
				if (isOracle)
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+ " where (status = 'F' and (gateway_id='*' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
							" or (status = 'U' and (gateway_id='md' or gateway_id='#')) and rownum <= %size% order by priority desc, id")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// Microsoft SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where (status = 'F' and (gateway_id='*' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
									" or (status = 'U' and (gateway_id='md' or gateway_id='#')) order by priority desc, id").replaceAll("%size%", ""
									+ Integer.parseInt(this.getProperty("batch_size", "50")));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where (status = 'F' and (gateway_id='*' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
									" or (status = 'U' and (gateway_id='md' or gateway_id='#')) order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")
							+" where (status = 'F' and (gateway_id='*' or gateway_id = '$') and errors>'"+retry+"' and errors<'"+retryLimit+"')" +
							" or (status = 'U' and (gateway_id='md' or gateway_id='#')) "
							+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
				JDSMSServer.getInstance().userConsolePrint("x", "get send4gate2:"+sql);				
				rs = stmt.executeQuery(sql);
			}			

						
			PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

			
			// Same batch_size limit, priority check, recipient rule and not-before check as
			// getMessagesToSend.
			while (rs.next() && messageLimit <= Integer.parseInt(this.getProperty("batch_size", "50"))) 
			{

			    if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

                /*校验收信地址号码合法性*/
                String recipient=rs.getString("recipient");

                if (StringUtils.isEmpty(recipient) || !recipient.matches("\\+?\\d{1,25}")) {
                    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    updateToFailed.setLong(2, rs.getLong("id"));
                    updateToFailed.addBatch();
                    continue;
                }

                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }

				OutboundMessage msg;

				switch (rs.getString("type").charAt(0)) 
				{

				case 'O':
					// Encoding
					switch (rs.getString("encoding").charAt(0)) 
					{
					case '7':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;
					// Decodes two characters per byte with no format check, so "0A1F" gives {10,
					// 31}, and lower-case digits are also accepted here. An odd length makes
					// charAt(pos+1) throw at the last character, and a non-hex character makes
					// parseInt throw; either one ends the batch in the catch.
					case '8':
						String text = rs.getString("text").trim();
						byte hex[] = new byte[text.length() / 2];
						for(int pos=0;pos<text.length();pos+=2)
						{
							int high = Integer.parseInt(""+text.charAt(pos),16);
							int low = Integer.parseInt(""+text.charAt(pos+1),16);
							hex[pos/2] = (byte)(high*16+low);
						}
						msg = new OutboundBinaryMessage(rs.getString("recipient").trim(), hex);						
					break;
					case 'U':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENCUCS2);
						break;						
					default:
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;					
					}
					if (rs.getInt("flash_sms") == 1) 
						msg.setFlashSms(true);

					if (rs.getInt("src_port") != -1) 
					{
						msg.setSrcPort(rs.getInt("src_port"));
						msg.setDstPort(rs.getInt("dst_port"));
					}
					break;

				case 'W':
					Date expiry = null;
					// With no expiry stored, the push expires seven days from now.
					if (rs.getTime("wap_expiry_date") == null) 
					{

						Calendar tmpDate = Calendar.getInstance();
						tmpDate.setTime(new Date());
						tmpDate.add(Calendar.DAY_OF_YEAR, 7);
						expiry = tmpDate.getTime();
					} 
					else 
						expiry = rs.getTimestamp("wap_expiry_date");

					WapSISignals wsig;
					if (rs.getString("wap_signal") == null) 
						wsig = WapSISignals.NONE;
					else 
					{
						switch (rs.getString("wap_signal").charAt(0)) {
						case 'L':
							wsig = WapSISignals.LOW;
							break;
						case 'M':
							wsig = WapSISignals.MEDIUM;
							break;
						case 'H':
							wsig = WapSISignals.HIGH;
							break;
						case 'D':
							wsig = WapSISignals.DELETE;
							break;
						case 'N':
							wsig = WapSISignals.NONE;
							break;
						default:
							wsig = WapSISignals.NONE;
							break;
						}
					}
					msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
					break;
				default:
					throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
				}
				
				msg.setPriority(rs.getInt("priority"));

                if (rs.getInt("status_report") == 1)
                    msg.setStatusReport(true);
				if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
					msg.setFrom(rs.getString("originator").trim());
	
				String gwId = rs.getString("gateway_id").trim();
				
				// Rows handed over from '*' or '$' are readdressed to '#'. errors is written back
				// with the value it already has, so the count the window check used is kept.
				if(!"#".equals(targetGwId))
				{
					if("*".equals(gwId)||"$".equals(gwId))
					{
						updateQueued.setInt(1, rs.getInt("errors"));
						updateQueued.setString(2, "#");
						msg.setGatewayId("#");
						JDSMSServer.getInstance().userConsolePrint("x", "update gateway from " + gwId+ " to #");
					}
					else
					{
						updateQueued.setInt(1, rs.getInt("errors"));
						updateQueued.setString(2, gwId);
						msg.setGatewayId(gwId);
					}
					updateQueued.setInt(3, rs.getInt("id"));	
				}		
				else
				{
					// With '#' first in line the update needs only the id, and gateway_id stays as
					// stored.
					msg.setGatewayId(gwId);
					updateQueued.setInt(1, rs.getInt("id"));						
				}
										
				
				
				JDSMSServer.getInstance().userConsolePrint("m", "#check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
				
				messages.add(msg);

				this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

				updateQueued.addBatch();
				messageLimit++;
			}
			updateToFailed.executeBatch();
			updateQueued.executeBatch();
			rs.close();
			stmt.close();
			updateQueued.close();
			updateToFailed.close();
		} catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) 
			{

			}
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);			
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} finally 
		{
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}
		SysLock.getInstance().setbusy(false);
		return messages;
	}
	
	/**
	 * 手机取待发短信
	 */
	public Collection<OutboundMessage> getMessagesToSend4Phone() throws Exception 
	{
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
		Connection conn = null;
		Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();

		boolean isOracle = false;
		String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");		
		if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
			isOracle = true;
		boolean isMssql = false;
		if (dbType.equals("mssql")) 
			isMssql= true;
		boolean isPostgres = false;
		if (dbType.equals("postgresql")) 
			isPostgres= true;
		
        // The phone numbers listed here are used below to assign messages in turn. The list is
        // cleared on the capacity return and at the normal end.
        List<String> usingPhoneNos = PhoneInfoCache.getInstance().getUsingPhoneNos();
        // useingPhoneNums is at least 1 and is used for the capacity and loop limits, while
        // usingPhoneCount keeps the real count for the SQL limits.
        int usingPhoneCount = usingPhoneNos.size();//使用中的手机数
        int useingPhoneNums = usingPhoneCount;
        if(0==usingPhoneCount){
            useingPhoneNums = 1;//防止除0异常
        }
		//手机能力已满，停止取新的信息
		if(PhoneInfoCache.getInstance().getMessagesCounts()>=(useingPhoneNums)*(Integer.parseInt(this.getProperty("phone_message_size", "50")))){
		    usingPhoneNos.clear();
		    SysLock.getInstance().setbusy(false);
		    return messages;//已满直接返回
		}
		
		boolean overFlag = false;
        // overFlag is set when no phone is actually connected; the row loop then returns before
        // accepting anything.
        if(0==PhoneInfoCache.getInstance().getRealUsingPhones().size()){
            overFlag = true;
        }
		
		String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
		String targetGwId = this.getSendTarget();
		
		
		int deviceCounts= 0;
		if(device_using.equals("yes"))
			deviceCounts++;
		if(gateway_using.equals("yes"))
			deviceCounts++;		
		if(phone_using.equals("yes"))
			deviceCounts++;		
		int retryLimit = deviceCounts*3 ;//默认重试次数的组数
		
		try
		{
			ResultSet rs = null;
			int messageLimit = 1;
			conn = openConnection();
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			PreparedStatement updateQueued;
			
			// The update parameters are (errors, gateway_id, id) unless '$' is first in line, in
			// which case they are (id).
			if(!"$".equals(targetGwId)){
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',errors=?,gateway_id=? where id = ? ");
		         JDSMSServer.getInstance().userConsolePrint("x", "send4phone update1: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q',errors=?,gateway_id=? where id = ? ");
			}else{
				updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
				JDSMSServer.getInstance().userConsolePrint("x", "send4phone update2: "+"update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");
			}
			String sql="";
			int retry = Integer.parseInt(getProperty("retries", "2"));//发送失败后重试次数本地的
			// With '$' first in line, the query reads U rows addressed to '$' or to any gateway id
			// outside the other routes. That excludes '*', '#', 'md', '@', '~', '-' and ids
			// starting with modem, lora, nbiot or BD.
			if(targetGwId.equals("$")){
				// The Oracle, MSSQL and MySQL forms limit the read to usingPhoneCount times
				// phone_message_size, so with no phone in use the limit is 0. The PostgreSQL form
				// uses batch_size instead.
				if (isOracle)
					sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%' and gateway_id <> '-' and gateway_id not like 'BD%')" +
							") and rownum <= %size% order by priority desc, id")
						.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
					// Microsoft SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~'" +
							" and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-'" +
							" and gateway_id not like 'BD%')" +
							")" +
							" order by priority desc, id")
						.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where status = 'U'" +
							" and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')) order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+" where status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')" +
							") "+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
				
				JDSMSServer.getInstance().userConsolePrint("x", "get send4phone1:"+sql);
				rs = stmt.executeQuery(sql);
				
			}

			
			// Otherwise F rows last addressed to '*' or '#' inside the hand-over window are added
			// to the same U rows.
			if(!"$".equals(targetGwId)){
				if (isOracle)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out")
							+" where (status = 'F' and " +
							"(gateway_id = '*' or gateway_id = '#') and errors>'"+retry+"'and errors<'"+retryLimit+"')" +
							" or (status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')" +
							")" +
							") and rownum <= %size% " +
							"order by priority desc, id")
						.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
					// MS SQL Syntax
				else if (isMssql)
					sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + " where " +
							"(status = 'F' and (gateway_id = '*' or gateway_id = '#') and errors>'"+retry+"'and errors<'"+retryLimit+"') " +
							"or (status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')" +
							")" +
							") " +
							"order by priority desc, id")
						.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
					// PostgreSQL
				else if (isPostgres)
					sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where " +
							"(status = 'F' and (gateway_id = '*' or gateway_id = '#') and errors>'"+retry+"'and errors<'"+retryLimit+"') " +
							"or (status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')" +
							")" +							
							") order by priority desc, id limit %size% offset %begin%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
				else
					// MySQL Syntax
					sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+" where " +
							"(status = 'F' and (gateway_id = '*' or gateway_id = '#') and errors>'"+retry+"'and errors<'"+retryLimit+"') " +
							"or (status = 'U' " +
							"and (gateway_id= '$' or (gateway_id <> '*' and gateway_id <> '#' and gateway_id <> 'md' and gateway_id not like 'modem%' and gateway_id <> '@' and gateway_id not like 'lora%'" +
							" and gateway_id <> '~' and gateway_id not like 'nbiot%'" +
							" and gateway_id <> '-' and gateway_id not like 'BD%')" +
							")" +														
							") "+ "order by priority desc, id limit %begin% , %size%")
							.replaceAll("%begin%", "0")
							.replaceAll("%size%", ""+ usingPhoneCount*(Integer.parseInt(this.getProperty("phone_message_size", "50"))));
				
				JDSMSServer.getInstance().userConsolePrint("x", "get send4phone2:"+sql);
				rs = stmt.executeQuery(sql);
			}

			PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

			
			// The loop limit uses useingPhoneNums, so it is never below phone_message_size.
			while (rs.next() && messageLimit <= useingPhoneNums*(Integer.parseInt(this.getProperty("phone_message_size", "50"))))
			{

			    // Rows held back by priority, recipient or sent_date do not advance messageLimit,
			    // so they do not change which phone the next accepted message is checked against.
			    if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

                /*校验收信地址号码合法性*/
                String recipient=rs.getString("recipient");

                if (StringUtils.isEmpty(recipient) || !recipient.matches("\\+?\\d{1,25}")) {
                    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    updateToFailed.setLong(2, rs.getLong("id"));
                    updateToFailed.addBatch();
                    continue;
                }

                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }

				OutboundMessage msg;

				switch (rs.getString("type").charAt(0)) 
				{

				case 'O':
					// Encoding
					switch (rs.getString("encoding").charAt(0)) 
					{
					case '7':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;
					// Same unchecked two-characters-per-byte decoding as
					// getMessagesToSend4Gateway.
					case '8':
						String text = rs.getString("text").trim();
						byte hex[] = new byte[text.length() / 2];
						for(int pos=0;pos<text.length();pos+=2)
						{
							int high = Integer.parseInt(""+text.charAt(pos),16);
							int low = Integer.parseInt(""+text.charAt(pos+1),16);
							hex[pos/2] = (byte)(high*16+low);
						}
						msg = new OutboundBinaryMessage(rs.getString("recipient").trim(), hex);						
					break;
					case 'U':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENCUCS2);
						break;						
					default:
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;					
					}
					if (rs.getInt("flash_sms") == 1) 
						msg.setFlashSms(true);

					if (rs.getInt("src_port") != -1) 
					{
						msg.setSrcPort(rs.getInt("src_port"));
						msg.setDstPort(rs.getInt("dst_port"));
					}
					break;

				case 'W':
					Date expiry = null;
					if (rs.getTime("wap_expiry_date") == null) 
					{
						Calendar tmpDate = Calendar.getInstance();
						tmpDate.setTime(new Date());
						tmpDate.add(Calendar.DAY_OF_YEAR, 7);
						expiry = tmpDate.getTime();
					} 
					else 
						expiry = rs.getTimestamp("wap_expiry_date");

					WapSISignals wsig;
					if (rs.getString("wap_signal") == null) 
						wsig = WapSISignals.NONE;
					else 
					{
						switch (rs.getString("wap_signal").charAt(0)) {
						case 'L':
							wsig = WapSISignals.LOW;
							break;
						case 'M':
							wsig = WapSISignals.MEDIUM;
							break;
						case 'H':
							wsig = WapSISignals.HIGH;
							break;
						case 'D':
							wsig = WapSISignals.DELETE;
							break;
						case 'N':
							wsig = WapSISignals.NONE;
							break;
						default:
							wsig = WapSISignals.NONE;
							break;
						}
					}
					msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
					break;
				default:
					throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
				}

				msg.setPriority(rs.getInt("priority"));

                if (rs.getInt("status_report") == 1)
                    msg.setStatusReport(true);

				if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
					msg.setFrom(rs.getString("originator").trim());
	
				String gwId = rs.getString("gateway_id").trim();
				
				if(!"$".equals(targetGwId))
				{
					// Rows handed over from '*' or '#' are readdressed to '$' with errors
					// unchanged.
					if("*".equals(gwId)||"#".equals(gwId))
					{
						updateQueued.setInt(1, rs.getInt("errors"));
						updateQueued.setString(2, "$");
						msg.setGatewayId("$");
						JDSMSServer.getInstance().userConsolePrint("x", "update gateway from " + gwId+ " to $");
					}
					else
					{
						updateQueued.setInt(1, rs.getInt("errors"));
						updateQueued.setString(2, gwId);
						msg.setGatewayId(gwId);
					}
					updateQueued.setInt(3, rs.getInt("id"));	
				}		
				else
				{
					msg.setGatewayId(gwId);
					updateQueued.setInt(1, rs.getInt("id"));						
				}		
				/*防止手机未授权发送*/
				if(!overFlag){
                    // Each message is checked against the phone it falls to in turn: messageLimit
                    // 1, 2, 3 with two phones picks indexes 0, 1, 0.
                    String phoneNo=usingPhoneNos.get((messageLimit-1)%usingPhoneCount);
                    String imei=PhoneInfoCache.getInstance().getUsingPhoneIMEI(phoneNo);
                    // For a phone without authorisation the message is still queued, with a
                    // registration prompt in front of its text. Once that phone's available count
                    // drops below 1, the phone is marked not connected, the result set and
                    // statement are closed and the loop ends without adding this message. The
                    // batches collected so far still run after the loop.
                    if(!NewAuth.checkDeviceAuth(imei)){
                        msg.setText("<请填写设备注册码>"+msg.getText());
                        if(NewAuth.getAvaliableNum(imei)<1){
                            Logger.getInstance().logWarn("手机未授权，收发短信条数已达到最大限制数88条,已停止收发短信", null, phoneNo);
                            PhoneInfoCache.getInstance().setRealUsingPhoneFlag(phoneNo, "0");//更新为未连接成功标记
                            rs.close();//取信息集合关闭
                            stmt.close();
                            break;
                        }
                        
                        
                    }
				}
				
				// Returns an empty list at the first row that gets this far, without executing
				// either update batch. finally still releases the connection and SysLock, but the
				// phone list is not cleared on this path.
				if(overFlag){
                    rs.close();
                    stmt.close();
                    updateQueued.close();
                    updateToFailed.close();
                    return messages;
                }
				
				JDSMSServer.getInstance().userConsolePrint("m", "$check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
				
				messages.add(msg);

				this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

				updateQueued.addBatch();
				messageLimit++;
				
			}
			updateToFailed.executeBatch();
			updateQueued.executeBatch();
			rs.close();
			stmt.close();
			updateQueued.close();
			updateToFailed.close();
		} catch (Exception e) 
		{
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} finally 
		{
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}
		// Reached on the normal path and after a caught exception.
		usingPhoneNos.clear();
		SysLock.getInstance().setbusy(false);
		return messages;
	}

	/**
	 * 获取待发短信数量
	 */
	@Override
	public int getPendingMessagesToSend() throws Exception 
	{
		
		// Counts rows that are waiting (U) or taken but not yet confirmed (Q). -1 is returned when
		// the query fails, after the backoff sleep, or when it yields no row.
		int numMsgInDB = -1;
		Connection conn = null;
		Statement stmt = null;
		ResultSet retval = null; 
		try 
		{
			conn = openConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			retval = stmt.executeQuery("select count(*) as cnt from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where status in ('U', 'Q')");
			if (retval.next()) 
				numMsgInDB = retval.getInt("cnt");
		} 
		catch (Exception e) 
		{
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} 
		finally 
		{
			// The result set and statement are closed in finally here; an exception from these
			// closes propagates out of the method.
			if (retval != null) { retval.close(); }
			if (stmt != null) { stmt.close(); }
			this.releaseConnection(conn);
		}		
		return numMsgInDB;
	}
	
	
	/**
	 * （发送结果）
	 */
	@Override
	public void markMessage(OutboundMessage msg) throws Exception 
	{
		Connection conn = null;
		// Only messages whose id a poller put into the cache are marked. Any other message returns
		// at once without touching the database.
		if ((Integer)(this.getMessageCache().get(msg.getMessageId())) == null) return;

		try 
		{
			int currentErrors = 0;
			Timestamp sent_date = null;

			conn = openConnection();
			// errors and sent_date are read first. If no row matches, errors counts from 0 and
			// sent_date is null.
			PreparedStatement getErrors = conn.prepareStatement("select errors,sent_date from " + getProperty("tables.sms_out", "jdsmsserver_out") + " where id = ?");
			getErrors.setInt(1, (Integer) this.getMessageCache().get(msg.getMessageId()));
			ResultSet rs = getErrors.executeQuery();
			while (rs.next()) 
			{
				currentErrors = rs.getInt("errors");
				sent_date = rs.getTimestamp("sent_date");
			}
			rs.close();
			getErrors.close();
			PreparedStatement logicStmt;
			// SENT writes S, the dispatch time, the gateway that actually sent the message and its
			// ref_no, which status reports later match on. getDispatchDate() must not be null
			// here.
			if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.SENT) 
			{				
				logicStmt = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = ?, sent_date = ?, gateway_id = ?, ref_no = ? where id = ?");
				logicStmt.setString(1, "S");
				logicStmt.setTimestamp(2, new java.sql.Timestamp(msg.getDispatchDate().getTime()));
				logicStmt.setString(3, msg.getGatewayId());
				logicStmt.setString(4, msg.getRefNo());
				logicStmt.setInt(5, (Integer) this.getMessageCache().get(msg.getMessageId()));
				logicStmt.executeUpdate();
				logicStmt.close();
			} 
			else if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.UNSENT || (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED && msg.getFailureCause() == OutboundMessage.FailureCauses.NO_ROUTE)) 
			{
				// UNSENT, or FAILED for lack of a route, puts the row back to U without counting
				// an error.
				logicStmt = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = ? where id = ?");
				logicStmt.setString(1, "U");
				logicStmt.setInt(2, (Integer) this.getMessageCache().get(msg.getMessageId()));
				logicStmt.executeUpdate();
				logicStmt.close();
			} 
			else if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED && msg.getSendFlag()) 
			{
				// FAILED with the send flag set ends the current round of retries at once.
				logicStmt = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = ?, errors = ?,sent_date=? where id = ?");
				currentErrors++;
				// round the error count up to the next multiple of (retries + 1),
				// so the message is marked as failed
				int retries = Integer.parseInt(getProperty("retries", "2"));
				
				// With retries 2 and errors 4, the count becomes 5 and then 6, a multiple of 3, so
				// the row goes to F stamped with now. Starting from 0 it becomes 3.
				while(0!=currentErrors%(retries+1)){
				    currentErrors+=1;
				}
				
				if (currentErrors%(retries+1) == 0)
				{
					logicStmt.setString(1, "F");
					logicStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				}						
				else 
				{
					logicStmt.setString(1, "U");
					logicStmt.setTimestamp(3, sent_date);
				}
				logicStmt.setInt(2, currentErrors);
				logicStmt.setInt(4, (Integer) this.getMessageCache().get(msg.getMessageId()));
				logicStmt.executeUpdate();
				logicStmt.close();
			} 
			else 
			{
				// Any other outcome counts one error and gives up only at multiples of retries +
				// 1. With retries 2, errors 1 and 2 put the row back to U with sent_date kept, 3
				// sets F with sent_date now, 4 and 5 give U again, and 6 gives F. An F row inside
				// the hand-over window can then be taken by another route's poller.
				logicStmt = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = ?, errors = ?,sent_date=? where id = ?");
				currentErrors++;

				if (currentErrors % (Integer.parseInt(getProperty("retries", "2")) + 1) == 0)
				{
					logicStmt.setString(1, "F");
					logicStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				}
				else 
				{
					logicStmt.setString(1, "U");
					logicStmt.setTimestamp(3, sent_date);
				}
				logicStmt.setInt(2, currentErrors);
				logicStmt.setInt(4, (Integer) this.getMessageCache().get(msg.getMessageId()));
				logicStmt.executeUpdate();
				logicStmt.close();
			}
		} 
		catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) {}

			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} 
		finally 
		{
			this.releaseConnection(conn);
		}
		// The cache entry is removed even when the update failed, so a later markMessage for the
		// same id returns early.
		this.getMessageCache().remove(msg.getMessageId());
	}

	/**
	 * Puts each listed message found in the cache back to U, with a gateway_id chosen from
	 * settings.using_sorted and from which routes are currently available, all in one transaction.
	 */
	public void markMessages4GatewayFail(List<OutboundMessage> msgs) throws Exception 
	{
		Connection conn = null;
		OutboundMessage msg = null;
		try 
		{
			conn = openConnection();
			// Auto-commit is off so the batch either commits as a whole or is rolled back in the
			// catch. It is switched back on only after a successful commit.
			conn.setAutoCommit(false);
			// Update records for failed SMS sending and error count						
			PreparedStatement logicStmt = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = ?,gateway_id = ? where id = ?");
			for(int index=0; index<msgs.size(); index++)
			{				
				msg = (OutboundMessage)msgs.get(index);
				// Messages that are not in the cache are skipped.
				if(this.getMessageCache().get(msg.getMessageId()) == null)continue;
				
				String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
				String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
				int use_result = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
				boolean gateway_count = false;
				// The device route counts as available when any outbound gateway has status
				// STARTED. The settings and gateways are read again for every message.
				for (AGateway gateway : Service.getInstance().getGateways())
				{
					if(gateway.isOutbound() && gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTED)
					{
						gateway_count = true;
						break;
					}
				}			
				switch(use_result) 
				{
				// Orders 0, 3 and 4 try the phone route first ('$', enabled and at least one phone
				// in use), then the device route ('*'), then '#'. Orders 1, 2 and 5 try the device
				// route first, then the phone route, then '#'. Every branch sets status U.
				case 0: //手机优先，其次设备，否则通道
				case 3:
				case 4:
					if(phone_using.equals("yes")&&(PhoneInfoCache.getInstance().getUsingPhones().size()>0))
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "$");
					}
					else if(device_using.equals("yes")&&gateway_count)
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "*");
					}
					else
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "#");
					}
					break;
				case 1://设备优先，其次手机，否则通道
				case 2:
				case 5:
					if(device_using.equals("yes")&&gateway_count)
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "*");
					}
					else if(phone_using.equals("yes")&&(PhoneInfoCache.getInstance().getUsingPhones().size()>0))
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "$");
					}
					else
					{
						logicStmt.setString(1, "U");
						logicStmt.setString(2, "#");
					}
					break;
				// Any other using_sorted value sets no parameters, so the previous message's
				// values, or none for the first message, go into the batch.
				default:
					break;
				}					
				logicStmt.setInt(3, (Integer)this.getMessageCache().get(msg.getMessageId()));
				logicStmt.addBatch();
				// Cache entries are removed while the batch is being built. If the batch then
				// fails, the entries are gone while the rolled-back rows keep their previous
				// routing.
				this.getMessageCache().remove(msg.getMessageId());
			}
			logicStmt.executeBatch();
			logicStmt.close();
			conn.commit();
			conn.setAutoCommit(true);
		} 
		catch (Exception e) 
		{
			try 
			{
				// If openConnection failed, conn is null and rollback throws. The empty catch
				// absorbs that, and the backoff still runs.
				conn.rollback();
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} 
		finally 
		{
			this.releaseConnection(conn);
		}
		return;
	}
	
	/**
	 * 
	 * 从数据库连接池获取连接，连接池未创建时先创建
	 */
	private Connection openConnection() throws Exception
	{
		// Creates the pool on first use. Callers must hand each connection back through
		// releaseConnection.
		Connection conn = null;
	    ConnectionPool dbPool = ConnectionPool.getInstance();
       if(!dbPool.isPoolCreate()){
           dbPool.createPool();
       }
        conn = dbPool.getConnection();
		return conn;
	}

	/**
	 * 
	 * 归还数据库连接池
	 * @param conn
	 */
	private void releaseConnection(Connection conn)
	{
	    // Any exception from returnConnection is printed and swallowed, so the callers' finally
	    // blocks never fail here.
	    ConnectionPool cn = ConnectionPool.getInstance();
        try {
            cn.returnConnection(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 将十六进制文本按每两位解码为字节
	 */
	private static byte[] hexToBytes(String text)
	{
		// The output is half as long as the input, so a trailing odd character is ignored: "ABC"
		// gives the single byte 0xAB. Values above 7F wrap into negative bytes, so "FF" becomes
		// -1. getMessagesToSend checks the text against [0-9A-F]+ before calling this.
		byte hex[] = new byte[text.length() / 2];
		for(int pos=0;pos<hex.length;pos++)
			hex[pos] = (byte)Integer.parseInt(text.substring(pos*2, pos*2+2), 16);
		return hex;
	}
	
	/**
	 * Called only from stop(); failures are printed and ignored.
	 */
	private void closeConnectionPool(){
        ConnectionPool cn = ConnectionPool.getInstance();
        try {
            cn.closeConnectionPool();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 获取待发短信 ( Lora)
	 */
	public Collection<OutboundMessage> getMessagesToSendLora() throws Exception 
	{
	    int i = 0;//计时器
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
        
		Connection conn = null;
		Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();
		
		boolean isOracle = false;
		String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");		
		if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
			isOracle = true;
		boolean isMssql = false;
		if (dbType.equals("mssql")) 
			isMssql= true;
		boolean isPostgres = false;
		if (dbType.equals("postgresql")) 
			isPostgres= true;
		
		// LoRa polling is off by default. With settings.lora_using set to no, the method returns
		// an empty list after opening a connection, which finally returns to the pool.
		String lora_Using = JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "no");
		
		// On this route retries is an upper bound on errors. With the default of 2, failed rows
		// with 0 or 1 errors are read again.
		int retry = Integer.parseInt(getProperty("retries", "2"));//发送失败后重试次数本地的		
		try
		{
			ResultSet rs = null;
			int messageLimit = 1;
			conn = openConnection();
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			PreparedStatement updateQueued;
			//如果LoRa接口不用，直接返回
			if("no".equals(lora_Using)){
                stmt.close();
                return messages;
            }
			
			updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");

            String sql="";
			// Reads rows addressed to '@' or to a gateway id starting with lora, both waiting rows
			// and failed rows below the retry count.
			if (isOracle)					
				sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + 
			            " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '@' or gateway_id like 'lora%')" +
			            " and rownum <= %size% order by priority desc, id")
					.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
				// Microsoft SQL Syntax
			else if (isMssql)
				sql = ("select top %size% * from " +	getProperty("tables.sms_out", "jdsmsserver_out") + 
			            " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '@' or gateway_id like 'lora%')" +
			            " order by priority desc, id")
					.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
				// PostgreSQL
			else if (isPostgres)
				sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + 
			            " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '@' or gateway_id like 'lora%')" +
			            " order by priority desc, id limit %size% offset %begin%")
						.replaceAll("%begin%", "0")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));					
			else
				// MySQL Syntax
				sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+
				        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '@' or gateway_id like 'lora%')" +
				        " order by priority desc, id limit %begin% , %size%")
						.replaceAll("%begin%", "0")
						.replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
			JDSMSServer.getInstance().userConsolePrint("x", "get send lora:"+sql);
			rs = stmt.executeQuery(sql);
		
			if (rs == null){
				Logger.getInstance().logError("配置文件设备模式丢失,请检查配置文件", null, null);
				return messages;
			}

			Logger.getInstance().logDebug("sql查询="+sql,null,null);

			PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

			while (rs.next() && messageLimit <= Integer.parseInt(this.getProperty("batch_size", "50"))) 
			{		

			    if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

				String recipient=rs.getString("recipient");

				// A LoRa recipient is exactly four characters from the class [A-F,a-f,0-9], which
				// also admits a comma. "0A1F" passes, while "0A1" or "+123" goes to the F batch
				// with a debug log.
				if (StringUtils.isEmpty(recipient) || !(recipient.length()==4)|| !recipient.matches("[A-F,a-f,0-9]+")) {
				    Logger.getInstance().logDebug("收信地址"+recipient+"不合法!",null,null);
				    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				    updateToFailed.setLong(2, rs.getLong("id"));
				    updateToFailed.addBatch();
                    continue;
                }

                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }
			
				OutboundMessage msg;
				// User can choose the type of SMS message
				switch (rs.getString("type").charAt(0)) 
				{
				// Standard text SMS message
				case 'O':
					// Encoding
					switch (rs.getString("encoding").charAt(0)) 
					{
					case '7':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENC7BIT);
						break;
					// Encoding 8 is set through setEncodingForOthers and the text is kept as
					// stored, unlike the hex decoding in getMessagesToSend.
					case '8':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncodingForOthers(Message.MessageEncodings.ENC8BIT);
						break;
					case 'U':
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENCUCS2);
						break;						
					// Any other encoding letter defaults to UCS2 on this route, not to 7-bit.
					default:
						msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
						msg.setEncoding(Message.MessageEncodings.ENCUCS2);
						break;					
					}
					// For flash SMS message type
					if (rs.getInt("flash_sms") == 1) 
						msg.setFlashSms(true);
					//For WAP message
					if (rs.getInt("src_port") != -1) 
					{
						msg.setSrcPort(rs.getInt("src_port"));
						msg.setDstPort(rs.getInt("dst_port"));
					}
					break;
				// This is a SI message
				case 'W':
					Date expiry = null;
					if (rs.getTime("wap_expiry_date") == null) 
					{
						// If there is no expiry date added then
						// the message would expire after one week
						Calendar tmpDate = Calendar.getInstance();
						tmpDate.setTime(new Date());
						tmpDate.add(Calendar.DAY_OF_YEAR, 7);
						expiry = tmpDate.getTime();
					} 
					else 
						expiry = rs.getTimestamp("wap_expiry_date");
					
					WapSISignals wsig;
					if (rs.getString("wap_signal") == null) 
						wsig = WapSISignals.NONE;
					 else 
					{
						switch (rs.getString("wap_signal").charAt(0)) 
						{
						case 'L':
							wsig = WapSISignals.LOW;
							break;
						case 'M':
							wsig = WapSISignals.MEDIUM;
							break;
						case 'H':
							wsig = WapSISignals.HIGH;
							break;
						case 'D':
							wsig = WapSISignals.DELETE;
							break;
						case 'N':
							wsig = WapSISignals.NONE;
							break;
						default:
							wsig = WapSISignals.NONE;
							break;
						}
					}
					msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
					break;
				default:
					throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
				}
				
				msg.setPriority(rs.getInt("priority"));
				
				if (rs.getInt("status_report") == 1) 
					msg.setStatusReport(true);
				if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
					msg.setFrom(rs.getString("originator").trim());
				//接口号
				String gwId = rs.getString("gateway_id").trim();
				
				
				// gateway_id is kept as stored; this route does no readdressing.
				msg.setGatewayId(gwId);
				
				updateQueued.setInt(1, rs.getInt("id"));	
				
				// setMessageID receives the row id plus 100, so row 7 gives 107. The cache key
				// below is still msg.getMessageId().
				int id=rs.getInt("id")+100;
				if(id>Integer.MAX_VALUE){
                    Logger.getInstance().logError("已经到过数据库最大容量，请更换数据库！", null, null);
                    continue;
                }else{
                    msg.setMessageID(id);   
                }
				
				JDSMSServer.getInstance().userConsolePrint("x", "@check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
				
				messages.add(msg);
				// 将msg_id与表主键缓存
				this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

				updateQueued.addBatch();
				messageLimit++;
			}
			updateToFailed.executeBatch();
			updateQueued.executeBatch();
			rs.close();
			stmt.close();
			updateQueued.close();
			updateToFailed.close();
		} catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} 
		finally 
		{
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}

		SysLock.getInstance().setbusy(false);
		return messages;
	}

	/**
	 * 收到LoRa信息处理
	 */
	@Override
	public void LoRaMessagesReceived(Collection<InboundMessage> msgList) throws Exception 
	{	
	    int i = 0;//计时器
	    while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
	    
		JDSMSServer.getInstance().userConsolePrint("x", "Database LoraMessagesReceiving...");
		Connection conn = null;
		try 
		{				
			conn = openConnection();
			PreparedStatement stmt = conn.prepareStatement(
					" insert into " + this.getProperty("tables.sms_in", "jdsmsserver_in") + 
					" (process, originator, type, encoding, message_date, receive_date, text," +
					" original_ref_no, original_receive_date, gateway_id) " +
					" values(?,?,?,?,?,?,?,?,?,?)");
			for (InboundMessage msg : msgList)
			{								
				if(msg.isError()){
				    Logger.getInstance().logInfo("信息【"+msg.getText()+"】不完整，不入库。", null, null);
				    continue;
                }
				//只处理正常短信
				if (msg.getType() == Message.MessageTypes.INBOUND){				    
					// Only INBOUND messages are stored, each with process 0, and no duplicate
					// check is made on this route.
					stmt.setInt(1, 0);   				
				}else{
					continue;
				}

				//set encoding
				switch (msg.getEncoding()) 
				{
                case ENC7BIT:
                    stmt.setString(4, "7");
                    break;
                case ENC8BIT:
                    stmt.setString(4, "8");
                    break;
                case ENCUCS2:
                    stmt.setString(4, "U");
                    break;
               
                case USC:
                    stmt.setString(4, "C");
                    break;
                case ENCAUTO:
                	stmt.setString(4, "U");
                    break;
				case SC:
					stmt.setString(4, "U");
					break;
                default:
                    stmt.setString(4, "U");
                    break;
                }
				
				//set type
				switch (msg.getType())
				{ 
                case INBOUND:
                    stmt.setString(3, "I");
                    stmt.setString(2, msg.getOriginator());
                    // msg.getDate() must not be null here; a null date throws, and the catch drops
                    // the whole batch.
                    stmt.setTimestamp(5, new Timestamp(msg.getDate().getTime()));
                    stmt.setString(8, null);
                    stmt.setTimestamp(9, null);
                    break;
                default:
                    break;
                }
				stmt.setTimestamp(6, new java.sql.Timestamp((new Date()).getTime()));

				stmt.setString(7, (msg.getText().length() == 0) ? "" : msg.getText());

				// A missing gateway id is stored as '@', the marker that getMessagesToSendLora
				// selects on.
				String gatewayId = msg.getGatewayId();
                    if(gatewayId == null || gatewayId.equals(""))
                    {
                        gatewayId = "@";
                    }
                    
                stmt.setString(10, gatewayId);
				
				
				stmt.addBatch();
			}
			stmt.executeBatch();			
			stmt.close();
		} catch (Exception e) 
		{
			try 
			{
				if (conn != null) { conn.close(); }
				this.releaseConnection(conn);
			} catch (Exception e1) { }
			Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
			Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
			retryDelaySeconds *= 2;
			if (retryDelaySeconds == 64)
				retryDelaySeconds = 1;
		} finally 
		{
			SysLock.getInstance().setbusy(false);//解锁
			this.releaseConnection(conn);
		}

		SysLock.getInstance().setbusy(false);
	}

	/**
	 * 校验重复信息：同一消息编号，同一号码
	 * 
	 * @param conn
	 * @param msg
	 * @param cut86 the caller stores inbound originators with a leading 86 cut
	 * @return
	 */
	private boolean isDuplicateMessage(Connection conn,InboundMessage msg,boolean cut86) {
		// Counts inbound rows with the same process value and originator. Any matching row makes
		// the message a duplicate.
		PreparedStatement stmt = null;
		ResultSet rst = null;
		int counts = 0;
		try {
		    // A message without an id is never treated as a duplicate.
		    if(msg.getMessageID() == null || "".equals(msg.getMessageID())){
				return false;
			}
			// The originator is compared as the caller stores it: messagesReceived cuts a leading
			// 86 from inbound messages (cut86), BDMessagesReceived keeps it.
			stmt = conn.prepareStatement("select count(*) from "+this.getProperty("tables.sms_in", "jdsmsserver_in")+
					" where process = ?  and originator = ?");
			// The id is read as hex, the same way the inserts store process. A non-hex id throws,
			// is logged below, and the result is false.
			stmt.setInt(1, Integer.valueOf(msg.getMessageID(), 16));
			String caller = msg.getOriginator();
			stmt.setString(2, (cut86 && msg.getType() == Message.MessageTypes.INBOUND && caller != null && caller.startsWith("86")) ? caller.substring(2) : caller);
			
			rst = stmt.executeQuery();
			if(rst.next()){
				counts = rst.getInt(1);
			}
			rst.close();
			stmt.close();
		}catch (Exception e) {
			Logger.getInstance().logError("数据库访问异常！", e, null);
		}finally{
			// Closing again in finally covers the exception path; closing an already closed
			// ResultSet or Statement has no effect under JDBC.
			try {
				if (rst != null) {
					rst.close();
				}				
			} catch (SQLException e) {
				Logger.getInstance().logError("资源释放失败(1)！", e, null);
				rst = null;
			}
			
			try {
				if (stmt != null) {
					stmt.close();
				}				
			} catch (SQLException e) {
				Logger.getInstance().logError("资源释放失败！(2)", e, null);
				stmt = null;
			}
		
		}
		
		return counts>0;
	}
	
	 /**
     * 获取待发短信（NB-IoT）
     */
    public Collection < ? extends OutboundMessage > getMessagesToSendNbIoT() throws Exception {
        int i = 0;//计时器
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
        
        Connection conn = null;
        Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();
        
        boolean isOracle = false;
        String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");        
        if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
            isOracle = true;
        boolean isMssql = false;
        if (dbType.equals("mssql")) 
            isMssql= true;
        boolean isPostgres = false;
        if (dbType.equals("postgresql")) 
            isPostgres= true;
        
        // NB-IoT polling is off by default and returns an empty list when settings.nbiot_using is
        // no.
        String nbiot_Using = JDSMSServer.getInstance().getProperties().getString("settings.nbiot_using", "no");
        
        // As on the LoRa route, failed rows are read again only while their errors stay below
        // retries.
        int retry = Integer.parseInt(getProperty("retries", "2"));//发送失败后重试次数本地的        
        try
        {
            ResultSet rs = null;
            int messageLimit = 1;
            conn = openConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            PreparedStatement updateQueued;
            //如果NB-IoT接口不用，直接返回
            if("no".equals(nbiot_Using)){
                stmt.close();
                return messages;
            }
            
            updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");

            String sql="";
            // Reads rows addressed to '~' or to a gateway id starting with nbiot.
            if (isOracle)                    
                sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '~' or gateway_id like 'nbiot%')" +
                        " and rownum <= %size% order by priority desc, id")
                    .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
                // Microsoft SQL Syntax
            else if (isMssql)
                sql = ("select top %size% * from " + getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '~' or gateway_id like 'nbiot%')" +
                        " order by priority desc, id")
                    .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
                // PostgreSQL
            else if (isPostgres)
                sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '~' or gateway_id like 'nbiot%')" +
                        " order by priority desc, id limit %size% offset %begin%")
                        .replaceAll("%begin%", "0")
                        .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));                    
            else
                // MySQL Syntax
                sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '~' or gateway_id like 'nbiot%')" +
                        " order by priority desc, id limit %begin% , %size%")
                        .replaceAll("%begin%", "0")
                        .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
            JDSMSServer.getInstance().userConsolePrint("x", "get send nbiot:"+sql);
            rs = stmt.executeQuery(sql);
        
            if (rs == null){
                Logger.getInstance().logError("配置文件设备模式丢失,请检查配置文件", null, null);
                return messages;
            }

            Logger.getInstance().logDebug("sql查询="+sql,null,null);

            PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

            while (rs.next() && messageLimit <= Integer.parseInt(this.getProperty("batch_size", "50"))) 
            {   

                if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

                String recipient=rs.getString("recipient");

                // An NB-IoT recipient is an optional plus followed by one or more letters or
                // digits, with no length limit.
                if (StringUtils.isEmpty(recipient) || !recipient.matches("\\+?[a-zA-Z0-9]+")) {
                    Logger.getInstance().logDebug("收信地址"+recipient+"不合法!",null,null);
                    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    updateToFailed.setLong(2, rs.getLong("id"));
                    updateToFailed.addBatch();
                    continue;
                }

                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }
            
                OutboundMessage msg;
                // User can choose the type of SMS message
                switch (rs.getString("type").charAt(0)) 
                {
                // Standard text SMS message
                case 'O':
                    // Encoding
                    switch (rs.getString("encoding").charAt(0)) 
                    {
                    // Only the encoding letters 8, S and U are recognised. 7 is not, so it falls
                    // to the UCS2 default along with every other letter.
                    case '8':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncodingForOthers(Message.MessageEncodings.ENC8BIT);
                        break;
                    case 'S':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.SC);
                        break;
                    case 'U':                        
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
                        break;                        
                    default:
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
                        break;                    
                    }
                    // For flash SMS message type
                    if (rs.getInt("flash_sms") == 1) 
                        msg.setFlashSms(true);
                    //For WAP message
                    if (rs.getInt("src_port") != -1) 
                    {
                        msg.setSrcPort(rs.getInt("src_port"));
                        msg.setDstPort(rs.getInt("dst_port"));
                    }
                    break;
                // This is a SI message
                case 'W':
                    Date expiry = null;
                    if (rs.getTime("wap_expiry_date") == null) 
                    {
                        // If there is no expiry date added then
                        // the message would expire after one week
                        Calendar tmpDate = Calendar.getInstance();
                        tmpDate.setTime(new Date());
                        tmpDate.add(Calendar.DAY_OF_YEAR, 7);
                        expiry = tmpDate.getTime();
                    } 
                    else 
                        expiry = rs.getTimestamp("wap_expiry_date");
                    
                    WapSISignals wsig;
                    if (rs.getString("wap_signal") == null) 
                        wsig = WapSISignals.NONE;
                     else 
                    {
                        switch (rs.getString("wap_signal").charAt(0)) 
                        {
                        case 'L':
                            wsig = WapSISignals.LOW;
                            break;
                        case 'M':
                            wsig = WapSISignals.MEDIUM;
                            break;
                        case 'H':
                            wsig = WapSISignals.HIGH;
                            break;
                        case 'D':
                            wsig = WapSISignals.DELETE;
                            break;
                        case 'N':
                            wsig = WapSISignals.NONE;
                            break;
                        default:
                            wsig = WapSISignals.NONE;
                            break;
                        }
                    }
                    msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
                    break;
                default:
                    throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
                }
                
                msg.setPriority(rs.getInt("priority"));
                
                if (rs.getInt("status_report") == 1) 
                    msg.setStatusReport(true);
                if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
                    msg.setFrom(rs.getString("originator").trim());
                //接口号
                String gwId = rs.getString("gateway_id").trim();
                
                
                msg.setGatewayId(gwId);
                
                updateQueued.setInt(1, rs.getInt("id"));    
                
                // Same row id plus 100 passed to setMessageID as on the LoRa route.
                int id=rs.getInt("id")+100;
                if(id>Integer.MAX_VALUE){
                    Logger.getInstance().logError("已经到过数据库最大容量，请更换数据库！", null, null);
                    continue;
                }else{
                    msg.setMessageID(id);   
                }
                
                JDSMSServer.getInstance().userConsolePrint("x", "~check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
                
                messages.add(msg);
                // 将msg_id与表主键缓存
                this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

                updateQueued.addBatch();
                messageLimit++;
            }
            updateToFailed.executeBatch();
            updateQueued.executeBatch();
            rs.close();
            stmt.close();
            updateQueued.close();
            updateToFailed.close();
        } catch (Exception e) 
        {
            try 
            {
                if (conn != null) { conn.close(); }
                this.releaseConnection(conn);
            } catch (Exception e1) { }
            Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
            Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
            retryDelaySeconds *= 2;
            if (retryDelaySeconds == 64)
                retryDelaySeconds = 1;
        } 
        finally 
        {
            SysLock.getInstance().setbusy(false);//解锁
            this.releaseConnection(conn);
        }

        SysLock.getInstance().setbusy(false);
        return messages;
    }
	    /**
     * 收到北斗短信处理
     */
    @Override
    public void BDMessagesReceived(Collection<InboundMessage> msgList) throws Exception 
    {   
        int i = 0;//计时器
        PropertiesConfiguration cfg = JDSMSServer.getInstance().getProperties();
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
        
        System.out.println("Database BigDipperMessagesReceiving...");
        Connection conn = null;
        // A settings.resend_times value above 0 turns on the completeness and duplicate checks
        // below. With the default 0, every inbound message is stored, even one flagged as an
        // error.
        int per = cfg.getInt("settings.resend_times", 0);
        try 
        {               
            conn = openConnection();
            PreparedStatement stmt = conn.prepareStatement(
                    " insert into " + this.getProperty("tables.sms_in", "jdsmsserver_in") + 
                    " (process, originator, type, encoding, message_date, receive_date, text," +
                    " original_ref_no, original_receive_date, gateway_id) " +
                    " values(?,?,?,?,?,?,?,?,?,?)");
            for (InboundMessage msg : msgList)
            {       
                // Messages in SC encoding skip both checks whatever resend_times is. Duplicates
                // are compared on the originator as received, with no 86 cut.
                if(!(msg.getEncoding() == Message.MessageEncodings.SC)&&(per>0)){//非SC编码且配置了重发次数时，校验完整性和重复
                if(msg.isError()){
                    Logger.getInstance().logInfo("信息【"+msg.getText()+"】不完整，不入库。", null, null);
                    continue;
                }
                if(this.isDuplicateMessage(conn,msg,false)){
                    Logger.getInstance().logInfo("信息【"+msg.getText()+"】重复了！ key: "+msg.getMessageID()+"-"+msg.getOriginator(), null, null);
                    continue;                   
                }
                }
                //只处理正常短信
                if (msg.getType() == Message.MessageTypes.INBOUND){
                    // process stores the id read as hex, or 0 when the id is empty, as in
                    // messagesReceived.
                    if(Utils.isEmptyStr(msg.getMessageID())){
                        stmt.setInt(1, 0);   
                    }else{
                        stmt.setInt(1, Integer.valueOf(msg.getMessageID(),16));
                    }
                }else{
                    continue;
                }

                //set encoding
                switch (msg.getEncoding()) 
                {
                case ENC7BIT:
                    stmt.setString(4, "7");
                    break;
                case ENC8BIT:
                    stmt.setString(4, "8");
                    break;
                case ENCUCS2:
                    stmt.setString(4, "U");
                    break;
                case SC:
                    stmt.setString(4, "S");
                    break;
                case USC:
                    stmt.setString(4, "C");
                    break;
                // ENCAUTO and unlisted encodings set no encoding, so parameter 4 keeps the
                // previous row's value.
                case ENCAUTO:
                    break;
                default:
                    break;
                }
                
                //set type
                switch (msg.getType())
                { 
                case INBOUND:
                    stmt.setString(3, "I");
                    stmt.setString(2, msg.getOriginator());
                    // msg.getDate() must not be null; a null date throws and the catch drops the
                    // whole batch.
                    stmt.setTimestamp(5, new Timestamp(msg.getDate().getTime()));
                    stmt.setString(8, null);
                    stmt.setTimestamp(9, null);
                    break;
                default:
                    break;
                }
                stmt.setTimestamp(6, new java.sql.Timestamp((new Date()).getTime()));

                stmt.setString(7, (msg.getText().length() == 0) ? "" : msg.getText());

                String gatewayId = msg.getGatewayId();
                if(gatewayId == null || gatewayId.equals(""))
                {
                    // A missing gateway id is stored as '-', the marker that
                    // getMessagesToSendBigDipper selects on.
                    gatewayId = "-";
                }            
                stmt.setString(10, gatewayId);
                
                
                stmt.addBatch();
            }
            stmt.executeBatch();            
            stmt.close();
        } catch (Exception e) 
        {
            try 
            {
                if (conn != null) { conn.close(); }
                this.releaseConnection(conn);
            } catch (Exception e1) { }
            Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
            Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
            retryDelaySeconds *= 2;
            if (retryDelaySeconds == 64)
                retryDelaySeconds = 1;
        } finally 
        {
            SysLock.getInstance().setbusy(false);//解锁
            this.releaseConnection(conn);
        }

        SysLock.getInstance().setbusy(false);
    }

    /**
     * 获取待发短信 ( BigDipper)
     */
    public Collection < ? extends OutboundMessage > getMessagesToSendBigDipper() throws Exception {
        int i = 0;//计时器
        while (!SysLock.getInstance().canUse()) {
            try 
            {
                Thread.sleep(50);
                if(i++>50){
                    Logger.getInstance().logError("自旋等待超过2秒", null, null);
                }
            } 
            catch (InterruptedException e) 
            {
                Logger.getInstance().logError("取待发短信时产生中断异常", e, null);
            }
        }
        
        Connection conn = null;
        Collection<OutboundMessage> messages = new ArrayList<OutboundMessage>();
        
        boolean isOracle = false;
        String dbType = JDSMSServer.getInstance().getProperties().getString("db1.type", "mysql");        
        if (dbType.equals("oracle") || dbType.equals("oracle-rac")) 
            isOracle = true;
        boolean isMssql = false;
        if (dbType.equals("mssql")) 
            isMssql= true;
        boolean isPostgres = false;
        if (dbType.equals("postgresql")) 
            isPostgres= true;
        
        // BD polling is off by default and returns an empty list when settings.bd_using is no.
        String bd_Using = JDSMSServer.getInstance().getProperties().getString("settings.bd_using", "no");
        
        // Failed rows are read again only while their errors stay below retries, as on the LoRa
        // and NB-IoT routes.
        int retry = Integer.parseInt(getProperty("retries", "2"));//发送失败后重试次数本地的        
        try
        {
            ResultSet rs = null;
            int messageLimit = 1;
            conn = openConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            PreparedStatement updateQueued;
            //如果北斗接口不用，直接返回
            if("no".equals(bd_Using)){
                stmt.close();
                return messages;
            }
            
            updateQueued = conn.prepareStatement("update " + this.getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'Q' where id = ? ");

            String sql="";
            if (isOracle)                    
                sql = ("select * from " +  getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '-' or gateway_id like 'BD%')" +
                        " and rownum <= %size% order by priority desc, id")
                    .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
                // Microsoft SQL Syntax
            else if (isMssql)
                sql = ("select top %size% * from " + getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '-' or gateway_id like 'BD%')" +
                        " order by priority desc, id")
                    .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size", "50")));
                // PostgreSQL
            else if (isPostgres)
                sql = ("select * from " + getProperty("tables.sms_out", "jdsmsserver_out") + 
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '-' or gateway_id like 'BD%')" +
                        " order by priority desc, id limit %size% offset %begin%")
                        .replaceAll("%begin%", "0")
                        .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));                    
            else
                // MySQL Syntax
                sql = ("select * from " +getProperty("tables.sms_out", "jdsmsserver_out")+
                        " where (status = 'U' or (status = 'F' and errors < "+retry+")) and (gateway_id = '-' or gateway_id like 'BD%')" +
                        " order by priority desc, id limit %begin% , %size%")
                        .replaceAll("%begin%", "0")
                        .replaceAll("%size%", ""+ Integer.parseInt(this.getProperty("batch_size","50")));
            JDSMSServer.getInstance().userConsolePrint("x", "get send BD:"+sql);
            rs = stmt.executeQuery(sql);
        
            if (rs == null){
                Logger.getInstance().logError("配置文件设备模式丢失,请检查配置文件", null, null);
                return messages;
            }

            Logger.getInstance().logDebug("sql查询="+sql,null,null);

            PreparedStatement updateToFailed = conn.prepareStatement("update " + getProperty("tables.sms_out", "jdsmsserver_out") + " set status = 'F',sent_date=? where id = ? ");

            while (rs.next() && messageLimit <= Integer.parseInt(this.getProperty("batch_size", "50"))) 
            {   

                if (!this.getServer().checkPriorityTimeFrame(rs.getInt("priority")))
                    continue;

                String recipient=rs.getString("recipient");

                // A BD recipient is one or more characters from [A-F,a-f,0-9], comma included,
                // with no length limit. "0A1F2B" passes and "+123" fails.
                if (StringUtils.isEmpty(recipient) || !recipient.matches("[A-F,a-f,0-9]+")) {
                    Logger.getInstance().logDebug("收信地址"+recipient+"不合法!",null,null);
                    updateToFailed.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    updateToFailed.setLong(2, rs.getLong("id"));
                    updateToFailed.addBatch();
                    continue;
                }

                if (rs.getTimestamp("sent_date") != null) {
                    if (System.currentTimeMillis() < rs.getTimestamp("sent_date").getTime()) {
                        continue;
                    }
                }
            
                OutboundMessage msg;
                // User can choose the type of SMS message
                switch (rs.getString("type").charAt(0)) 
                {
                // Standard text SMS message
                case 'O':
                    // Encoding
                    switch (rs.getString("encoding").charAt(0)) 
                    {
                    // The encoding letters 7, 8, S and U are recognised here; anything else
                    // defaults to UCS2.
                    case '7':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.ENC7BIT);
                        break;
                    case '8':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncodingForOthers(Message.MessageEncodings.ENC8BIT);
                        break;
                    case 'S':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.SC);
                        break;
                    case 'U':
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
                        break;                        
                    default:
                        msg = new OutboundMessage(rs.getString("recipient").trim(), rs.getString("text").trim());
                        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
                        break;                    
                    }
                    // For flash SMS message type
                    if (rs.getInt("flash_sms") == 1) 
                        msg.setFlashSms(true);
                    //For WAP message
                    if (rs.getInt("src_port") != -1) 
                    {
                        msg.setSrcPort(rs.getInt("src_port"));
                        msg.setDstPort(rs.getInt("dst_port"));
                    }
                    break;
                // This is a SI message
                case 'W':
                    Date expiry = null;
                    if (rs.getTime("wap_expiry_date") == null) 
                    {
                        // If there is no expiry date added then
                        // the message would expire after one week
                        Calendar tmpDate = Calendar.getInstance();
                        tmpDate.setTime(new Date());
                        tmpDate.add(Calendar.DAY_OF_YEAR, 7);
                        expiry = tmpDate.getTime();
                    } 
                    else 
                        expiry = rs.getTimestamp("wap_expiry_date");
                    
                    WapSISignals wsig;
                    if (rs.getString("wap_signal") == null) 
                        wsig = WapSISignals.NONE;
                     else 
                    {
                        switch (rs.getString("wap_signal").charAt(0)) 
                        {
                        case 'L':
                            wsig = WapSISignals.LOW;
                            break;
                        case 'M':
                            wsig = WapSISignals.MEDIUM;
                            break;
                        case 'H':
                            wsig = WapSISignals.HIGH;
                            break;
                        case 'D':
                            wsig = WapSISignals.DELETE;
                            break;
                        case 'N':
                            wsig = WapSISignals.NONE;
                            break;
                        default:
                            wsig = WapSISignals.NONE;
                            break;
                        }
                    }
                    msg = new OutboundWapSIMessage(rs.getString("recipient").trim(), new URL(rs.getString("wap_url").trim()), rs.getString("text").trim(), expiry, wsig);
                    break;
                default:
                    throw new Exception("Message type '" + rs.getString("type") + "' is unknown!");
                }
                
                msg.setPriority(rs.getInt("priority"));
                
                if (rs.getInt("status_report") == 1) 
                    msg.setStatusReport(true);
                if (rs.getString("originator") != null && rs.getString("originator").length() > 0) 
                    msg.setFrom(rs.getString("originator").trim());
                //接口号
                String gwId = rs.getString("gateway_id").trim();
                
                
                msg.setGatewayId(gwId);
                
                updateQueued.setInt(1, rs.getInt("id"));    
                
                // Same row id plus 100 passed to setMessageID as on the LoRa and NB-IoT routes.
                int id=rs.getInt("id")+100;
                if(id>Integer.MAX_VALUE){
                    Logger.getInstance().logError("已经到过数据库最大容量，请更换数据库！", null, null);
                    continue;
                }else{
                    msg.setMessageID(id);   
                }
                
                JDSMSServer.getInstance().userConsolePrint("x", "-check message: gateid="+msg.getGatewayId()+" msgid="+rs.getInt("id"));
                
                messages.add(msg);
                // 将msg_id与表主键缓存
                this.getMessageCache().put(msg.getMessageId(), rs.getInt("id"));

                updateQueued.addBatch();
                messageLimit++;
            }
            updateToFailed.executeBatch();
            updateQueued.executeBatch();
            rs.close();
            stmt.close();
            updateQueued.close();
            updateToFailed.close();
        } catch (Exception e) 
        {
            try 
            {
                if (conn != null) { conn.close(); }
                this.releaseConnection(conn);
            } catch (Exception e1) { }
            Logger.getInstance().logError(String.format("SQL failure, will retry in %d seconds...", retryDelaySeconds*1), e, null);
            Thread.sleep(retryDelaySeconds * MILLIS_PER_SECOND);
            retryDelaySeconds *= 2;
            if (retryDelaySeconds == 64)
                retryDelaySeconds = 1;
        } 
        finally 
        {
            SysLock.getInstance().setbusy(false);//解锁
            this.releaseConnection(conn);
        }

        SysLock.getInstance().setbusy(false);
        return messages;
    }
    
    /**
     * 按配置的使用顺序选出优先发送的接口：*设备，#通道，$手机；都未启用时返回*
     * @return
     */
    private String getSendTarget() {
        // Returns '*' when using_sorted is outside 0 to 5 or when none of the three routes is
        // enabled.
        String targetGwId = "*";
        // using_sorted must be an integer; a non-numeric value throws NumberFormatException to the
        // caller.
        int use_result = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
        String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
        String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
        String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
        // Each order tries the three routes in sequence and takes the first enabled one. Order 3
        // with gateway_using set to no and phone_using yes gives '$'. Only the yes/no settings
        // count here, not whether a device or phone is actually connected.
        switch(use_result) 
        {
        case 0: //第一拨设备>第二拨通道>手机
            if(device_using.equals("yes")) {
                targetGwId = "*";
            } else if(gateway_using.equals("yes")) {
                targetGwId = "#";
            } else if(phone_using.equals("yes")) {
                targetGwId = "$";
            }
            break;
        case 1://第一拨设备>第二拨手机>通道
            if(device_using.equals("yes")) {
                targetGwId = "*";
            } else if(phone_using.equals("yes")) {
                targetGwId = "$";
            } else if(gateway_using.equals("yes")) {
                targetGwId = "#";
            }
            break;
        case 2://第一拨通道>第二拨设备>手机
            if(gateway_using.equals("yes")) {
                targetGwId = "#";
            } else if(device_using.equals("yes")) {
                targetGwId = "*";
            } else if(phone_using.equals("yes")) {
                targetGwId = "$";
            }
            break;
        case 3://第一拨通道>第二拨手机>设备
            if(gateway_using.equals("yes")) {
                targetGwId = "#";
            } else if(phone_using.equals("yes")) {
                targetGwId = "$";
            } else if(device_using.equals("yes")) {
                targetGwId = "*";
            } 
            break;
        case 4://第一拨手机>第二拨设备>通道
            if(phone_using.equals("yes")) {
                targetGwId = "$";
            } else if(device_using.equals("yes")) {
                targetGwId = "*";
            } else if(gateway_using.equals("yes")) {     
                targetGwId = "#";
            }
            break;
        case 5://第一拨手机>第二拨通道>设备
            if(phone_using.equals("yes")) {
                targetGwId = "$";
            } else if(gateway_using.equals("yes")) {
                targetGwId = "#";
            } else if(device_using.equals("yes")) {
                targetGwId = "*";
            }
            break;
        default:
            break;
        }
        return targetGwId;
    }
	

}
