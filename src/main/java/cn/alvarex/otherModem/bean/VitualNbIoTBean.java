/*
 * NB-IoT bean with device type Vitual-NbIoT. It carries an MqttClient, which stays null until
 * setClient is called, and one MqttMessage built in the constructor that getMessage hands to every
 * caller.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.JDSMSServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class VitualNbIoTBean extends NbIoTBean{
    private MqttClient client;
    private MqttMessage message;
    public VitualNbIoTBean () {
        super();
        this.setDeviceType("Vitual-NbIoT");
        this.message = this.createMessage();
    }
    private MqttMessage createMessage () {
        // QoS is read from settings once, at construction, defaulting to 1. Paho's setQos rejects
        // values outside 0 to 2 with IllegalArgumentException, and the message is not retained.
        int qos = JDSMSServer.getInstance().getProperties().getInt("settings.mqtt_qos", 1);
        MqttMessage message = new MqttMessage();
        message.setRetained(false);
        message.setQos(qos);
        return message;
    }

    public MqttClient getClient() {
        return client;
    }

    public void setClient(MqttClient client) {
        this.client = client;
    }

    public MqttMessage getMessage() {
        return message;
    }

    public void setMessage(MqttMessage message) {
        this.message = message;
    }

}
