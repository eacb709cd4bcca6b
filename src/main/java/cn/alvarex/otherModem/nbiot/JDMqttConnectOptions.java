/*
 * Builds a fresh Paho connect-options object on each call, taking user name and password from the
 * server properties and falling back to defaults.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.jdsmsserver.JDSMSServer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class JDMqttConnectOptions {
	public static MqttConnectOptions getOptions(){
		JDSMSServer server = JDSMSServer.getInstance();
		PropertiesConfiguration properties = server.getProperties();
		String mqttUser = properties.getString("settings.mqtt_user", "0000");
		String mqttPassword = properties.getString("settings.mqtt_password", "0000");
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(mqttUser);
		options.setPassword(mqttPassword.toCharArray());
		// A persistent session lets the broker keep subscriptions and queued messages across
		// reconnects; the connection timeout is in seconds.
		options.setCleanSession(false);
		options.setConnectionTimeout(10);
		return options;
	}
}
