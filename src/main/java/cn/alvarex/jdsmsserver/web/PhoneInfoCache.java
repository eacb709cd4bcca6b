/*
 * Keeps one process-wide registry of polling phone devices, a queue of outbound SMS waiting for a
 * phone to send them, and a queue of SMS that phones received. Phones report through
 * addPhoneDevice, which also writes new phones to phoneDevice.N slots in the server's properties
 * configuration. Periodic callers flip each phone's connect and using flags by comparing its last
 * report time with its request interval. getMessages hands a phone a batch of queued messages as
 * JSON text and marks each one as assigned; setSentMessages and setSentForwardMessages record the
 * results, and getSentMessages removes finished messages. Devices that fail the NewAuth check by
 * IMEI get a prefix on their content and a shrinking message allowance.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.CommPortIdentifier;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class PhoneInfoCache {
 	/**
 	 * Created when the class loads; the constructor is private, so getInstance always returns this
 	 * one object.
 	 */
 	private static final PhoneInfoCache cache = new PhoneInfoCache();
  	/**
  	 * Set to RUNNING and back to STOPPED by updateDeviceInfo; a plain field with no locking.
  	 */
  	private CheckStatus status = CheckStatus.STOPPED;
	private static final String prefix = "newmodem";
	/**
	 * Phones known to the server. Vector locks each single call, but the index-based scans below
	 * run across many calls, so a scan is not atomic unless the calling method is synchronized.
	 */
	private Vector<SerialPhoneBean> devices = new Vector<SerialPhoneBean>();
	/**
	 * Static counter that the constructor resets to 1 and that only increase() changes.
	 */
	private static byte id = 1;
 	/**
 	 * Outbound queue. A message stays here until getSentMessages removes it after success or
 	 * repeated failure, or until deleteAllSendMessages drops it while it is still unassigned.
 	 */
 	private Vector<OutboundMessage> messages = new Vector<OutboundMessage>();
	/**
	 * Filled by addInMessage and drained by getInMessages.
	 */
	private  Vector<InboundMessage> inMessages = new Vector<InboundMessage>();
	private static Logger log =Logger.getRootLogger();
	
	public CheckStatus getStatus() {
		return status;
	}
	public void setStatus(CheckStatus status) {
		this.status = status;
	}
 	private PhoneInfoCache(){

		id = 1;
	}

	/**
	 * Takes the instance lock; since there is one instance, calls cannot interleave.
	 */
	private synchronized void  increase(){
		id++;
 	}
	public final static PhoneInfoCache getInstance(){
		return cache;
	}
 
	/**
	 * 删除一个串口配置信息
	 * @param bean
	 */
	public void deleteConfiguration(SerialModemBean bean) throws ConfigurationException {
		// Slots phoneDevice.0 to phoneDevice.63 are scanned for the first value that contains the
		// gateway ID followed by " ,". For example, gateway "modem1" matches a slot whose text
		// contains "modem1 ,". Only that slot is cleared.
		PropertiesConfiguration config =JDSMSServer.getInstance().getProperties();
		boolean isNeedDelete = false;
 		for(int i=0; i<64;i++) {
        	String id = config.getString("phoneDevice."+i,"");
        	if(id.trim().length()!=0&&config.getString("phoneDevice."+i,"").indexOf(bean.getGatewayID()+" ,")!=-1) {
        		isNeedDelete = true;
        		config.clearProperty("phoneDevice."+i);
        		break;
        	}
        }
        // The gateway's own keys are cleared only when a slot matched, so an unknown gateway
        // leaves its per-gateway keys in place.
        if(isNeedDelete) {
        	config.clearProperty(bean.getGatewayID()+".port");
        	config.clearProperty(bean.getGatewayID()+".baudrate");
        	config.clearProperty(bean.getGatewayID()+".manufacturer");
    		config.clearProperty(bean.getGatewayID()+".model");
    		config.clearProperty(bean.getGatewayID()+".protocol");
    		config.clearProperty(bean.getGatewayID()+".pin");
    		config.clearProperty(bean.getGatewayID()+".inbound");
    		config.clearProperty(bean.getGatewayID()+".outbound");
    		config.clearProperty(bean.getGatewayID()+".smsc_number");
    		config.clearProperty(bean.getGatewayID()+".init_string");
        }
        // The configuration is saved whether or not anything was removed.
        config.save();
	}

        /**
         * 更新设备信息
         */
        public void updateDeviceInfo() {
        	// Only netdevice.N entries are read here; the beans are built locally, and devices is
        	// only read, for the log count.
        	status = CheckStatus.RUNNING;
        	List<String> list = new ArrayList<String>();
          	ExecutorService pool2 = Executors.newSingleThreadExecutor();
          	Enumeration portList = CommPortIdentifier.getPortIdentifiers();
          	double starttime = System.currentTimeMillis();
        	pool2 = Executors.newSingleThreadExecutor();
        	List<NetDeviceBean> beans = new ArrayList<NetDeviceBean>();
        	// Stops at the first empty netdevice slot, so entries after a gap are never read.
        	for(int i=0;i<64;i++) {
        		try{
 		        	String val = "netdevice."+i;
 		        	String[] strs = JDSMSServer.getInstance().getProperties().getStringArray(val);
		            if(ArrayUtils.isEmpty(strs)) {
		            	//没有网络设备配置
 		            	break;
 		            } else {
		            	NetDeviceBean netDeviceBean = new NetDeviceBean();
		            	netDeviceBean.setId(strs[0]);
		            	netDeviceBean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(strs[0]+".ip"));
		            	// getInt with no default throws when the key is missing; the catch below
		            	// prints that and the loop goes on to the next slot.
		            	netDeviceBean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(strs[0]+".startPort"));
		            	netDeviceBean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(strs[0]+".endPort"));
		            	beans.add(netDeviceBean);
 		            }
        		} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
        	double endtime= System.currentTimeMillis();
        	// Elapsed milliseconds divided by 1000, e.g. 1500 ms is logged as 1.5 seconds; the
        	// count is the phones in memory.
        	log.info("总共检测了"+devices.size()+"个设备，耗时"+(endtime-starttime)/1000+"秒");
        	status = CheckStatus.STOPPED;
        }
        
	public void addPhone(SerialPhoneBean bean){
		devices.add(bean);
	}	
	
	/**
	 * 专门供manager去添加需要发送的短信,该操作线程安全
	 */
	public synchronized void addMessage(OutboundMessage msg){
		// Shares the instance lock with getMessages, so an addition never lands in the middle of a
		// batch scan.
		messages.add(msg);
	}
	public synchronized void addMessages(List<OutboundMessage> msgs) {
		messages.addAll(msgs);
	}
	public synchronized void addInMessage(Date date,String senderPhoneNumber,String content,String gatewayId,String otherInfo,int encoding) throws Exception {
		//首先检测手机收发功能是否开启
		if(!JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes").equals("yes")){
			return;
		}
		
		// Resolves only among phones with using status "1"; for any other phone the IMEI is "",
		// which is what NewAuth is asked about.
		String imei = this.getInstance().getUsingPhoneIMEI(gatewayId);
		if(!NewAuth.checkDeviceAuth(imei)){
			//未授权设备：在短信前加提示并扣减可收发条数，条数用完则不再接收
			content = "<请填写设备注册码>" +content;
			
			// For an unauthorized device the allowance drops by one per received message and is
			// written back while it is at least -1. The message is dropped once the new value is
			// below 1. Example: an allowance of 2 becomes 1 and the message is kept; 1 becomes 0
			// and it is dropped.
			int avaliableNum = NewAuth.getAvaliableNum(imei);
			avaliableNum --;
			try{
				if(avaliableNum>=-1) {
					NewAuth.updateAvaliableNum(imei, avaliableNum);
				}
				if(avaliableNum <1){
					log.warn("手机未授权，收发短信条数已达到最大限制88条,已停止收发短信" +gatewayId);
					return;
				}
			} catch (SQLException ex) {
			}
		}
		 
		
		InboundMessage msg = new InboundMessage(date, senderPhoneNumber, content, gatewayId);
		// 0, 4 and 8 are the GSM data coding scheme values for 7-bit, 8-bit and UCS2; any other
		// value leaves the message's default encoding.
		switch(encoding){
			case 0:
				msg.setEncoding(Message.MessageEncodings.ENC7BIT);
				break;
			case 4:
				msg.setEncoding(Message.MessageEncodings.ENC8BIT);
				break;
			case 8:
				msg.setEncoding(Message.MessageEncodings.ENCUCS2);
				break;
		}
		inMessages.add(msg);
	}
	public List<SerialPhoneBean> getAll() throws CloneNotSupportedException{
		//复制一个备份
		List<SerialPhoneBean> back = new ArrayList<SerialPhoneBean>();
		for(int i=0;i<devices.size();i++) {
			back.add( devices.get(i));
		}
		return back;
	}
	
	public synchronized StringBuilder getMessages(String usingGatewayId) throws CloneNotSupportedException{
		
		// First pass counts messages already tied to this phone by usingPhoneNo. An assigned
		// message whose retry window (settings.retries_time, default 120000 ms) has passed is not
		// counted. If any remain, the phone gets an empty batch, so it receives new work only
		// after its earlier batch is collected or has timed out.
		int  appSendCount = 0;
		long currentTime = System.currentTimeMillis();
		 for(int i=0;i<messages.size();i++){
			 OutboundMessage message = (OutboundMessage)messages.get(i);
			 String gwId = message.getUsingPhoneNo();
			 
			 if(usingGatewayId.equals(message.getUsingPhoneNo())){
				 if(message.getSendFlag()&&(currentTime - message.getHandleTime()>JDSMSServer.getInstance().getProperties().getInt("settings.retries_time", 120000))){
						continue;
					}
				 appSendCount++; 
			 }
		 }
		 StringBuilder sb = new StringBuilder();
		 
		 if(appSendCount>=1){
			 return sb;
		 }
		 
		 // If the device is unauthorized and has no allowance left, it is marked as not really in
		 // use and gets nothing; any error in the check also yields an empty batch.
		 String imei = getInstance().getUsingPhoneIMEI(usingGatewayId);
		 try{
			 if(!NewAuth.checkDeviceAuth(imei)){
				 int num = NewAuth.getAvaliableNum(imei);
				 if(num<1){
					 log.warn("手机未授权，收发短信条数已达到最大限制88条,已停止收发短信"+usingGatewayId +" num=" +num);
					 getInstance().setRealUsingPhoneFlag(usingGatewayId, "0");
					 return sb;
				 }
			 }
		 }catch(Exception ex){
			 log.error("判断手机授权信息失败" +usingGatewayId);
			 return sb;
		 }
		 
		 // A max_count of 0 means no per-phone limit; otherwise each phone's left counter caps how
		 // many messages it is handed.
		 int max_count = JDSMSServer.getInstance().getProperties().getInt("settings.phone_msg_max_count",0);
		 for(int i=0;i<messages.size();i++){
			 OutboundMessage message = (OutboundMessage)messages.get(i);
			 String gwId = message.getGatewayId();
			 
			
			 // "$" marks a message that any phone may take; other messages go only to their named
			 // gateway.
			 if(!gwId.equals(usingGatewayId) && !gwId.equals("$")){
					continue;
			}
			 
			// An assigned message is offered again only after its retry window. With the default,
			// a message handled at time t is skipped up to t+120000 ms and offered again after
			// that.
			if(message.getSendFlag()){
				 long current = System.currentTimeMillis();
				 //已分配但尚未超过重试时间的短信跳过
				 if(current - message.getHandleTime()<=JDSMSServer.getInstance().getProperties().getInt("settings.retries_time", 120000)){
					continue;
				}
			}

			try {
				
				// -1 is what getPhoneMsgLeft returns when no count is set, so the first use
				// computes it from the database sent count. Example: max 100 with 30 already sent
				// gives a left count of 70.
				if(max_count!=0&&getPhoneMsgLeft(usingGatewayId) == -1){
    				setPhoneMsgLeft(usingGatewayId,max_count - DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1").getPhoneMsgSentCount(usingGatewayId));
				}

				
				// On a change of the maximum, every phone is recomputed before both server
				// values are cleared.
				if(JDSMSServer.getInstance().getphone_msg_max_count() !=max_count || JDSMSServer.getInstance().isChanged() ){
					//当最大消息数变化时，直接重新计算
					for(int d=0;d<devices.size();d++){
						SerialPhoneBean phone = devices.get(d);
						phone.setLeft(max_count - DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1").getPhoneMsgSentCount(phone.getPhoneNo()));
					}
					JDSMSServer.getInstance().setphone_msg_max_count(max_count); 
					
					JDSMSServer.getInstance().setChangeFlag(false);
				}
				
				// Once the phone's left count reaches 0, the batch collected so far is returned.
				if(max_count!=0&&getPhoneMsgLeft(usingGatewayId)<=0){
					return sb;
				}
				
				String msgId = message.getMessageId() + "";
				String to = message.getRecipient();
				String content = message.getText();
				
				
				// Checked again for each message. The prefixed text is stored on the message
				// itself, not only in the JSON.
				boolean auth = NewAuth.checkDeviceAuth(imei);
				if(!auth ){
					//未授权设备：在短信前加提示
					content = "<请填写设备注册码>" +content;
					message.setText(content);
				}
				
				
				
				HashMap map = new HashMap();
				map.put("id",msgId);
				map.put("to", to);
				map.put("message", content);
				
				// Each message becomes one JSON object followed by a comma, so the result is
				// comma-separated objects with a trailing comma. The key order follows the
				// HashMap.
				JSONObject json = JSONObject.fromObject(map);
				sb.append(json.toString()+",");
				
				
				// The allowance is charged after the message is appended. If it reaches exactly 0,
				// this message is marked as assigned and the batch including it is returned. If it
				// goes below 0, a fresh empty builder is returned and the batch is discarded.
				if(!auth ){
					int avaliableNum = NewAuth.getAvaliableNum(imei);
					if(avaliableNum>0) {
						log.error("num =" +avaliableNum);
						log.debug("手机未授权，还可收发"+ avaliableNum+"条短信");
					}
					avaliableNum --;
					try{
						NewAuth.updateAvaliableNum(imei, avaliableNum);
					} catch (SQLException ex) {
						log.error("更新可发送的短信数目出错");
					}
					
					if(avaliableNum==0){
						log.warn("设备未授权，收发短信条数已达到最大限制88条,已停止收发短信");
						message.setSendFlag(true);
						message.setUsingPhoneNo(usingGatewayId);
						message.setHandleTime(System.currentTimeMillis());
						return sb;
					}else if(avaliableNum <0){
						log.warn("设备未授权，收发短信条数已达到最大限制88条,已停止收发短信");
	  					return  new StringBuilder();
					}
				}
					
				
				
				
				// The flag, phone and time set here are what the first pass and the retry-window
				// check read on later calls.
				message.setSendFlag(true);
 				
				
				
				
				message.setUsingPhoneNo(usingGatewayId);
				message.setHandleTime(System.currentTimeMillis());
				
				
				appSendCount++;
				
				//设置单个手机还可以发送的短信条数
				if(max_count!=0){
					// The left count drops by one per message handed out, so the check above stops
					// the phone at its cap.
					setPhoneMsgLeft(usingGatewayId,getPhoneMsgLeft(usingGatewayId)-1);
				}
				
			} catch (Exception e) {
				// A failure on one message is printed, and the scan continues with the next one.
				e.printStackTrace();
			}
			// The batch is capped by settings.app_send_count (default 20). This parse is outside
			// the try, so a non-numeric value throws out of the method.
			if(appSendCount>=Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.app_send_count", "20"))){
	  				return sb;
			}
		  
		 }
		
		return sb;
	}
	
	
	/**
	 * 获取手机可发送的短信条数
	 * @return
	 */
	public int getPhoneMsgLeft(String phoneNo) throws Exception {
		// Linear scan by phone number with the first match winning; -1 if no device has that
		// number.
		int index = -1;
		
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = (SerialPhoneBean)devices.get(i);
			if(phoneNo.equals(bean.getPhoneNo())){
				index= bean.getLeft();
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * 设置手机可发送的短信条数
	 */
	public void setPhoneMsgLeft(String phoneNo, int left) throws Exception {

		
		// Only the first device with the number is updated; if there is none, nothing changes.
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = (SerialPhoneBean)devices.get(i);
			if(phoneNo.equals(bean.getPhoneNo())){
				bean.setLeft(left);
				break;
			}
		}
 
	}
	
	public boolean isPhoneRegistered(String phoneNo) throws Exception {
		String regCode = NewAuth.getAuthorizeInfo(phoneNo, "regcode");
		// A missing code, or one containing the text "null", counts as unregistered; otherwise the
		// answer comes from NewAuth for this number.
		regCode = regCode == null || regCode.indexOf("null") != -1?"":regCode;
		  
		if (regCode.equals("")) {
			return false;
		}else {
			return NewAuth.checkDeviceAuth(phoneNo);
		}
	}
	
	/**
	 * 获取由手机发送的消息列表
	 */
	public synchronized List<OutboundMessage> getSentMessages(){
		// Returns assigned messages that are SENT, or FAILED after at least two tries. A message
		// that has failed once stays in the queue, so getMessages can offer it again after the
		// retry window.
		List<OutboundMessage> unflag = new ArrayList<OutboundMessage>();
		for(int i=0;i<messages.size();i++){
			OutboundMessage message = (OutboundMessage)messages.get(i);
			
			//返回"是" 已发送和不需要重发条件下的失败的手机信息
			 if(!(messages.get(i).getSendFlag()&&(messages.get(i).getMessageStatus()!=OutboundMessage.MessageStatuses.UNSENT)))
				 continue;
			 if(messages.get(i).getMessageStatus()==OutboundMessage.MessageStatuses.FAILED&&messages.get(i).getTryTimes() >= 2 )
				 unflag.add(message);
			 else if(messages.get(i).getMessageStatus()==OutboundMessage.MessageStatuses.SENT)
				 unflag.add(message);
			}
		
			//从缓存中删除已返回的短信
			for(int i=0;i<unflag.size();i++){
				messages.removeElement((OutboundMessage)unflag.get(i));
			}
		return unflag;
	}
	public synchronized List<InboundMessage> getInMessages(){
		// Returns and removes every message whose store flag is not set; messages with the flag
		// set stay in the queue.
		List<InboundMessage> unflag = new ArrayList<InboundMessage>();
		int j=0;
		for(int i=0;i<inMessages.size();i++){
			InboundMessage message = (InboundMessage)inMessages.get(i);
			if(!(inMessages.get(j).getStoreFlag())){
				unflag.add(message);
			}
			j++;
		}
		for(int i=0;i<unflag.size();i++){
			inMessages.removeElement((InboundMessage)unflag.get(i));
		}
		return unflag;
	}
	public int getUsingPhoneCounts(){
		int count = 0;
		for(int i=0;i<devices.size();i++)
		if(devices.get(i).getUsingStatus().equals("1")){
			count++;
		}
		return count;
		
	}

	public List<String> getUsingPhoneNos() throws Exception {
		List<String> phones = new ArrayList<String>();
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = devices.get(i);
			if (bean.getUsingStatus().equals("1")) {
				String imei = this.getUsingPhoneIMEI(bean.getPhoneNo());
				// An in-use phone is listed if it is authorized, or if it is unauthorized but
				// still has allowance above 0.
				if(NewAuth.checkDeviceAuth(imei)){
					phones.add(bean.getPhoneNo());
				} else {
					if(NewAuth.getAvaliableNum(imei)>0)
						phones.add(bean.getPhoneNo());
				}
			}
		}
		return phones;
	}
	public List<String> getUsingPhoneList() throws Exception {
		// Same selection as getUsingPhoneNos but with no authorization check.
		List<String> phones = new ArrayList<String>();
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = devices.get(i);
			if (bean.getUsingStatus().equals("1")) {
 				phones.add(bean.getPhoneNo());
 			}
		}
		return phones;
	}
	
	
	/**
	 * 获取正在使用手机的imei
	 * @return
	 */
	public String getUsingPhoneIMEI(String phoneNo){
		
		String imei = "";
 		// The loop does not break, so if two in-use devices share the number, the last one wins;
 		// "" when none match.
 		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = devices.get(i);
			if(bean.getUsingStatus().equals("1")&&phoneNo.equals(bean.getPhoneNo())) {
				imei = bean.getPhoneImei();
 
			}
		}
		return imei;
	}
	
	public List<SerialPhoneBean>  getRealUsingPhones() {
		List<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = devices.get(i);
			// Both flags must be "1"; comparing "1".equals(...) keeps a null real-using status
			// from throwing.
			if(bean.getUsingStatus().equals("1")&&"1".equals(bean.getRealUsingtStatus())){
				list.add(bean);
			}
		}
		return list;
	}
	
	public void setRealUsingPhoneFlag(String gatewayId,String status) {

		// Only the first device with this number is changed.
		for(int i=0;i<devices.size();i++) {
		
			if(gatewayId.equals(devices.get(i).getPhoneNo())){
				devices.get(i).setRealUsingStatus(status);
				break;
			}
		}
	}
	
	/**
	 * 获取手机imei
	 * @return
	 */
	public String getPhoneIMEI(String phoneNo){
		
		String imei = "";
 		// Like getUsingPhoneIMEI but ignores using status.
 		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean bean = devices.get(i);
			if(phoneNo.equals(bean.getPhoneNo())) {
				imei = bean.getPhoneImei();
 
			}
		}
		return imei;
	}
	
	public int getMessagesCounts(){
		return messages.size();
	}
	
	/**
	 * 更新缓存中的短信状态（已发送或失败）
	 */
	public synchronized void setSentMessages(long messageId,String phone,String message) throws CloneNotSupportedException {
	 
		// Only messages already handed to a phone are matched by ID. "sent" records SENT, the
		// dispatch date and the sending phone. "failed" records FAILED and adds a try, so a second
		// failure lets getSentMessages drop the message. Any other text changes nothing.
		for(int i=0;i<messages.size();i++){
			OutboundMessage msg = (OutboundMessage)messages.get(i);
			
			if(messages.get(i).getSendFlag()==true){
				// Prints every assigned message's ID comparison to standard output.
				System.out.println("messageid=" +messages.get(i).getMessageId() + " id=" +messageId);
				System.out.println(messages.get(i).getMessageId() ==messageId);
			 	if(messages.get(i).getMessageId()==messageId ){
			 		if(message.equals("sent")){
			 			  
			 			msg.setDispatchDate(new Date());
						msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
						msg.setGatewayId(phone);
			 		}else if(message.equals("failed")){
			 			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			 			msg.addTryTimes(1);
			 		}
			 	}
			 }
		}
		
	}
	
	/**
	 * 获取缓存中分配给该手机的短信数
	 * @return
	 */
	public synchronized int getPhoneMsgCounts(String gatewayId){
		int num = 0;
		// Counts every queued message tied to the phone, whatever its status.
		for(int i=0;i<messages.size();i++){
			if(gatewayId.equals(messages.get(i).getUsingPhoneNo())){
				num++;
			}
		}
		return num;
	}
	
	public synchronized void setSentForwardMessages(String number,String content,String gatewayId) throws CloneNotSupportedException, IOException {
		for(int i=0;i<messages.size();i++){
			OutboundMessage msg = (OutboundMessage)messages.get(i);
			// With no message ID, matching is by text and recipient. Already-sent copies are
			// skipped and only the first copy assigned to this gateway is marked, so identical
			// duplicates are settled one per call.
			if(messages.get(i).getSendFlag()==true&&messages.get(i).getText().equals(content)&&messages.get(i).getRecipient().equals(number)){
				
				if(msg.getMessageStatus().equals(OutboundMessage.MessageStatuses.SENT))
					continue;
				if(msg.getUsingPhoneNo().equals(gatewayId) ){
					msg.setDispatchDate(new Date());
					msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
					msg.setGatewayId(gatewayId);
					break;
				}
					
			}
		}
 		
	}
	
	/*******************************************并发信息**************************************/
	public List<SerialPhoneBean> getUsingPhones()
	{
		List<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
 		// Unlike getRealUsingPhones, this ignores the real-using flag.
 		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(i);
			if(Sdata.getUsingStatus().equals("1"))
			{
			 
				list.add(Sdata);
			}
		}
		return list;
	}
	
	public boolean isPhoneUsing(String phoneNo) {
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(i);
			if(phoneNo.equals(Sdata.getPhoneNo())&&Sdata.getUsingStatus().equals("1"))
				return true;
		}
		
		return false;
	}
	
	public void setConnectStatusFalse(long current) throws CloneNotSupportedException
	{
		// Elapsed time uses whole seconds. Example: interval 30 and last report 31000 ms ago gives
		// 31 >= 30, so the phone becomes disconnected. With the default interval of 0, any
		// connected phone is disconnected on the next call.
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(i);
			if(devices.get(i).getConnectStatus().equals("1"))
			{
				if((current-Sdata.getLastShowTime())/1000>=Sdata.getRequestInterval()){
					devices.get(i).setConnectStatus("0");	//设备超时后变为未连接
 				}
			}
		}
	}
	
	public void setUsingStatusFalse(long current) throws CloneNotSupportedException
	{
		// Uses the same timeout test but only for phones still marked connected. If
		// setConnectStatusFalse runs first for the same time, timed-out phones are already "0" and
		// keep their using status.
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(i);
			if(devices.get(i).getConnectStatus().equals("1"))
			{
				if((current-Sdata.getLastShowTime())/1000>=Sdata.getRequestInterval()){
					devices.get(i).setUsingStatus("0");	//设备超时后变为未使用
 				}
			}
		}
	}
	
	public void setChargingStatusFalse(String phoneNo) throws CloneNotSupportedException
	{
		for(int i=0;i<devices.size();i++) {
			
			if(devices.get(i).getPhoneNo().equals(phoneNo)){
				// Clears the flag that addPhoneDevice raises when the charging status changes.
				devices.get(i).setChargingStatusChanged(false);
				break;
			}
		}
	}
	
	public void setPowerFalse(String phoneNo) throws CloneNotSupportedException {
		for (int i = 0; i < devices.size(); i++) {
			if(devices.get(i).getPhoneNo().equals(phoneNo)){
				// Clears the flag that addPhoneDevice raises when the battery value changes.
				devices.get(i).setPowerChanged(false);
				break;
			}
		}
	}

	
	
	public void setConnectStatusTrue(long current) throws CloneNotSupportedException
	{
		// The reverse of setConnectStatusFalse: a disconnected phone that reported within its
		// interval is marked connected.
		for(int i=0;i<devices.size();i++) {
			SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(i);
			if(devices.get(i).getConnectStatus().equals("0"))
			{
				if((current-Sdata.getLastShowTime())/1000<Sdata.getRequestInterval()){
					devices.get(i).setConnectStatus("1");	//设备未超时则变为已连接
 				}
			}
		}
	}
	/*******************************************并发信息**************************************/
	
	public boolean setUsingtatusTrue(String phoneNo) throws CloneNotSupportedException, ConfigurationException
	{
	    // Rebuilds the configured phone list on every call by reading all 64 slots.
	    PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
 		List<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
 		for(int j=0; j<64;j++) {
 			String[] phones = config.getStringArray("phoneDevice."+j);
 			if(!ArrayUtils.isEmpty(phones)) {
 				SerialPhoneBean bean = new SerialPhoneBean();
 				bean.setPhoneNo(config.getString(phones[0]+".no"));
 				bean.setUsingStatus(config.getString(phones[0]+".using_status"));
 				
 				bean.setPhoneID(phones[0]);

 				list.add(bean);
 			}
 		}
 		
		int size = list.size();
		for(int j=0;j<size;j++) {
			int i=0;
			for(int k=0;k<devices.size();k++) {
				SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(k);
				// Succeeds only when the phone is in memory and its configured using_status is
				// "1"; i always equals k here, so the matching device is the one updated.
				if(Sdata.getPhoneNo().equals(phoneNo)&&list.get(j).getPhoneNo().equals(phoneNo)&&list.get(j).getUsingStatus().equals("1")){
					devices.get(i).setUsingStatus("1");	
					return true;
				}
				i++;
			}
		}
		return false;
	}
	
	public boolean getUsingtatus(String phoneNo) throws CloneNotSupportedException, ConfigurationException
	{
	    // Reads all 64 configuration slots on every call, so this costs a full configuration scan
	    // per lookup.
	    PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
 		List<SerialPhoneBean> list =new ArrayList<SerialPhoneBean>();
 		for(int j=0; j<64;j++) {
 			String[] phones = config.getStringArray("phoneDevice."+j);
 			if(!ArrayUtils.isEmpty(phones)) {
 				SerialPhoneBean bean = new SerialPhoneBean();
 				bean.setPhoneNo(config.getString(phones[0]+".no"));
 				bean.setUsingStatus(config.getString(phones[0]+".using_status"));
 				
 				bean.setPhoneID(phones[0]);

 				list.add(bean);
 			}
 		}
		// True when the phone is in memory and its configured using_status is "1".
		int size = list.size();
		for(int j=0;j<size;j++) {
			for(int k=0;k<devices.size();k++) {
				SerialPhoneBean Sdata = (SerialPhoneBean) devices.get(k);
				if(Sdata.getPhoneNo().equals(phoneNo)&&phoneNo.equals(list.get(j).getPhoneNo())&&"1".equals(list.get(j).getUsingStatus())){
 					return true;
				}
			}
		}
		return false;
	}
	
	public void resetTime(String phoneNo) throws CloneNotSupportedException{	
		int i = 0;
		// Stamps the first matching phone with the current time, which restarts its timeout.
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(phoneNo))
			{
				devices.get(i).setLastShowTime(System.currentTimeMillis());
				break;
			}
			i++;
		}

	}	
	
	public void resetRequestInterval(String phoneNo,int req) throws CloneNotSupportedException{	
		int i = 0;
		// Sets the timeout, in seconds, that the connect and using checks compare against.
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(phoneNo))
			{
				devices.get(i).setRequestInterval(req);
				break;
			}
			i++;
		}

	}	
	
	//主页开关：开启/停止 标志位
	public void resetShowFlag() throws CloneNotSupportedException{
		int i = 0;
		while(i<devices.size())
		{
 			// Every device whose show flag is "0" is switched to "1"; no device is switched off.
 			if(devices.get(i).getShowFlag().equals("0"))
			{
				devices.get(i).setShowFlag("1");
 			}
			i++;
		}

	}

	//删除设备
	public void deletePhone(String phoneNo) throws ServletException, IOException, Exception
	{
		// The configuration entry is removed first and the in-memory entry second. When no phone
		// matches, deletePhoneDevice throws IndexOutOfBoundsException before anything is removed.
		int i = 0;
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(phoneNo))
			{
				break;
			}
			i++;
		}
		getInstance().deletePhoneDevice(phoneNo);
  		devices.removeElementAt(i);		
	}
	
	//删除'未发标志位'的短信
	public synchronized void deleteAllSendMessages(){
		for(int i=0;i<messages.size();i++){
			// Only unassigned messages are removed; i is stepped back so the element that moved
			// into slot i is checked too.
			if(messages.get(i).getSendFlag()==false) {
				messages.removeElementAt(i);
				i--;
			}
		}
	}
	
	//判断手机能否开启
	public boolean checkStartPhones(String js_phone_no) throws ServletException, IOException{	
		int i=0;
		while(i<devices.size()){
			
			if(devices.get(i).getPhoneNo().equals(js_phone_no)){
				// Start is refused when the phone is already using or is disconnected; a number
				// not in the list returns true.
				if(devices.get(i).getUsingStatus().equals("1")||devices.get(i).getConnectStatus().equals("0"))
						return false;
			}
			i++;
 		}

		return true;

	}
	
	public boolean cheakStopPhones(String js_phone_no) throws ServletException, IOException{	
		int i=0;
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(js_phone_no)){
				// Stop is refused when the phone is disconnected or not in use; an unknown number
				// returns true.
				if(devices.get(i).getConnectStatus().equals("0")||devices.get(i).getUsingStatus().equals("0"))
				return false;
			}
			i++;
 		}
 		return true;

	}

	//准备开启手机
	public int startPhones(String js_phone_no) throws ServletException, IOException{	
		int i=0;
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(js_phone_no)){
				// Returns 1 only for a connected, unused phone, which is then marked as using;
				// otherwise 0.
				if(devices.get(i).getUsingStatus().equals("0")&&devices.get(i).getConnectStatus().equals("1"))
				{
					devices.get(i).setUsingStatus("1");
					return 1;
				}
			}
			i++;
 		}

		return 0;

	}
	
	
	//准备暂停手机
	public int stopPhones(String js_stop_phone_no) throws ServletException, IOException{	
		int i=0;
		while(i<devices.size()){
			 
			if(devices.get(i).getPhoneNo().equals(js_stop_phone_no)){
				// Returns 1 only when an in-use phone is switched off; a phone that is already
				// stopped or unknown returns 0.
				if(devices.get(i).getUsingStatus().equals("1"))
				{
					devices.get(i).setUsingStatus("0");
					return 1;
				}
			}
			i++;
 		}
		
		return 0;
		
	}
	public synchronized void addPhoneDevice(String deviceInfo,String phoneImei,String phoneNo,String battery,String chargingStatus,String powerStatus,String powerLoadStatus) throws ServletException, IOException, Exception{
		try {
			String phone_no = phoneNo;
 			long current = System.currentTimeMillis();
			// This value, in seconds, becomes the phone's request interval and so its timeout; the
			// default "0" times out on the next check.
			int overtime = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.phone_overtime", "0"));
			
			
			List<SerialPhoneBean> list = getInstance().getAll();
			int len = list.size();
			// A report is ignored when its IMEI is known under another number, or its number is
			// known under another IMEI. Example: with IMEI X registered as 111, a report of (X,
			// 222) or (Y, 111) is dropped.
			for(int j=0;j<len;j++) {
				if (list.get(j).getPhoneImei().equals(phoneImei)) {
					if(!list.get(j).getPhoneNo().equals(phone_no))
						return;
				} else {
					if(list.get(j).getPhoneNo().equals(phone_no))
						return;
					
				}
			}
			
  			// Index j from the copy is used on devices directly; both have the same order because
  			// getAll copies in order.
  			for(int j=0;j<len;j++) {
				if(list.get(j).getPhoneNo().equals(phone_no)){
  					
 					 getInstance().resetTime(phone_no);
					getInstance().resetRequestInterval(phone_no, overtime);
					getInstance().devices.get(j).setConnectStatus("1");
					// 重启后从配置装载的手机还没有可收发标志, 与首次上报时一样置为可收发
					if(getInstance().devices.get(j).getRealUsingtStatus() == null)
						getInstance().setRealUsingPhoneFlag(phone_no, "1");
					// An unused phone is put back in use when its configured using_status is "1".
					if("0".equals(getInstance().devices.get(j).getUsingStatus())){
						if(getInstance().getUsingtatus(phone_no)){
							getInstance().devices.get(j).setUsingStatus("1");
						}
					}
					
					// Change flags are raised only when a value differs; consumers clear them
					// through setPowerFalse and setChargingStatusFalse.
					if(!battery.equals(getInstance().devices.get(j).getBattery())) {
						getInstance().devices.get(j).setBattery(battery);
						getInstance().devices.get(j).setPowerChanged(true);
					}
					 
					if(!chargingStatus.equals(getInstance().devices.get(j).getChargingStatus())) {
						getInstance().devices.get(j).setChargingStatus(chargingStatus);
						getInstance().devices.get(j).setChargingStatusChanged(true);
					}
					
					return;
					
				 
				}
			}

			// Reached only for an unknown number whose IMEI is also unknown.
			SerialPhoneBean Sdata = new SerialPhoneBean();
 			Sdata.setPhoneImei(phoneImei);
			Sdata.setPhoneNo(phone_no);

			Sdata.setConnectStatus("1");
			Sdata.setLastShowTime(current);
			Sdata.setBattery(battery);
			Sdata.setChargingStatus(chargingStatus);
 			Sdata.setDeviceInfo(deviceInfo);
			Sdata.setRequestInterval(overtime);
			
			int i = 0;
			
		
			PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
	        //查找第一个空闲的设备配置位置
	        for(i=0; i<64;i++) {
	        	String[] phones = config.getStringArray("phoneDevice."+i);
	        	if(ArrayUtils.isEmpty(phones)) {
	        		break;
	        	}
	        }
	        
	        
	        // Slot N gets the ID "phone" plus N+1. Example: if slot 2 is the first empty one,
	        // phoneDevice.2 becomes phone3 and the keys written are phone3.no, phone3.imei and so
	        // on.
	        i = i + 1;
	        config.setProperty("phoneDevice."+(i-1), "phone"+i);
	        
	        Sdata.setPhoneID("phone"+i);
			
			String[] phones = config.getStringArray("phoneDevice."+(i-1));
        	config.setProperty(phones[0]+".no",  Sdata.getPhoneNo());
 			config.setProperty(phones[0]+".imei",  Sdata.getPhoneImei());
        	config.setProperty(phones[0]+".battery",battery);
        	config.setProperty(phones[0]+".charging",Sdata.getChargingStatus());
        	config.setProperty(phones[0]+".device_info",Sdata.getDeviceInfo());
         	config.setProperty(phones[0]+".using_status",Sdata.getUsingStatus());
        	// The configuration is saved before the phone joins the in-memory list, so a failure
        	// here leaves it out of memory.
        	config.save();

			
        	// The phone gets an authorization record by number and IMEI, is added to memory, and
        	// is marked as really in use.
        	NewAuth.initAuthorize(phone_no, Sdata.getPhoneImei(),"");
			getInstance().addPhone(Sdata);
			getInstance().setRealUsingPhoneFlag(phone_no, "1");
			
		} catch (CloneNotSupportedException e) {
			log.error("add phone device list failed",e);
 		} catch (Exception e) {
			log.error("添加手机设备时发生异常",e);
			throw e;
		}
	}
	
	
	
	public void deletePhoneDevice(String phoneNo) throws ServletException, IOException, Exception{
		try {
			String phone_no = phoneNo;
 			List<SerialPhoneBean> list = getInstance().getAll();
			int len = list.size();
			int i=0;
			while(i<len){
 				if(list.get(i).getPhoneNo().equals(phone_no)){
 					break;
 				}
 				i++;
			}
			
			
			PropertiesConfiguration config = JDSMSServer.getInstance().getProperties();
			for(int j=0; j<64;j++) {

				String[] phones = config.getStringArray("phoneDevice."+j);
				
				if(ArrayUtils.isEmpty(phones)) {
					continue;
				}
				
				// The configured slot is matched on the in-memory phone ID; the slot and its six
				// keys are cleared and the file is saved only on a match.
				if(phones[0].equals(list.get(i).getPhoneID())) {
					config.clearProperty("phoneDevice."+j);//清除设备键
					
				    config.clearProperty(phones[0]+".no");
				    config.clearProperty(phones[0]+".imei");
				    config.clearProperty(phones[0]+".battery");
				    config.clearProperty(phones[0]+".charging");
				    config.clearProperty(phones[0]+".device_info");
				    config.clearProperty(phones[0]+".using_status");
				    
			        config.save();
			        return;
			         		   
				}
			}	

		} catch (CloneNotSupportedException e) {
			log.error("delete phone device list failed",e);
 		} catch (Exception e) {
			log.error("删除手机设备时发生异常",e);
			throw e;
		}
	}

	public String getServerIp() {
		String ip = "";
		InetAddress inet=null;
   		try{
   			//如果是windows环境
   			if(isWindowsOS()) {
   				inet = InetAddress.getLocalHost();
   			} else {
   				boolean hasFound = false;
   				Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
   				while(networkInterfaces.hasMoreElements() && !hasFound) {
   					NetworkInterface networkInterface =  (NetworkInterface)networkInterfaces.nextElement();
   					 Enumeration inetAddresss = networkInterface.getInetAddresses();
   					while(inetAddresss.hasMoreElements()) {
   						 InetAddress addr = (InetAddress) inetAddresss.nextElement();
   						 inet = addr;
  						// Looks for a site-local, non-loopback IPv4 address, using "no colon" to
  						// exclude IPv6. If none is found, inet still holds the last address
  						// enumerated, so that one is returned. "" is returned when nothing was
  						// enumerated.
  						if(addr.isSiteLocalAddress() && !addr.isLoopbackAddress() && addr.getHostAddress().indexOf(":")==-1){ 
  	  						 hasFound = true;
  							 break;
   						}
  					}
   				}
   			}
       	}catch(Exception e){
   			e.printStackTrace();
   		}
       if(null != inet)
       	ip = inet.getHostAddress();
       return ip;
 	}
 	
   	public boolean isWindowsOS() {
   		boolean isWindowsOS = false;
   		String osName = System.getProperty("os.name");
   		// The "os.name" property is checked case-insensitively for the text "windows".
   		if(osName.toLowerCase().indexOf("windows")>-1){
   			isWindowsOS = true;
   		}
   		return isWindowsOS;
   	}
   	
   	
 	/**
 	 * Reported by getStatus while updateDeviceInfo is running.
 	 */
 	public enum CheckStatus {
		RUNNING,STOPPED;
	}
 	
 	/**
 	 * Inner class that pairs a phone bean with a modem gateway; each object is tied to the
 	 * enclosing cache instance.
 	 */
 	public class DeviceBean {
 		private SerialPhoneBean deviceInfo;
 		private ModemGateway gateway;
		public SerialPhoneBean getDeviceInfo() {
			return deviceInfo;
		}
		public ModemGateway getGateway() {
			return gateway;
		}
		public void setGateway(ModemGateway gateway) {
			this.gateway = gateway;
		}
 	}
}
