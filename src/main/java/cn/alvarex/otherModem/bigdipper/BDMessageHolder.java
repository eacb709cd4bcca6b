/*
 * Holds one shared, in-memory store of messages: a queue of outgoing messages, a queue of received
 * messages, and a map from each BigDipperBean to the raw text strings received for it.
 * getInMessages() hands back and empties the received queue, and the second getInMessages filters
 * that result by encoding. The two getCodingType methods convert between message encodings and
 * one-character codes. All access goes through the single instance from getInstance().
 */
package cn.alvarex.otherModem.bigdipper;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 北斗模块消息接收的缓存
 */
public class BDMessageHolder {
	
	/**
	 * A HashMap keyed by the bean. updateMessageList stores a clone as the key and then looks the
	 * entry up with the original bean, so the two must compare equal for the append to find the
	 * new list.
	 */
	private volatile Map<BigDipperBean, List<String>> otherMessages = new HashMap<BigDipperBean, List<String>>();
	/**
	 * 待发送的短信息队列
	 */
	private Vector<OutboundMessage> outboundMessages = new Vector<OutboundMessage>();
	/**
	 * 待接收的短信息队列
	 */
	private Vector<InboundMessage> inboundMessages = new Vector<InboundMessage>();
	
	/**
	 * 日志
	 */
	public final static Logger log = Logger.getRootLogger();

	/**
	 * 构造函数
	 */
	private BDMessageHolder() {
		
	}
	public static BDMessageHolder getInstance() {
		return SingletonHolder.get();
	}
	/**
	 * 缓存需发送的消息。
	 * @param message
	 */
	public synchronized void addMessage(OutboundMessage message) {
		this.outboundMessages.add(message);
	}
	/**
	 * 缓存接收的消息
	 * @param message
	 */
	public synchronized void addMessage(InboundMessage message) {
		this.inboundMessages.add(message);
	}

	/**
	 * 外部应用通过该接口，获取已接收的消息。
	 * @return List<InboundMessage>转换消息为InboundMessage类型
	 */
	public synchronized List<InboundMessage> getInMessages() {
		List<InboundMessage> messages = new ArrayList<InboundMessage>();
		for (int i = 0; i < inboundMessages.size(); i++) {
			messages.add(inboundMessages.get(i));
		}
		// Swapping in a fresh Vector empties the queue, so the next call returns only messages
		// added after this one.
		inboundMessages = new Vector<InboundMessage>();
		return messages;
	}
	/**
	 * 按照消息类型区分消息。
	 * @param messages 消息集合
	 * @param encodingType 消息类型
	 * @return List<InboundMessage>转换消息为InboundMessage类型
	 */
	public List<InboundMessage> getInMessages(List<InboundMessage> messages, Message.MessageEncodings encodingType) {
		List<InboundMessage> rets = new ArrayList<InboundMessage>();
		if(messages == null || messages.isEmpty()) {
			return rets;
		}
		//不区分消息类型，取全部消息，直接使用
		if(encodingType ==  null) {
			// This branch returns the caller's own list, while the filtered branch builds a new
			// one.
			return messages;
		}
		//区分消息类型，遍历消息集合，保存对应类型的消息
		for (int i = 0; i < messages.size(); i++) {
			// Enum constants are singletons, so comparing with == is the same as equals here.
			if(messages.get(i).getEncoding() == encodingType) {
				rets.add(messages.get(i));
			}
		}
		return rets;
	}
	/**
	 * Encodes as one character: 7-bit and 8-bit both give "1", SC gives "0", and UCS2 or any other
	 * value gives "2". A null argument makes the switch throw NullPointerException.
	 */
	public String getCodingType(Message.MessageEncodings encodingType) {
		switch (encodingType) {
		case ENC7BIT:
			return "1";
		case ENC8BIT:
			return "1";
		case SC:
			return "0";
		case ENCUCS2:
			return "2";
		default:
			return "2";
		}
	}
	/**
	 * This is not a full inverse: "1" always gives ENC8BIT, so ENC7BIT → "1" → ENC8BIT. Null or
	 * any unknown string gives ENCUCS2.
	 */
	public Message.MessageEncodings getCodingType(String encodingType) {
		if("1".equals(encodingType)) {
			return Message.MessageEncodings.ENC8BIT;
		}else if("0".equals(encodingType)) {
			return Message.MessageEncodings.SC;
		}else {
			return Message.MessageEncodings.ENCUCS2;
		}
	}
	
	/**
	 * Returns the live map itself, not a copy.
	 */
	public Map<BigDipperBean, List<String>> getOtherMessages() {
		return otherMessages;
	}
	public void setOtherMessages(Map<BigDipperBean, List<String>> otherMessages) {
		this.otherMessages = otherMessages;
	}
	
	/**
	 * A null bean gets a new empty list. A bean that was never stored gets the map's null.
	 */
	public synchronized List<String> getMessageList(BigDipperBean bean) {
		if(bean == null) {
			return new ArrayList<String>();
		}
		return otherMessages.get(bean);
	}
	/**
	 * 缓存上行数据
	 */
	public synchronized void updateMessageList(BigDipperBean bean, String str) {
		if(bean == null || Utils.isEmptyStr(str)) {
			return;
		}
		// The first string for a device creates its list, keyed by a copy of the bean.
		if(otherMessages.get(bean) == null) {
			BigDipperBean newBean = null;
			try {
				newBean = (BigDipperBean) bean.clone();
			} catch (CloneNotSupportedException e) {
				log.error("设备【" + bean.getGatewayID() + "】信息复制失败！", e);
			}
			if(newBean == null) {
				log.error("设备【" + bean.getGatewayID() + "】" + str);
			}
			otherMessages.put(newBean, new ArrayList<String>());
		}
		// Looks up by the original bean, not the clone. It reaches the new list only if the two
		// are equal.
		otherMessages.get(bean).add(str);
	}
	/**
	 * Only valid after updateMessageList has created a list for this bean, because get returns
	 * null otherwise.
	 */
	public synchronized void clearMessageList(BigDipperBean bean) {
		otherMessages.get(bean).clear();
	}
	
	/**
	 * 单例模式。
	 */
	private static class SingletonHolder {
		/**
		 * The instance is built when SingletonHolder is first loaded, which is the first
		 * getInstance() call. Class initialization runs once, so there is exactly one instance.
		 */
		private static BDMessageHolder instance = new BDMessageHolder();
		static BDMessageHolder get() {
			return instance;
			}
	}
}
