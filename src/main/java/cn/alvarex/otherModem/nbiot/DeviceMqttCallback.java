/*
 * Receives MQTT events for one device connection identified by a communication ID. A lost
 * connection marks the matching virtual NB-IoT bean with status "2" and wakes the watchdog. An
 * arriving message is decoded by the virtual driver and, if non-empty, appended to that bean's
 * list in the shared message holder.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.nbiotDriver.VirtualNbIoTDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DeviceMqttCallback implements MqttCallback {
	/**
	 * Set at construction and used by connectionLost to find the device bean; messageArrived looks
	 * the bean up by topic instead.
	 */
	private String communicationId;// 设备的通信信息
	public static final Logger log = Logger.getRootLogger();

	public DeviceMqttCallback(String communicationId){
		this.communicationId = communicationId;
	}
  
  @Override
  public void connectionLost(Throwable cause) {
	log.error("connectionLost:"+cause.getMessage());

		// A null bean, meaning no device is registered under this ID, leaves everything unchanged
		// apart from the error log.
		NbIoTBean bean = NbIoTDeviceInfoGetter.getInstance().findVitualNbIoTBeanByCommunicationID(this.communicationId);
		if (bean!=null){
			log.info("设备"+bean.getGatewayID()+"即将重启");
			bean.setUsingStatus("2");
	        // wake up the watchdog immediately
	        WatchDog.getInstance().interrupt();
        }
  }
  
  @Override
  public void messageArrived(String msgTopic,MqttMessage message) throws Exception {
	boolean hasDecoded = false;  
    // The topic itself is the lookup key; bean may be null, and updateMessageList then ignores the
    // message.
    NbIoTBean bean = NbIoTDeviceInfoGetter.getInstance().findVitualNbIoTBeanByCommunicationID(msgTopic);  
    String newMessage = "";
    try {
    	newMessage = VirtualNbIoTDriver.getInstance().decodeMessage(message.toString());
    	hasDecoded = true;
	} catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
	}
    // A StringIndexOutOfBoundsException from the decoder leaves hasDecoded false, so malformed
    // payloads are logged and dropped without being stored.
    if (!hasDecoded) {
    	log.info("receive: [topic]:"+msgTopic+"  [msg] 解码错误");
    	return;
	}
    if (Utils.isEmptyStr(newMessage)) {
    	log.info("receive: [topic]:"+msgTopic+"  [msg]:"+message.toString()+"丢失！");
	}else {
		NbIoTMessageHolder.getInstance().updateMessageList(bean, newMessage);
        log.info("receive: [topic]:"+msgTopic+"  [msg]:"+message.toString());
	}
  }
  
  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
      log.info("[isComplete]:"+token.isComplete()+"       "+token.getTopics());
  }
  
  public String getCommunicationID() {
	return communicationId;
}

public void setCommunicationID(String communicationId) {
	this.communicationId = communicationId;
}

}
