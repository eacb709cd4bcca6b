/*
 * Process-wide store, reached through a lazily created singleton, for two kinds of message:
 * inbound messages queued and drained as a batch, and per-device string lists keyed by NbIoTBean.
 * The MQTT callback fills the lists and consumers read or clear them. The synchronized methods
 * share one lock on the instance.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class NbIoTMessageHolder {
	// inbound message collection
	private Vector<InboundMessage> inMessages;
	//other message collection
	private volatile Map<NbIoTBean,List<String>> otherMessages;
	public static final Logger log = Logger.getRootLogger();
	
	private NbIoTMessageHolder(){
		this.inMessages = new Vector<InboundMessage>();
		this.otherMessages = new HashMap<NbIoTBean,List<String>>();
	}
	
	private static class SingletonHolder {
		/**
		 * Created when getInstance first touches this nested class; JVM class initialization makes
		 * the creation thread-safe.
		 */
		private static NbIoTMessageHolder instance = new NbIoTMessageHolder();
		static NbIoTMessageHolder get() {
			return instance;
		}
	}
	
	public static NbIoTMessageHolder getInstance() {
		return SingletonHolder.get();
	}
	
	public synchronized void addMessage(InboundMessage message){
		this.inMessages.add(message);
	}
	
	public synchronized List<InboundMessage> getInMessages(){
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		 for (int i = 0; i < inMessages.size(); i++) {
      	        msgs.add(inMessages.get(i));
      	    }
		 // Replacing the vector drains the queue, so each message is returned by exactly one call,
		 // and an empty queue yields an empty list.
		 inMessages = new Vector<InboundMessage>();
		 return msgs;
	}
	
	/**
	 * Maps an encoding to a one-letter code that the String overload reverses: ENC7BIT gives "7"
	 * and "7" gives ENC7BIT back. Any other encoding becomes "U", and any unknown code becomes
	 * ENCUCS2.
	 */
	public String getCodingType(Message.MessageEncodings nums){
		switch(nums){
		case ENC8BIT:
			return "8";
		case ENC7BIT:
			return "7";
		case SC:
			return "S";
		default:
			return "U";
		}
	}
	
	public Message.MessageEncodings getCodingType(String code){
		if ("8".equals(code)) {
			return Message.MessageEncodings.ENC8BIT;
		}else if ("7".equals(code)) {
			return Message.MessageEncodings.ENC7BIT;
		}else if ("S".equals(code)) {
			return Message.MessageEncodings.SC;
		}
		return Message.MessageEncodings.ENCUCS2;
	}


	public Map<NbIoTBean,List<String>> getOtherMessages() {
		return otherMessages;
	}

	public void setOtherMessages(Map<NbIoTBean,List<String>>otherMessages) {
		this.otherMessages = otherMessages;
	}

	public synchronized List<String> getMessageList(NbIoTBean bean){
		List<String> tempList = null;
		// A null bean yields an empty list, but a bean with no stored messages yields null.
		if(bean==null)	return new ArrayList<String>();
		tempList = this.otherMessages.get(bean);
		return tempList;
	}
	
	public synchronized void updateMessageList(NbIoTBean bean,String jdMsg){
		if (bean==null||Utils.isEmptyStr(jdMsg)) {
			return;
		}
		List<String> tempList = this.otherMessages.get(bean);

		if(tempList == null){
			NbIoTBean cloneBean = null;
			try {
				cloneBean = (NbIoTBean) bean.clone();
			} catch (CloneNotSupportedException e) {
				log.error("设备【"+bean.getGatewayID()+"】信息复制失败！",e);
			}
			if (cloneBean==null) {
				log.error("设备【"+bean.getGatewayID()+"】"+jdMsg);
			}
			// The first message for a device stores a clone as the key. The lookup that follows
			// uses the original bean, so it finds this list only if NbIoTBean's equals and
			// hashCode treat the clone as equal.
			this.otherMessages.put(cloneBean, new ArrayList<String>());
		}
		(this.otherMessages.get(bean)).add(jdMsg);
	}
	
	public synchronized void clearMessageList(NbIoTBean bean){
		(this.otherMessages.get(bean)).clear();
	}

}
